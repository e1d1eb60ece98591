/*
 * Base for the JavaPOS device services: it holds the state they share (entry, callbacks,
 * properties, printer, five blocking queues, thread pool) and answers the common BaseService calls
 * by delegating to a CommonProperties object. setJposEntry must run before open, because open
 * reads productName from the entry, picks the properties subclass that matches the concrete
 * service and sets the state to idle. Every getter that reads properties needs open to have run
 * first. createPrinter must run after open, and only for printer services, since it casts those
 * properties to POSPrinterProperties. getThreadPoolExecutor lazily builds a fixed pool over
 * workQueue, shutdownThreadPool stops it and empties every queue, and setPowerState turns power
 * changes into events on eventQueue.
 */
package com.bxl.services;

import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.log.LogService;
import com.bxl.printer.BK3_2;
import com.bxl.printer.BK3_3;
import com.bxl.printer.Printer;
import com.bxl.printer.SLP_XSeries;
import com.bxl.printer.SPP_100II;
import com.bxl.printer.SPP_R200II;
import com.bxl.printer.SPP_R200III;
import com.bxl.printer.SPP_R210;
import com.bxl.printer.SPP_R215;
import com.bxl.printer.SPP_R220;
import com.bxl.printer.SPP_R300;
import com.bxl.printer.SPP_R310;
import com.bxl.printer.SPP_R318;
import com.bxl.printer.SPP_R400;
import com.bxl.printer.SPP_R410;
import com.bxl.printer.SPP_R418;
import com.bxl.printer.SRP_275III;
import com.bxl.printer.SRP_330II;
import com.bxl.printer.SRP_340II;
import com.bxl.printer.SRP_342II;
import com.bxl.printer.SRP_350III;
import com.bxl.printer.SRP_350plusIII;
import com.bxl.printer.SRP_352III;
import com.bxl.printer.SRP_352plusIII;
import com.bxl.printer.SRP_380;
import com.bxl.printer.SRP_382;
import com.bxl.printer.SRP_383;
import com.bxl.printer.SRP_E300;
import com.bxl.printer.SRP_E302;
import com.bxl.printer.SRP_F310;
import com.bxl.printer.SRP_F310II;
import com.bxl.printer.SRP_F312;
import com.bxl.printer.SRP_F312II;
import com.bxl.printer.SRP_F313II;
import com.bxl.printer.SRP_Q200;
import com.bxl.printer.SRP_Q300;
import com.bxl.printer.SRP_Q302;
import com.bxl.printer.SRP_QE300;
import com.bxl.printer.SRP_QE302;
import com.bxl.printer.SRP_S300;
import com.bxl.printer.STP_103III;
import com.bxl.services.cashdrawer.CashDrawerBaseService;
import com.bxl.services.cashdrawer.CashDrawerProperties;
import com.bxl.services.localsmartcardrw.LocalSmartCardRWBaseService;
import com.bxl.services.localsmartcardrw.LocalSmartCardRWProperties;
import com.bxl.services.msr.MSRBaseService;
import com.bxl.services.msr.MSRProperties;
import com.bxl.services.posprinter.POSPrinterBaseService;
import com.bxl.services.posprinter.POSPrinterProperties;
import com.bxl.services.runnable.ReaderRunnable;
import com.bxl.services.smartcardrw.SmartCardRWBaseService;
import com.bxl.services.smartcardrw.SmartCardRWProperties;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public abstract class CommonService implements JposServiceInstance, BaseService {
	private static final String TAG = CommonService.class.getSimpleName();

	/**
	 * Static registry shared by every instance in the process; deleteInstance removes this
	 * instance from it, and Vector's own locking makes single add or remove calls thread-safe.
	 */
	public static Vector<CommonService> commonServiceQueue = new Vector<CommonService>();
	
	/**
	 * Core and maximum size of the printer pool; with both equal and an unbounded workQueue the
	 * pool runs at most three threads, and further tasks wait in the queue.
	 */
	protected final int MAXIMUN_POOL_SIZE = 3;
	
	private JposEntry jposEntry;
	
	private ThreadPoolExecutor threadPoolExecutor;
	private EventCallbacks eventCallbacks;
	private CommonProperties properties;
	private Printer printer;
	
	private String logicalName = "";
	private String productName;
	private String deviceBus;
	private String address;
	protected int timeout;
	
	/**
	 * printQueue is also read by setPowerState: when a delivered power loss arrives while it is
	 * non-empty, a retry ErrorEvent is queued.
	 */
	protected LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	/**
	 * setPowerState is the only code here that fills eventQueue; shutdownThreadPool clears it
	 * along with the other queues.
	 */
	protected LinkedBlockingQueue<JposEvent> eventQueue = new LinkedBlockingQueue<JposEvent>();
	/**
	 * Passed to the pool when getThreadPoolExecutor builds it, so the pool keeps that instance;
	 * calling setWorkQueue afterwards does not change the queue the running pool uses.
	 */
	protected LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
	
	protected ReaderRunnable readerRunnable;
	protected ConnectivityManager connectivityManager = null;
	
	public LinkedBlockingQueue<PrintJob> getInputQueue() {
		return inputQueue;
	}

	public LinkedBlockingQueue<PrintJob> getPrintQueue() {
		return printQueue;
	}
	
	public LinkedBlockingQueue<JposEvent> getEventQueue() {
		return eventQueue;
	}
	
	public LinkedBlockingQueue<Runnable> getWorkQueue() {
		return workQueue;
	}

	public LinkedBlockingQueue<Integer> getOutputIDQueue() {
		return outputIDQueue;
	}
	
	public ReaderRunnable getReaderRunnable() {
		return readerRunnable;
	}
	
	public ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}

	public JposEntry getJposEntry() {
		return jposEntry;
	}

	public ThreadPoolExecutor getThreadPool() {
		return threadPoolExecutor;
	}

	public Printer getPrinter() {
		return printer;
	}

	public CommonProperties getProperties() {
		return properties;
	}

	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public String getDeviceBus() {
		return deviceBus;
	}

	public String getAddress() {
		return address;
	}
	
	public void setInputQueue(LinkedBlockingQueue<PrintJob> inputQueue) {
		this.inputQueue = inputQueue;
	}

	public void setPrintQueue(LinkedBlockingQueue<PrintJob> printQueue) {
		this.printQueue = printQueue;
	}
	
	public void setEventQueue(LinkedBlockingQueue<JposEvent> eventQueue) {
		this.eventQueue = eventQueue;
	}
	
	public void setWorkQueue(LinkedBlockingQueue<Runnable> workQueue) {
		this.workQueue = workQueue;
	}

	public void setOutputIDQueue(LinkedBlockingQueue<Integer> outputIDQueue) {
		this.outputIDQueue = outputIDQueue;
	}
	
	public void setReaderRunnable(ReaderRunnable readerRunnable) {
		this.readerRunnable = readerRunnable;
	}
	
	public void setConnectivityManager(ConnectivityManager connectivityManager) {
		this.connectivityManager = connectivityManager;
	}

	public void setJposEntry(JposEntry jposEntry) {
		this.jposEntry = jposEntry;
	}

	public void setPrinter(Printer printer) {
		this.printer = printer;
	}
	
	/**
	 * A pool set here is returned as is by getThreadPoolExecutor, even for non-printer services,
	 * and is shut down by shutdownThreadPool.
	 */
	public void setThreadPool(ThreadPoolExecutor threadPoolExecutor) {
		this.threadPoolExecutor = threadPoolExecutor;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public void setDeviceBus(String deviceBus) {
		this.deviceBus = deviceBus;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public void deleteInstance() throws JposException {
		try {
			commonServiceQueue.remove(this);
		} catch (Exception e) {
			LogService.LogE(2, TAG, "DeleteInstance : " + e.toString());
		}
	}

	@Override
	public String getCheckHealthText() throws JposException {
		return properties.getCheckHealthText();
	}

	@Override
	public boolean getClaimed() throws JposException {
		return properties.isClaimed();
	}

	@Override
	public boolean getDeviceEnabled() throws JposException {
		return properties.isDeviceEnabled();
	}

	@Override
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		LogService.LogI(2, TAG, "setDeviceEnabled(" + deviceEnabled + ")");
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The application does not have exclusive access to the device.");
		}
		properties.setDeviceEnabled(deviceEnabled);
	}

	@Override
	public String getDeviceServiceDescription() throws JposException {
		return properties.getDeviceServiceDescription();
	}

	@Override
	public int getDeviceServiceVersion() throws JposException {
		return properties.getDeviceServiceVersion();
	}

	@Override
	public boolean getFreezeEvents() throws JposException {
		return properties.isFreezeEvents();
	}

	@Override
	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		return properties.getPhysicalDeviceDescription();
	}

	@Override
	public String getPhysicalDeviceName() throws JposException {
		return properties.getPhysicalDeviceName();
	}

	@Override
	public int getState() throws JposException {
		return properties.getState();
	}

	@Override
	public void close() throws JposException {
		LogService.LogI(2, TAG, "close()");
		try {
			release();
		} catch (JposException e) {
			LogService.LogE(2, TAG, "close : " + e.toString());
		}
		properties.setState(JposConst.JPOS_S_CLOSED);
	}

	@Override
	public void directIO(int command, int[] data, Object object) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	protected abstract boolean validateDevice();

	@Override
	public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
		LogService.LogI(2, TAG, "open(" + logicalName + ", " + eventCallbacks + ")");
		this.logicalName = logicalName;
		this.eventCallbacks = eventCallbacks;
		productName = (String)jposEntry.getPropertyValue("productName");

		if (this instanceof CashDrawerBaseService) {
			properties = new CashDrawerProperties();
		} else if (this instanceof MSRBaseService) {
			properties = new MSRProperties();
		} else if (this instanceof POSPrinterBaseService) {
			properties = new POSPrinterProperties();
		} else if (this instanceof SmartCardRWBaseService) {
			properties = new SmartCardRWProperties();
		} else if (this instanceof LocalSmartCardRWBaseService) {
			properties = new LocalSmartCardRWProperties();
		}

		properties.setState(JposConst.JPOS_S_IDLE);
	}

	/**
	 * Matching is exact and case-sensitive, and a null type throws NullPointerException. An
	 * unknown type leaves printer unchanged. "SRP-332II" is built as SRP_330II, while "SLP
	 * X-Series" and "SLP-DX420" both give SLP_XSeries. Only SPP-100II, SPP-R200II and SPP-R200III
	 * also receive the type string. Every branch casts properties, so a non-printer service with a
	 * known type throws ClassCastException.
	 */
	protected void createPrinter(String type, String deviceBus, String address) {
		if (type.equals("SPP-100II")) {
			printer = new SPP_100II(type, (POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R210")) {
			printer = new SPP_R210((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R215")) {
			printer = new SPP_R215((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R220")) {
			printer = new SPP_R220((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R200II")) {
			printer = new SPP_R200II(type, (POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R200III")) {
			printer = new SPP_R200III(type, (POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R300")) {
			printer = new SPP_R300((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R310")) {
			printer = new SPP_R310((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R318")) {
			printer = new SPP_R318((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R400")) {
			printer = new SPP_R400((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R410")) {
			printer = new SPP_R410((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SPP-R418")) {
			printer = new SPP_R418((POSPrinterProperties)properties, deviceBus, address); 
		} else if (type.equals("SRP-350III")) {
			printer = new SRP_350III((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-350plusIII")) {
			printer = new SRP_350plusIII((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-352III")) {
			printer = new SRP_352III((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-352plusIII")) {
			printer = new SRP_352plusIII((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-380")) {
			printer = new SRP_380((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-382")) {
			printer = new SRP_382((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-383")) {
			printer = new SRP_383((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-Q200")) {
			printer = new SRP_Q200((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-Q300")) {
			printer = new SRP_Q300((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-Q302")) {
			printer = new SRP_Q302((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-QE300")) {
			printer = new SRP_QE300((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-QE302")) {
			printer = new SRP_QE302((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-E300")) {
			printer = new SRP_E300((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-E302")) {
			printer = new SRP_E302((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("STP-103III")) {
			printer = new STP_103III((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-F310")) {
			printer = new SRP_F310((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-F312")) {
			printer = new SRP_F312((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-F310II")) {
			printer = new SRP_F310II((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-F312II")) {
			printer = new SRP_F312II((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-F313II")) {
			printer = new SRP_F313II((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-275III")) {
			printer = new SRP_275III((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-S300")) {
			printer = new SRP_S300((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-330II")) {
			printer = new SRP_330II((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-332II")) {
			printer = new SRP_330II((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-340II")) {
			printer = new SRP_340II((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SRP-342II")) {
			printer = new SRP_342II((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("BK3-2")) {
			printer = new BK3_2((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("BK3-3")) {
			printer = new BK3_3((POSPrinterProperties)properties, deviceBus, address);
		} else if (type.equals("SLP X-Series") || type.equals("SLP-DX420")) {
			printer = new SLP_XSeries((POSPrinterProperties)properties, deviceBus, address);
		}
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each build a pool. Non-printer
	 * services get null unless a pool was supplied through setThreadPool. The zero keep-alive has
	 * no effect here because core and maximum sizes are equal.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if ((threadPoolExecutor == null) && (this instanceof POSPrinterBaseService)) {
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, 
					TimeUnit.MILLISECONDS, workQueue);
		}
		return threadPoolExecutor;
	}

	/**
	 * shutdown stops new tasks but lets queued ones run, and the wait allows them up to 500 ms. If
	 * they are still running, or the wait is interrupted, the finally block calls shutdownNow to
	 * interrupt them. The field is then nulled so the next getThreadPoolExecutor builds a fresh
	 * pool.
	 */
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			try {
				threadPoolExecutor.shutdown();
				threadPoolExecutor.awaitTermination(500L, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				LogService.LogE(2, TAG, "shutdownThreadPool : " + e.toString());
			} finally {
				if (!threadPoolExecutor.isTerminated()) {
					threadPoolExecutor.shutdownNow();
				}
				threadPoolExecutor = null;
			}
		}
		// Runs whether or not a pool existed, so leftover jobs, events and output IDs are always
		// discarded.
		inputQueue.clear();
		printQueue.clear();
		eventQueue.clear();
		workQueue.clear();
		outputIDQueue.clear();
	}

	/**
	 * An online state always queues a StatusUpdateEvent. Any other state queues events only when
	 * delivered is true and the stored power state is not already OFF_OFFLINE. The stored state is
	 * written last, so the check compares against the previous value: two delivered OFF_OFFLINE
	 * calls in a row queue events only the first time.
	 */
	public synchronized void setPowerState(int powerState, boolean delivered) {
		try {
			if (powerState == JposConst.JPOS_PS_ONLINE) {
				eventQueue.put(new StatusUpdateEvent(this, powerState));
			} else {
				if (delivered && (getProperties().getPowerState() != JposConst.JPOS_PS_OFF_OFFLINE)) {
					eventQueue.put(new StatusUpdateEvent(this, powerState));
					LogService.LogE(2, TAG, "printQueue empty = " + printQueue.isEmpty());
	
					// jobs were still waiting to be printed
					if (!printQueue.isEmpty()) {
						// Queued after the status event, so listeners see the power change before
						// the retry error for the unprinted jobs.
						eventQueue.put(new ErrorEvent(this, JposConst.JPOS_E_EXTENDED, 2004,
								0, JposConst.JPOS_ER_RETRY));
					}
	
					((POSPrinterProperties)properties).setPrinterStatus(64);
				}
			}
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, "setPowerState : " + e.toString());
		}
		// Reached even after an InterruptedException, so the stored power state always ends up at
		// the requested value.
		getProperties().setPowerState(powerState);
	}

}
