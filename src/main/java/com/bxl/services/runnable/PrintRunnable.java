package com.bxl.services.runnable;

import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.log.LogService;
import com.bxl.services.PrintJob;
import com.bxl.services.posprinter.POSPrinterBaseService;

import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposConst;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

/**
 * Writes the queued print jobs to the port, in order. A job with an output ID is followed by the
 * manufacturer request (GS I 0x42): the printer answers "_BIXOLON" once it has printed what came
 * before, and ReaderRunnable then raises the OutputCompleteEvent for the ID queued here. A job
 * whose caller waits (countDown) releases it once written. A failed write raises an ErrorEvent.
 * Runs until its thread is interrupted.
 */
public class PrintRunnable implements Runnable {
	private static final String TAG = PrintRunnable.class.getSimpleName();

	/** GS I 0x42: transmit the manufacturer name. */
	private static final byte[] MANUFACTURER_REQUEST = { (byte) 0x1D, (byte) 0x49, (byte) 0x42 };

	private final POSPrinterBaseService service;
	private final LinkedBlockingQueue<PrintJob> printQueue;
	private final LinkedBlockingQueue<JposEvent> eventQueue;
	private final LinkedBlockingQueue<Integer> outputIDQueue;
	private final ConnectivityManager connectivityManager;

	/**
	 * eventRunnable delivers what this puts on eventQueue.
	 */
	public PrintRunnable(POSPrinterBaseService service, LinkedBlockingQueue<PrintJob> printQueue,
			LinkedBlockingQueue<JposEvent> eventQueue, LinkedBlockingQueue<Integer> outputIDQueue,
			ConnectivityManager connectivityManager, EventRunnable eventRunnable) {
		this.service = service;
		this.printQueue = printQueue;
		this.eventQueue = eventQueue;
		this.outputIDQueue = outputIDQueue;
		this.connectivityManager = connectivityManager;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				PrintJob job = printQueue.take();
				print(job);
			}
		} catch (InterruptedException e) {
			LogService.LogD(2, TAG, "PrintRunnable stopped");
		}
	}

	private void print(PrintJob job) throws InterruptedException {
		byte[] output = job.getOutput();
		int written = connectivityManager.write(output);
		if (written < 0) {
			LogService.LogE(2, TAG, "write failed");
			eventQueue.put(new ErrorEvent(service, JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_OUTPUT,
					JposConst.JPOS_ER_RETRY));
		} else if (job.getOutputID() != -1) {
			Integer outputID = job.getOutputID();
			outputIDQueue.put(outputID);
			// Built here rather than in the shared EscPosEmul buffer, which the service threads use.
			if (connectivityManager.write(MANUFACTURER_REQUEST) < 0) {
				outputIDQueue.remove(outputID);
				LogService.LogE(2, TAG, "write failed");
				eventQueue.put(new ErrorEvent(service, JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_OUTPUT,
						JposConst.JPOS_ER_RETRY));
			}
		}
		if (job.isCountDown()) {
			service.countDown();
		}
	}
}
