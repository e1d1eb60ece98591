/*
 * Runs as an Android service that keeps one Bluetooth RFCOMM link to a remote device and turns
 * received text into product lookups. onStart dials optimus.device through ConnectThread, while
 * AcceptThread can also take an incoming link; either way connected() starts a ConnectedThread
 * that reads bytes. Read chunks go as Handler messages to the main thread, then to a processInput
 * task that looks up the barcode and broadcasts the product. mState and the three thread fields
 * are shared between these threads and changed under the service's monitor.
 */
package ba.optimus.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import ba.optimus.R;
import ba.optimus.activities.orders.approvement.OrderActivity;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BluetoothService extends Service {
   /**
    * The same UUID is used to dial out and to register the listening service record.
    */
   private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
   /**
    * Read by processInput, which checks whether it is an OrderActivity.
    */
   public static Activity activity = null;
   private ConnectThread mConnectThread;
   private ConnectedThread mConnectedThread;
   private AcceptThread mAcceptThread;
   private BluetoothAdapter mAdapter;
   private ArrayList<String> mConversationArrayAdapter;
   /**
    * 0 stopped, 1 listening or back after a failure, 2 dialing, 3 connected.
    */
   private int mState;
   private String mConnectedDeviceName = null;
   /**
    * Created with no looper argument, so it runs on the thread that created the service. what 2
    * carries read bytes with arg1 as the count, 4 the device name in a bundle, 3 written bytes for
    * the list, and 1 with arg1 3 clears that list.
    */
   private final Handler mHandler = new Handler() {
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case 1:
               switch (msg.arg1) {
                  case 3:
                     BluetoothService.this.mConversationArrayAdapter.clear();
                  case 0:
                  default:
                     break;
               }

               return;
            case 2:
               byte[] readBuf = (byte[])msg.obj;
               // Each message carries its own copy of the read buffer, and only the first arg1 bytes are valid.
               String readMessage = new String(readBuf, 0, msg.arg1);
               (new processInput()).execute(new String[]{readMessage});
               return;
            case 3:
               byte[] writeBuf = (byte[])msg.obj;
               String writeMessage = new String(writeBuf);
               BluetoothService.this.mConversationArrayAdapter.add(writeMessage);
               return;
            case 4:
               BluetoothService.this.mConnectedDeviceName = msg.getData().getString("device_name");
               Toast.makeText(BluetoothService.this.getApplicationContext(), BluetoothService.this.getString(R.string.bluetooth_connected_to) + ": " + BluetoothService.this.mConnectedDeviceName, Toast.LENGTH_SHORT).show();
               return;
            default:
         }
      }
   };

   public IBinder onBind(Intent intent) {
      return null;
   }

   public void onCreate() {
      super.onCreate();
      this.mAdapter = BluetoothAdapter.getDefaultAdapter();
      this.mState = 0;
      this.mConversationArrayAdapter = new ArrayList<>();
   }

   public void onStart(Intent intent, int startid) {
      super.onStart(intent, startid);

      try {
         // The result is ignored; with a null default adapter this call throws and the catch below
         // logs it instead of ending the service.
         this.mAdapter.getBondedDevices();
         BluetoothDevice device = optimus.device;
         if (device == null) {
            Toast.makeText(this, this.getString(R.string.bluetooth_no_device_selected), Toast.LENGTH_SHORT).show();
         } else {
            // Each start request dials again, and connect first closes any link that is already
            // open.
            this.connect(device);
         }
      } catch (Exception ex) {
         optimus.AddError("Bluetooth Service", ex.getMessage(), ex);
      }

   }

   public void onDestroy() {
      try {
         // stop closes every socket, so worker threads blocked in read, connect or accept fail and
         // end.
         this.stop();
      } catch (Exception ex) {
         optimus.AddError("Bluetooth Service", ex.getMessage(), ex);
      }

   }

   private synchronized void setState(int newState) {
      this.mState = newState;
   }

   public synchronized int getState() {
      return this.mState;
   }

   /**
    * Puts the service in listening mode: dial and link are cancelled, and an AcceptThread is
    * created only when none is held.
    */
   public synchronized void start() {
      if (this.mConnectThread != null) {
         this.mConnectThread.cancel();
         this.mConnectThread = null;
      }

      if (this.mConnectedThread != null) {
         this.mConnectedThread.cancel();
         this.mConnectedThread = null;
      }

      if (this.mAcceptThread == null) {
         this.mAcceptThread = new AcceptThread();
         this.mAcceptThread.start();
      }

      this.setState(1);
   }

   /**
    * A pending dial is cancelled only in state 2; AcceptThread keeps running, so an incoming link
    * can still win while dialing.
    */
   public synchronized void connect(BluetoothDevice device) {
      if (this.mState == 2 && this.mConnectThread != null) {
         this.mConnectThread.cancel();
         this.mConnectThread = null;
      }

      if (this.mConnectedThread != null) {
         this.mConnectedThread.cancel();
         this.mConnectedThread = null;
      }

      this.mConnectThread = new ConnectThread(device);
      this.mConnectThread.start();
      this.setState(2);
   }

   /**
    * Reached from both a finished dial and an accepted socket; all three threads are torn down
    * before the reader starts, so only one link is active.
    */
   public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
      if (this.mConnectThread != null) {
         this.mConnectThread.cancel();
         this.mConnectThread = null;
      }

      if (this.mConnectedThread != null) {
         this.mConnectedThread.cancel();
         this.mConnectedThread = null;
      }

      if (this.mAcceptThread != null) {
         this.mAcceptThread.cancel();
         this.mAcceptThread = null;
      }

      this.mConnectedThread = new ConnectedThread(socket);
      this.mConnectedThread.start();
      // The name goes through the handler so the toast is shown on the main thread.
      Message msg = this.mHandler.obtainMessage(4);
      Bundle bundle = new Bundle();
      bundle.putString("device_name", device.getName());
      msg.setData(bundle);
      this.mHandler.sendMessage(msg);
      this.setState(3);
      // Only devices that report UUIDs are recorded. The first UUID is the key: the update sets
      // name and connect time in millis, and a row is inserted only when no row matched.
      if (device.getUuids() != null) {
         ContentValues cv = new ContentValues();
         cv.put("name", device.getName());
         cv.put("uid", device.getUuids()[0].toString());
         cv.put("drc", Calendar.getInstance().getTimeInMillis());
         int cnt = optimus.dbHelper.getDB().update("bluetooth_scanner", cv, "uid = ?", new String[]{device.getUuids()[0].toString()});
         if (cnt == 0) {
            optimus.dbHelper.getDB().insert("bluetooth_scanner", null, cv);
         }
      }

   }

   public synchronized void stop() {
      if (this.mConnectThread != null) {
         this.mConnectThread.cancel();
         this.mConnectThread = null;
      }

      if (this.mConnectedThread != null) {
         // The fields are nulled inside this synchronized method, so a reader that fails because
         // its socket was closed finds it is no longer current and reports no loss.
         this.mConnectedThread.cancel();
         this.mConnectedThread = null;
      }

      if (this.mAcceptThread != null) {
         this.mAcceptThread.cancel();
         this.mAcceptThread = null;
      }

      this.setState(0);
   }

   /**
    * Besides the handler message, posts a system notification with the same unable-to-connect
    * text.
    */
   private void connectionFailed() {
      Message msg = this.mHandler.obtainMessage(5);
      Bundle bundle = new Bundle();
      bundle.putString("toast", this.getString(R.string.bluetooth_unable_to_connect));
      msg.setData(bundle);
      this.mHandler.sendMessage(msg);
      Notifications.showNotification(this.getApplicationContext(), "", this.getString(R.string.bluetooth_unable_to_connect), 2);
      this.setState(1);
   }

   /**
    * Reached when the read loop of the current link ends.
    */
   private void connectionLost() {
      // Unlike connectionFailed, no notification is posted; the caller resumes listening right
      // after.
      Message msg = this.mHandler.obtainMessage(5);
      Bundle bundle = new Bundle();
      bundle.putString("toast", this.getString(R.string.bluetooth_connection_lost));
      msg.setData(bundle);
      this.mHandler.sendMessage(msg);
      this.setState(1);
   }

   private class processInput extends AsyncTask<String, Void, String> {
      private processInput() {
      }

      protected void onPreExecute() {
         super.onPreExecute();
      }

      protected String doInBackground(String... str) {
         String returnStr = "";

         try {
            // Lookups run only while an order is open; other chunks are dropped.
            if (optimus.getOrder() != null) {
               // Line endings are stripped, so a chunk "123\r\n" is looked up as "123".
               String input = str[0].replace("\r\n", "");
               Common.send_broadcast("PRODUCT_SCANNED", DL_Products.GET_By_Barcode(input), null);
            }
         } catch (Exception ex) {
            // A failed lookup is logged and the task still returns normally.
            optimus.AddError("BluetoothService processInput", ex.getMessage(), ex);
         }

         return returnStr;
      }

      protected void onPostExecute(String lst) {
         try {
            if (!lst.equals("") && !lst.equals(BluetoothService.this.getString(R.string.scan_no_result))) {
               ActivityManager mActivityManager = (ActivityManager)BluetoothService.this.getSystemService("activity");
               List<ActivityManager.RunningTaskInfo> aActivityList = mActivityManager.getRunningTasks(1);
               ActivityManager.RunningTaskInfo aActivityInfo = aActivityList.get(0);
               ComponentName componentInfo = aActivityInfo.topActivity;
               if (componentInfo != null && componentInfo.getClassName().equals(OrderActivity.class.getName()) && BluetoothService.activity != null && BluetoothService.activity instanceof OrderActivity) {
                  ;
               }
            }
         } catch (Exception ex) {
            ;
         }

      }
   }

   private class ConnectedThread extends Thread {
      private final BluetoothSocket mmSocket;
      private final InputStream mmInStream;

      public ConnectedThread(BluetoothSocket socket) {
         this.mmSocket = socket;
         InputStream tmpIn = null;

         try {
            tmpIn = socket.getInputStream();
            socket.getOutputStream();
         } catch (IOException e) {
            ;
         }

         this.mmInStream = tmpIn;
      }

      public void run() {
         // One buffer serves every read; a read of up to 1024 bytes may hold part of a scan or
         // several, and each chunk is decoded on its own.
         byte[] buffer = new byte[1024];

         while(true) {
            try {
               this.mmInStream.available();
               int bytes = this.mmInStream.read(buffer);
               // Cloning before sending keeps the next read from overwriting bytes the main thread
               // has not decoded yet.
               BluetoothService.this.mHandler.obtainMessage(2, bytes, -1, buffer.clone()).sendToTarget();
            } catch (IOException e) {
               // Any IOException, including the one caused by cancel() closing the socket, ends
               // the loop. Only a drop of the current link is reported, and listening resumes.
               synchronized(BluetoothService.this) {
                  if (BluetoothService.this.mConnectedThread == this) {
                     BluetoothService.this.connectionLost();
                     // start() is called with the lock still held, which works because Java
                     // monitors are reentrant.
                     BluetoothService.this.start();
                  }
               }
               return;
            }
         }
      }

      public void cancel() {
         try {
            // Close errors are ignored; the loop in run ends through the read failure.
            this.mmSocket.close();
         } catch (IOException e) {
            ;
         }

      }
   }

   private class ConnectThread extends Thread {
      private final BluetoothSocket mmSocket;
      private final BluetoothDevice mmDevice;

      /**
       * Dials one device once: success hands the socket to connected(), failure reports it and
       * falls back to listening.
       */
      public ConnectThread(BluetoothDevice device) {
         this.mmDevice = device;
         BluetoothSocket tmp = null;

         try {
            // A failure here leaves mmSocket null, which run sends down the same failure path as a
            // refused connect.
            tmp = device.createRfcommSocketToServiceRecord(BluetoothService.MY_UUID);
         } catch (IOException e) {
            ;
         }

         this.mmSocket = tmp;
      }

      public void run() {
         this.setName("ConnectThread");
         // An ongoing discovery scan slows down a connect, so it is stopped first.
         BluetoothService.this.mAdapter.cancelDiscovery();

         try {
            if (this.mmSocket == null) {
               throw new IOException();
            }
            // Blocks until the link is up or fails; cancel() closing the socket from another
            // thread ends it with an IOException.
            this.mmSocket.connect();
         } catch (IOException e) {
            // A dial cancelled by stop(), connect() or connected() leaves the service as it is.
            synchronized(BluetoothService.this) {
               if (BluetoothService.this.mConnectThread != this) {
                  return;
               }
               BluetoothService.this.connectionFailed();

               try {
                  if (this.mmSocket != null) {
                     this.mmSocket.close();
                  }
               } catch (IOException closeException) {
                  ;
               }

               // Listening resumes, with state back at 1.
               BluetoothService.this.start();
            }
            return;
         }

         synchronized(BluetoothService.this) {
            // Clearing the field first keeps connected() from closing the socket this thread just
            // opened.
            BluetoothService.this.mConnectThread = null;
         }

         // Called outside the block, but connected() takes the lock itself.
         BluetoothService.this.connected(this.mmSocket, this.mmDevice);
      }

      public void cancel() {
         try {
            if (this.mmSocket != null) {
               this.mmSocket.close();
            }
         } catch (IOException e) {
            ;
         }

      }
   }

   private class AcceptThread extends Thread {
      private final BluetoothServerSocket mmServerSocket;

      /**
       * Accepts incoming links on the shared UUID while the service is not connected, and hands
       * each one to connected().
       */
      public AcceptThread() {
         BluetoothServerSocket tmp = null;

         try {
            // Registers a service record named "BluetoothPrinter"; a failure leaves the server
            // socket null.
            tmp = BluetoothService.this.mAdapter.listenUsingRfcommWithServiceRecord("BluetoothPrinter", BluetoothService.MY_UUID);
         } catch (IOException e) {
            ;
         }

         this.mmServerSocket = tmp;
      }

      public void run() {
         this.setName("AcceptThread");
         // Without a server socket there is nothing to listen on.
         if (this.mmServerSocket == null) {
            return;
         }

         while(true) {
            BluetoothSocket socket = null;
            // This read of the state is not locked; it is checked again under the lock once a
            // socket arrives.
            if (BluetoothService.this.mState != 3) {
               try {
                  // Blocks until a peer connects; cancel() closing the server socket makes it
                  // throw and ends the loop.
                  socket = this.mmServerSocket.accept();
               } catch (IOException e) {
                  break;
               }

               if (socket == null) {
                  continue;
               }

               synchronized(BluetoothService.this) {
                  // States 1 and 2 take the socket as the new link even during a dial, whose
                  // thread then finds it is no longer current and stays quiet; states 0 and 3
                  // close it.
                  switch (BluetoothService.this.mState) {
                     case 0:
                     case 3:
                        try {
                           socket.close();
                        } catch (IOException e) {
                           ;
                        }
                        break;
                     case 1:
                     case 2:
                        // connected() closes this thread's own server socket and sets state 3, so
                        // the next pass leaves the loop.
                        BluetoothService.this.connected(socket, socket.getRemoteDevice());
                  }
               }
               continue;
            }
            break;
         }

      }

      public void cancel() {
         try {
            if (this.mmServerSocket == null) {
               return;
            }
            this.mmServerSocket.close();
         } catch (IOException e) {
            ;
         }

      }
   }
}
