/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar with the native
 * libbxl_common.so; not served by any registry): the printer port. A plain holder: no device sits
 * behind it, so nothing is ever read back (read waits out its timeout) and writes go nowhere.
 */
package com.bixolon.commonlib.connectivity;

import android.content.Context;

import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.listener.PowerStateListener;
import com.bixolon.commonlib.parser.BXLParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class ConnectivityManager {
    protected final Context context;
    /** Replies from the device; nothing feeds it here. */
    protected final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<byte[]>();
    protected final List<PortReadListener> portReadListeners = new ArrayList<PortReadListener>();
    protected final List<PowerStateListener> powerStateListeners = new ArrayList<PowerStateListener>();
    protected BXLParser parser;
    protected String address;
    protected boolean connected;
    protected int maxPacketSize;
    protected int delayTime;

    protected ConnectivityManager(Context context) {
        this.context = context;
    }

    /** The bus this port runs on, numbered like BXLConfigLoader.DEVICE_BUS_*. */
    public abstract int getConnectionType();

    /** Returns 0 when the port is open. */
    public int connect(String address, int port, int timeout, boolean secure) {
        this.address = address;
        connected = true;
        return 0;
    }

    public void disconnect() {
        connected = false;
        readQueue.clear();
    }

    /** Drops replies not read yet. */
    public void bufferClear() {
        readQueue.clear();
    }

    /** The next reply, or null when none comes within timeout milliseconds. */
    public byte[] read(int timeout) {
        try {
            return readQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Returns the number of bytes written, -1 when the port is closed. */
    public int write(byte[] data) {
        if (!connected || data == null) {
            return -1;
        }
        return data.length;
    }

    /** The remote device's Bluetooth name; null for other buses. */
    public String getBluetoothDeviceName() {
        return null;
    }

    public void setBxlParserEnable(BXLParser parser) {
        this.parser = parser;
    }

    public void addPortReadListener(PortReadListener listener) {
        portReadListeners.add(listener);
    }

    public void addPowerStateListener(PowerStateListener listener) {
        powerStateListeners.add(listener);
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }
}
