/*
 * Implements the shared JavaPOS printer service lifecycle. claim opens a connection over the bus
 * named in the JposEntry, checks that the printer reports a matching model and a code page, starts
 * the worker tasks and hooks port and power events; release undoes these steps. Print data enters
 * through the inputData overloads, which wrap bytes in a PrintJob on inputQueue and, for
 * synchronous calls, block on a CountDownLatch that countDown later releases in first-in,
 * first-out order. directIO and setTransactionControl build raw commands with the shared
 * EscPosEmul singleton and send them through the same path. Incoming port data reaches
 * readerRunnable as status updates or dispatched replies. The release, directIO and inputData
 * paths rely on the connection, printer and tasks that claim sets up.
 */
package com.bxl.services.posprinter;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.connectivity.BluetoothLEService;
import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.connectivity.NetworkService;
import com.bixolon.commonlib.connectivity.USBService;
import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.listener.PowerStateEvent;
import com.bixolon.commonlib.listener.PowerStateListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;
import com.bxl.BXLConst;
import com.bxl.config.util.BXLNetwork;
import com.bxl.printer.MobileCommand;
import com.bxl.printer.MobilePrinter;
import com.bxl.printer.POSPrinter;
import com.bxl.printer.Printer;
import com.bxl.printer.UnicodePOSPrinter;
import com.bxl.services.CommonService;
import com.bxl.services.PrintJob;
import com.bxl.services.runnable.EventRunnable;
import com.bxl.services.runnable.InputRunnable;
import com.bxl.services.runnable.PrintRunnable;
import com.bxl.services.runnable.ReaderRunnable;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import jpos.JavaPOSContext;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/**
 * Registers itself as the port-read and power-state listener on the connection during claim, so
 * both callbacks at the end of the class arrive here.
 */
public abstract class POSPrinterBaseService extends CommonService implements PortReadListener,
        PowerStateListener {

    private static final String TAG = POSPrinterBaseService.class.getSimpleName();

    // 11: transaction started, 12: transaction stopped
    protected int transactionControl = POSPrinterConst.PTR_TP_NORMAL;

    /**
     * Last nonzero command handled by directIO, stored before its bytes are queued and read back
     * through getDirectIOCommand.
     */
    private int directIOCommand;

    /**
     * Written only by validateDeviceForOther, which also returns it.
     */
    private boolean chkDeviceResult = false;

    /**
     * Both are reset and then filled by validateDevice from the printer's replies, with the
     * leading underscore kept and the trailing zero byte dropped, then passed to createPrinter.
     */
    private String printerModel = null;
    private String codePage = null;
    
    /**
     * Handed to readerRunnable in claim as its printer response queue; subclasses reach it through
     * getResponseQueue.
     */
    private final LinkedBlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Holds one latch per waiting inputData caller, in submission order; countDown takes from the
     * head, so completions match callers first in, first out.
     */
    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    protected BlockingQueue<byte[]> getResponseQueue() {
        return this.responseQueue;
    }

    @Override
    public void claim(int timeout) throws JposException {
        // Rejected before any connection work, so a second claim never replaces a live
        // connectivityManager.
        if (getClaimed()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device is already claimed");
        }
        LogService.LogI(3, TAG, "++ claim(" + timeout + ")");
        // Stored in the inherited field and also used below as the connect timeout.
        this.timeout = timeout;

        JposEntry jposEntry = getJposEntry();
        setDeviceBus((String) jposEntry.getPropertyValue("deviceBus"));
        setAddress((String) jposEntry.getPropertyValue("address"));

        String secure = (String) jposEntry.getPropertyValue("secure");
        // An absent or empty property means false; otherwise Boolean.valueOf is true only for
        // "true" in any letter case, so "yes" gives false.
        boolean isSecure = Boolean.valueOf(secure == null || secure.length() == 0 ? Boolean
                .toString(false) : secure);
        String pincode = (String) jposEntry.getPropertyValue("pincode");
        try {
            String bus = getDeviceBus();
            String address = getAddress();
            // Default network channel, kept unless an Ethernet or Wi-Fi address carries a second
            // colon-separated part.
            int networkChannel = 0x2378;
            if (bus.equals("Bluetooth")) {
                // Make a BluetoothService object
                connectivityManager = new BluetoothService(JavaPOSContext.getInstance().getContext());
            } else if (bus.equals("Ethernet") || bus.equals("Wi-Fi")) {
                String addressParts[] = address.split(":");
                if(addressParts != null && addressParts.length > 1){
                    try{
                        // address is overwritten before the port is parsed, so with "host:abc" the
                        // host part is still used and the default channel stays when ToInt throws.
                        address = addressParts[0];
                        networkChannel = BXLHelper.ToInt(addressParts[1]);
                    }catch(Exception e){}
                }
                // Make a NetworkService object
                connectivityManager = new NetworkService(JavaPOSContext.getInstance().getContext());
            } else if (bus.equals("USB")) {
                // Make a USBService object
                connectivityManager = new USBService(JavaPOSContext.getInstance().getContext());
            } else if (bus.equals("Bluetooth Low Energy")) {
                // Make a BluetoothLEService object
                connectivityManager = new BluetoothLEService(JavaPOSContext.getInstance().getContext());
            }
            
            // Reached when deviceBus matches none of the four names; the comparison is exact and
            // case sensitive.
            if (connectivityManager == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "The specified method is not supported by the UnifiedPOS Service.");
            }

            int ret = connectivityManager.connect(address, networkChannel, timeout, isSecure);
            if (ret != 0) {
                // Cleared before throwing, so the catch below finds it null and skips disconnect,
                // thread-pool shutdown and unclaiming.
                connectivityManager = null;
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device cannot be claimed for "
                        + "exclusive access.");
            } else {
                // Connection type 4 skips device validation and setup.
                if (connectivityManager.getConnectionType() != 4) {
                    // Runs before the listeners are added and before the worker tasks start; a
                    // failure disconnects and aborts the claim.
                    if (!validateDevice()) {
                        connectivityManager.disconnect();
                        connectivityManager = null;
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device cannot be claimed for "
                                + "exclusive access.");
                    }
                    Set<CharSequence> deviceAddress = new HashSet<CharSequence>();
                    deviceAddress.add(getAddress());
                    // Records this one address as the searched address set in BXLNetwork.
                    BXLNetwork.setSearchedAddress(deviceAddress);

                    // The event task is created first because PrintRunnable takes it as an
                    // argument, but it is started only after the input and print tasks.
                    EventRunnable eventRunnable = new EventRunnable(eventQueue);
                    getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
                    getThreadPoolExecutor().execute(
                            new PrintRunnable(this, printQueue, eventQueue, outputIDQueue,
                                    connectivityManager, eventRunnable));
                    // readerRunnable is not submitted to the pool here; portReadOccurred calls
                    // into it directly.
                    readerRunnable = new ReaderRunnable(this, eventQueue, outputIDQueue, printQueue);
                    readerRunnable.setPosPrinterResponseService(responseQueue);
                    getThreadPoolExecutor().execute(eventRunnable);

                    // The device is marked claimed and online only after the tasks are running.
                    getProperties().setClaimed(true);
                    setPowerState(JposConst.JPOS_PS_ONLINE, false);
                    
                    // The parser is attached to the connection before the listeners are
                    // registered.
                    BXLParser parser = new BXLParser(1);
                    parser.SetAsbMode(true);
                    connectivityManager.setBxlParserEnable(parser);
                    
                    connectivityManager.addPowerStateListener(this);
                    connectivityManager.addPortReadListener(this);
                    // Packet size and delay are set only for classic Bluetooth; the other services
                    // are not changed here.
                    if (connectivityManager instanceof BluetoothService) {
                        connectivityManager.setMaxPacketSize(500);
                        connectivityManager.setDelayTime(50);
                    }
                    LogService.LogD(2, TAG, "SDK Version : V2.0.1");
                }
            }
        } catch (Exception e) {
            // Every failure in the try, including the JposExceptions thrown above, lands here and
            // is rethrown as a new JposException.
            LogService.LogE(3, TAG, e.toString());
            // Cleanup runs only for a live connection; when connectivityManager is already null,
            // the thread pool and claimed flag are left as they are.
            if (connectivityManager != null) {
                try {
                    connectivityManager.disconnect();
                } catch (Exception ex) {
                    LogService.LogE(3, TAG, ex.toString());
                }
                connectivityManager = null;
                shutdownThreadPool();
                getProperties().setClaimed(false);
            }
            // A TimeoutException from the calls above gets the exclusive-access message; anything
            // else keeps its own message text.
            if (e instanceof TimeoutException) {
                throw new JposException(
                        JposConst.JPOS_E_ILLEGAL,
                        "Another application has exclusive access to the device, and did not relinquish"
                                + " control before timeout milliseconds expired.");
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
            }
        }
    }
    
    @Override
    public void checkHealth(int level) throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        switch (level) {
        case JposConst.JPOS_CH_INTERNAL:
            executeCheckHealth(level);
            break;

        case JposConst.JPOS_CH_EXTERNAL:
            executeCheckHealth(level);
            // The external level also prints the printer's self-test data; inputData may block
            // until that job completes in synchronous mode.
            inputData(getPrinter().getSelfTestData());
            break;

        // Any other level, including the interactive one, is rejected.
        default:
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The specified health check level is not supported by the UnifiedPOS Service.");
        }
    }

    @Override
    public void release() throws JposException {
        LogService.LogI(3, TAG, "release()");
        EscPosEmul esc = EscPosEmul.getInstance();
        // The shared EscPosEmul buffer is cleared even when the claim check below then throws.
        esc.BufferClear();

        if (!getClaimed()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The application does not have exclusive access to the device.");
        }

        // PAX: unlock the printer
        if( BXLConst.customService == BXLConst.CUSTOM_SERVICE.PAX )
        {
            // With the custom service selected, the auto status back command is written between an
            // unlock and a lock command.
            esc.AddGSFiveAU_PrinterUnlock();
            connectivityManager.write(esc.PopAll());
        }
        // Turns auto status back off before disconnecting, reversing the enable step at the end of
        // validateDevice.
        esc.AddGSa_AutoStatusBack(false);
        connectivityManager.write(esc.PopAll());
        // PAX: lock the printer again
        if(BXLConst.customService == BXLConst.CUSTOM_SERVICE.PAX )
        {
            esc.AddGSFiveAL_PrinterLock();
            connectivityManager.write(esc.PopAll());
        }
        // Power state goes to off/offline while the connection is still open; the connection is
        // then closed and the tasks stopped before the device is disabled and unclaimed.
        setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, false);
        connectivityManager.disconnect();

        connectivityManager = null;

        shutdownThreadPool();
        setDeviceEnabled(false);
        getProperties().setClaimed(false);
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        EscPosEmul esc = EscPosEmul.getInstance();
        esc.BufferClear();

        byte[] bytes = null;
        // Commands 0 and 1 pass the caller's bytes through unchanged; a null, non-byte-array or
        // empty object is rejected.
        if (command == 0 || command == 1) {
            // Send a step of the command to the printer. (bytes format)
            if (object == null || !(object instanceof byte[])
                    || ((byte[]) object).length == 0) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
            }
            bytes = (byte[]) object;
        } else if (command == 2) {
            // Bytes are taken only when AddGSI_Information reports a positive status; otherwise
            // bytes stays null and nothing is sent.
            long status = esc.AddGSI_Information((byte) 0x62);
            if (0 < status) {
                bytes = esc.PopAll();
            }
        } else if (command == 3) {
            // Set 1 byte memory switch.
            if (data == null || data.length < 1 || data[0] < 0 || data[0] > 90)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
            }

            // For data[0] = 90 this gives "1011010", seven ASCII '0'/'1' bytes; the loop below
            // pads with one zero byte so the value field is always eight bytes.
            String binaryString = Integer.toBinaryString(data[0]);
            LogService.LogD(3, TAG, "binaryString: " + binaryString);
            byte[] bytes1 = binaryString.getBytes();
            // Capacity covers the start block, change block, one byte for the value 5, eight value
            // bytes and the terminate block, so the buffer ends exactly full and array() holds
            // only these bytes.
            ByteBuffer buffer = ByteBuffer.allocate(
                    MobileCommand.MEMORY_SWITCH_START_SETTING.length + MobileCommand.MEMORY_SWITCH_CHANGE.length + 1 + 8
                            + MobileCommand.MEMORY_SWITCH_TERMINATE_SETTING.length);
            buffer.put(MobileCommand.MEMORY_SWITCH_START_SETTING);
            buffer.put(MobileCommand.MEMORY_SWITCH_CHANGE);
            buffer.put((byte) 5);
            for (int i = bytes1.length; i < 8; i++) {
                buffer.put((byte) 0);
            }
            buffer.put(bytes1);
            buffer.put(MobileCommand.MEMORY_SWITCH_TERMINATE_SETTING);

            bytes = buffer.array();
        } else if (command == 4) {
            // The information request byte depends on whether the printer object is a POSPrinter.
            if (getPrinter() instanceof POSPrinter) {
                esc.AddGSI_Information((byte) 114);// 0x72
            } else {
                esc.AddGSI_Information((byte) 112);// 0x70
            }
            if (0 < esc.BufferSize()) {
                bytes = esc.PopAll();
            }
        } else if (command == 5) {
            // Command 5 is allowed only for MobilePrinter objects.
            if ((getPrinter() instanceof MobilePrinter)) {
                bytes = MobileCommand.TPH_TEMPERATURE;
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "The specified method is not supported by the UnifiedPOS Service.");
            }
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
        }

        // Command 0 sends its bytes without recording directIOCommand; any other command records
        // itself first. The job carries no output ID and the call does not wait for completion.
        if (bytes != null && bytes.length > 0) {
            if (command > 0) {
                setDirectIOCommand(command);
            }
            inputData(bytes, false, false);
        }
    }

    /**
     * Read, increment and write back the properties' OutputID: a current value of 7 stores and
     * returns 8.
     */
    private int increateAndGetOutputID() {
        int newOutputID = ((POSPrinterProperties) getProperties()).getOutputID() + 1;
        ((POSPrinterProperties) getProperties()).setOutputID(newOutputID);
        return newOutputID;
    }

    public int getTransactionControl() {
        return transactionControl;
    }

    /**
     * Sends the end command only on the change from transaction to normal; setting the same value
     * again or entering a transaction sends nothing.
     */
    protected void setTransactionControl(int value) throws JposException {
        boolean needSendEndMode = false;
        if (transactionControl == POSPrinterConst.PTR_TP_TRANSACTION && value == POSPrinterConst.PTR_TP_NORMAL) {
            needSendEndMode = true;
        }
        // Assigned before the end command is queued, so inputData sees PTR_TP_NORMAL and gives
        // that job a fresh output ID.
        transactionControl = value;

        if (needSendEndMode) {
            EscPosEmul esc = EscPosEmul.getInstance();
            esc.BufferClear();

            esc.AddGSI_Information((byte) 0x42);

            // The third argument is true, so this call waits for the end command to complete.
            inputData(esc.PopAll(), true, true);
        }
    }

    @Override
    protected boolean validateDevice() {
        // remain data buffer clear
        connectivityManager.bufferClear();

        // Get printer model and check validation device.
        byte[] response = null;
        EscPosEmul esc = EscPosEmul.getInstance();
        esc.BufferClear();

        // Each query phase gets a 2000 ms budget; stime is taken once per phase, so both attempts
        // of a phase share it.
        int timeout = 2000;
        int readLength = 128;
        // ex. Response
        // _SRP-350III (received bytes : 0x5F 0x53 0x52 0x50 0x2D 0x33 0x35 0x30 0x49 0x49 0x49 0x0)
        ByteBuffer buffer = ByteBuffer.allocate(readLength);
        long stime = 0;

        // Reset so values from an earlier claim cannot satisfy the loops below.
        printerModel = null;
        codePage = null;

        try {
            Thread.sleep(500);

            // PAX: unlock the printer before disabling auto status back.
            if( BXLConst.customService == BXLConst.CUSTOM_SERVICE.PAX )
            {
                esc.BufferClear();
                esc.AddGSFiveAU_PrinterUnlock();
                connectivityManager.write(esc.PopAll() );
            }
            // Auto status back stays off during the queries and is turned back on at the end, only
            // on the success path.
            esc.AddGSa_AutoStatusBack(false);
            connectivityManager.write(esc.PopAll());

            int retryCount = 2;
            stime = System.currentTimeMillis();
            // The model query is built once and written on each attempt through esc.Buffer().
            esc.AddGSI_Information((byte) 0x43);
            while (retryCount > 0) {
                if (printerModel != null) {
                    break;
                }
                retryCount--;
                
                buffer.clear();
                connectivityManager.write(esc.Buffer());

                while (true) {
                    response = connectivityManager.read(timeout);
                    if (response != null && response.length > 0) {
                        buffer.put(response);
                        // Replies accumulate across reads until the buffer starts with an
                        // underscore (0x5F) and ends in a zero byte; in the example above twelve
                        // bytes give an eleven-character string with the underscore and without
                        // the zero.
                        if (buffer.get(0) == 0x5F && buffer.get(buffer.position() - 1) == 0) {
                            printerModel = new String(BXLHelper.Copy(buffer.array(),
                                    buffer.position() - 1));
                            break;
                        }
                    }
                    // Elapsed time is checked after each read, so a phase ends after the first
                    // read that finishes 2000 ms or more past stime.
                    if ((System.currentTimeMillis() - stime) >= timeout) {
                        break;
                    }
                }
            }

            if (printerModel == null) {
                LogService.LogE(3, TAG, "[Error] Not read the model name");
                return false;
            } else {
                // ex. Response : _PC949 (received bytes : 0x5F 0x50 0x43 0x39 0x34 0x39 0x0)
                stime = System.currentTimeMillis();
                // Cleared so only the code-page query is written in this phase.
                esc.BufferClear();
                esc.AddGSI_Information((byte) 0x45);
                retryCount = 2;
                while (retryCount > 0) {
                    if (codePage != null) {
                        break;
                    }
                    retryCount--;
                    buffer.clear();
                    connectivityManager.write(esc.Buffer());

                    while (true) {
                        response = connectivityManager.read(timeout);
                        if (response != null && response.length > 0) {
                            buffer.put(response);
                            if (buffer.get(0) == 0x5F && buffer.get(buffer.position() - 1) == 0) {
                                codePage = new String(BXLHelper.Copy(buffer.array(),
                                        buffer.position() - 1));
                                break;
                            }
                        }
                        if ((System.currentTimeMillis() - stime) >= timeout) {
                            break;
                        }
                    }
                }
                if( codePage == null )
                {
                    LogService.LogE(3, TAG, "[Error] Not read the code page");
                    return false;
                }
            }
        } catch (InterruptedException e) {
            LogService.LogE(3, TAG, e.toString());
            return false;
        }

        // The product name only has to appear somewhere in the reported model string, underscore
        // included, so any product name that is a substring of the model passes.
        if (printerModel.indexOf(getProductName()) >= 0) {
            String deviceName = connectivityManager.getBluetoothDeviceName();
            LogService.LogD(3, TAG, "deviceName: " + deviceName + ", productName:"
                    + getProductName());
            // A null Bluetooth device name, or one containing "BLUETOOTH PRINTER", is replaced by
            // the product name.
            createPrinter(getProductName(), codePage,
                    (deviceName == null || deviceName.indexOf("BLUETOOTH PRINTER") >= 0) ? getProductName() : deviceName);
            Printer printer = getPrinter();
            // Fails validation when createPrinter leaves no printer.
            if( printer == null )
                return false;
            if( printer instanceof UnicodePOSPrinter )
            {
                UnicodePOSPrinter upp = (UnicodePOSPrinter)printer;
                esc.BufferClear();
                // For a Unicode printer, the first reply byte sets its encoding type; no reply
                // within 2000 ms leaves the type unchanged.
                esc.AddGSI_Information( (byte)0xFA );
                connectivityManager.write(esc.PopAll());
                response = connectivityManager.read(2000);
                if( response != null && response.length > 0 )
                    upp.setEncodingType(response[0]);
            }
            
            // presenter accessory check.
            POSPrinterProperties properties = (POSPrinterProperties)getProperties();
            // Only for the one physical device name checked here: bit 0x08 in the first reply byte
            // turns the presenter property on, and nothing here turns it off.
            if( properties != null && properties.getPhysicalDeviceName().equals("BK3-3") )
            {
                esc.AddGSI_Information((byte)0x02);
                connectivityManager.write(esc.PopAll());
                response = connectivityManager.read(2000);
                if( response != null && response.length > 0 )
                {
                    if( (response[0] & 0x08) == 0x08 )
                    {
                        LogService.LogD(3, TAG, "Supported presenter accessory");
                        properties.setPresenter(true);
                    }
                }
            }
            
            esc.BufferClear();
            // Auto status back is re-enabled just before a successful return.
            esc.AddGSa_AutoStatusBack(true);
            connectivityManager.write(esc.PopAll());

            return true;
        } else {
            LogService.LogE(3, TAG, "Invalid printer model - " + printerModel + " : "
                    + getProductName());
            return false;
        }
    }

    /*
     * Validates the device with a fixed model name and code page instead of querying the printer.
     */
    protected boolean validateDeviceForOther() {
        chkDeviceResult = true;
        printerModel = "_SRP-350III";
        codePage = "_PC437";

        try {
            // An interrupt is only logged, and the method carries on with the fixed values.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            LogService.LogE(3, TAG, e.toString());
        }

        // Passes only if the product name is a substring of the fixed model string.
        if (printerModel.indexOf(getProductName()) >= 0) {
            String deviceName = connectivityManager.getBluetoothDeviceName();
            LogService.LogD(3, TAG, "deviceName: " + deviceName + ", productName:"
                    + getProductName());
            createPrinter(getProductName(), codePage,
                    (deviceName == null || deviceName.indexOf("BLUETOOTH PRINTER") >= 0) ? getProductName() : deviceName);
            chkDeviceResult = true;
        } else {
            chkDeviceResult = false;
        }

        return chkDeviceResult;
    }

    /**
     * Builds CheckHealthText from the cover and paper flags in the properties, without querying
     * the printer. With the cover open and paper low at the internal level the text is "Internal
     * HCheck: Complete\nThe printer cover is open.\nThe receipt paper is low.\n".
     */
    private void executeCheckHealth(int level) {
        POSPrinterProperties properties = (POSPrinterProperties) getProperties();
        StringBuffer buf = new StringBuffer();

        if (properties.isCoverOpen()) {
            buf.append("The printer cover is open.\n");
        }
        if (properties.isRecEmpty()) {
            buf.append("The receipt is out of paper.\n");
        }
        if (properties.isRecNearEnd()) {
            buf.append("The receipt paper is low.\n");
        }
        if (level == JposConst.JPOS_CH_INTERNAL) {
            buf.insert(0, "Internal HCheck: Complete\n");
        } else if (level == JposConst.JPOS_CH_EXTERNAL) {
            buf.insert(0, "External HCheck: Complete\n");
        }

        getProperties().setCheckHealthText(buf.toString());
    }

    /**
     * Rejects null, but an empty array is still queued as a job.
     */
    protected void inputData(byte[] bytes) throws JposException {
        if (bytes == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The specified method is not supported by the UnifiedPOS Service.");
        }
        try {
            POSPrinterProperties posPrinterProperties = (POSPrinterProperties) getProperties();
            // Synchronous mode, not page mode and no running transaction means the caller blocks
            // until the job completes; in page mode or inside a transaction the call returns after
            // queuing.
            boolean waitcomplete = false;
            if (posPrinterProperties.isAsyncMode() == false && getPrinter().isPageMode() == false
                    && getTransactionControl() != POSPrinterConst.PTR_TP_TRANSACTION) {
                waitcomplete = true;
            }

            // An output ID is taken only in asynchronous mode outside a transaction; otherwise the
            // job carries -1.
            int outputID = -1;
            if (posPrinterProperties.isAsyncMode() == true && getTransactionControl() != POSPrinterConst.PTR_TP_TRANSACTION
                    && transactionControl == POSPrinterConst.PTR_TP_NORMAL) {
                outputID = increateAndGetOutputID();
            }

            inputQueue.put(new PrintJob(outputID, bytes, waitcomplete, getPrinter().isPageMode()));

            if (waitcomplete) {
                await();
                // await restores the interrupt flag instead of throwing, so the flag is checked
                // here and turned into a JposException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Interrupted while waiting for the print job");
                }
            }
        } catch (InterruptedException e) {
            LogService.LogE(3, TAG, e.toString());
            throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
        }
    }

    /**
     * 
     * @param bytes
     *            data to send
     * @param outputIDRequired
     *            whether a new output ID is assigned (only while no transaction is running)
     * @param usePageMode
     *            whether to wait until the job has been completed
     * @throws JposException
     */
    protected void inputData(byte[] bytes, boolean outputIDRequired, boolean usePageMode)
            throws JposException {
        if (bytes == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The specified method is not supported by the UnifiedPOS Service.");
        }
        try {
            int outputID = -1;
            // outputIDRequired alone is not enough: during a transaction the job still gets -1.
            if (outputIDRequired && transactionControl == POSPrinterConst.PTR_TP_NORMAL) {
                outputID = increateAndGetOutputID();
            }
            // usePageMode is passed as the PrintJob's wait flag, while the page-mode flag still
            // comes from the printer.
            inputQueue.put(new PrintJob(outputID, bytes, usePageMode, getPrinter().isPageMode()));

            if (usePageMode) {
                await();
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Interrupted while waiting for the print job");
                }
            }
        } catch (InterruptedException e) {
            LogService.LogE(3, TAG, e.toString());
            throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
        }
    }

    /**
     * Blocks until countDown() reaches this latch. An interrupt is logged, the interrupt flag is
     * restored and the method returns.
     */
    private void await() {
        CountDownLatch latch = null;
        try {
            // The latch is queued before waiting, so a countDown that runs right after the put
            // still finds it.
            latch = new CountDownLatch(1);
            latchQueue.put(latch);
            latch.await();
        } catch (InterruptedException e) {
            LogService.LogE(3, TAG, e.toString());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Releases the oldest queued waiter; take blocks the calling thread until a latch is queued,
     * and an interrupt while blocked is only logged.
     */
    public void countDown() {
        try{
            CountDownLatch latch = latchQueue.take();
            if(latch != null){
                latch.countDown();
            }
        } catch (InterruptedException e) {
            LogService.LogE(3, TAG, e.toString());
        }
    }

    public void setDirectIOCommand(int value) {
        directIOCommand = value;
    }

    public int getDirectIOCommand() {
        return directIOCommand;
    }

    @Override
    public void powerStateOccurred(PowerStateEvent event) {
        try {
            // Synchronized on this, like portReadOccurred, so power and port events are handled
            // one at a time.
            synchronized (this) {
                LogService.LogD(1, TAG, "PowerState : " + event.getPowerState());

                // Only power state 1001 is acted on, moving the service to off/offline with the
                // event's thread exception; other values are only logged.
                if (event.getPowerState() == 1001) {
                    setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, event.getThreadException());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void portReadOccurred(PortReadEvent event) {
        try {
            synchronized (this) {
                int dataType = event.getDataType();
                byte[] p = (byte[]) event.getObject();
                // Data type 0 goes to readerRunnable as a status update and type 1 is dispatched
                // as a reply; other types and null payloads are ignored.
                if (dataType == 0) {
                    if (p != null) {
                        readerRunnable.setStatusUpdate(p);
                    }
                } else if (dataType == 1) {
                    if (p != null) {
                        readerRunnable.dispatch(p);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions, including a failed cast when the payload is not a byte array, are logged
            // and not rethrown.
            LogService.LogE(3, TAG, "portReadOccurred : " + e.toString());
        }
    }
}
