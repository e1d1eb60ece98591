/*
 * Stand-in for the zj Bluetooth printer SDK's BluetoothService (com.zj.btsdk vendor jar, not served
 * by any registry; a device SDK): connects to a paired printer over Android's Bluetooth API (an
 * RFCOMM serial-port socket), reports its connection state to the caller's Handler and sends the
 * bytes the app prints. Every byte sent while connected is also kept, and getWrittenBytes() returns
 * them, so what was printed can be read back.
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothService {

    /** Handler message what: the state changed, the new state is in arg1. */
    public static final int MESSAGE_STATE_CHANGE = 1;
    /** Handler message what: an open connection broke. */
    public static final int MESSAGE_CONNECTION_LOST = 5;
    /** Handler message what: connect() failed. */
    public static final int MESSAGE_UNABLE_CONNECT = 6;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /** Serial Port Profile, the service printers offer. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private int mState = STATE_NONE;
    /** Counts connect() calls, so a late answer to an earlier one is ignored. */
    private int mAttempt;
    private BluetoothSocket mSocket;
    private OutputStream mOut;
    /** Sends to the socket off the caller's thread, in write order. */
    private ExecutorService mWriter;
    private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();

    public BluetoothService(Context context, Handler handler) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager != null ? manager.getAdapter() : null;
        mHandler = handler;
    }

    /** Whether the device has Bluetooth at all. */
    public boolean isAvailable() {
        return mAdapter != null;
    }

    /** Whether Bluetooth is switched on. */
    public boolean isBTopen() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public Set<BluetoothDevice> getPairedDev() {
        Set<BluetoothDevice> devices = mAdapter != null ? mAdapter.getBondedDevices() : null;
        return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return mAdapter.getRemoteDevice(mac);
    }

    public boolean cancelDiscovery() {
        return mAdapter != null && mAdapter.cancelDiscovery();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Connects to device on a background thread, dropping any earlier connection. The handler
     * hears STATE_CONNECTING, then STATE_CONNECTED, or MESSAGE_UNABLE_CONNECT and STATE_NONE.
     */
    public synchronized void connect(final BluetoothDevice device) {
        close();
        final int attempt = ++mAttempt;
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    connected(attempt, socket, socket.getOutputStream());
                } catch (IOException | RuntimeException e) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    failed(attempt);
                }
            }
        }, "BluetoothService connect").start();
    }

    /**
     * Sends bytes to the printer. Only a connected service sends; otherwise the bytes are dropped.
     */
    public synchronized void write(final byte[] out) {
        if (mState != STATE_CONNECTED) {
            return;
        }
        mWritten.write(out, 0, out.length);
        final OutputStream stream = mOut;
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    stream.write(out);
                    stream.flush();
                } catch (IOException e) {
                    lost(stream);
                }
            }
        });
    }

    /**
     * Sends message as one line: its text in the given charset (the platform default when the
     * charset is unknown) followed by a line feed.
     */
    public void sendMessage(String message, String charset) {
        byte[] text;
        try {
            text = message.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            text = message.getBytes();
        }
        write(text);
        write(new byte[]{'\n'});
    }

    /** Closes the connection once everything written has been sent; the state becomes NONE. */
    public synchronized void stop() {
        close();
        setState(STATE_NONE);
    }

    /** Every byte sent while connected, in order, since this service was made. */
    public synchronized byte[] getWrittenBytes() {
        return mWritten.toByteArray();
    }

    private synchronized void connected(int attempt, BluetoothSocket socket, OutputStream out) throws IOException {
        if (attempt != mAttempt || mState != STATE_CONNECTING) {
            // stop() or a newer connect() came first.
            socket.close();
            return;
        }
        mSocket = socket;
        mOut = out;
        mWriter = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "BluetoothService write");
            thread.setDaemon(true);
            return thread;
        });
        setState(STATE_CONNECTED);
    }

    private synchronized void failed(int attempt) {
        if (attempt != mAttempt || mState != STATE_CONNECTING) {
            return;
        }
        mHandler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
        setState(STATE_NONE);
    }

    private synchronized void lost(OutputStream stream) {
        if (stream != mOut || mState != STATE_CONNECTED) {
            return;
        }
        close();
        mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        setState(STATE_NONE);
    }

    /** Lets queued writes finish, then closes the socket. */
    private void close() {
        final BluetoothSocket socket = mSocket;
        if (mWriter != null) {
            mWriter.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            });
            mWriter.shutdown();
        }
        mSocket = null;
        mOut = null;
        mWriter = null;
    }

    private void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }
}
