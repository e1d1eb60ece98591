package com.bxl.services.runnable;

import com.bixolon.commonlib.log.LogService;
import com.bxl.services.PrintJob;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Moves the jobs the services queue (inputQueue) over to the print queue, in order, so callers
 * never wait on the port. Runs until its thread is interrupted.
 */
public class InputRunnable implements Runnable {
	private static final String TAG = InputRunnable.class.getSimpleName();

	private final LinkedBlockingQueue<PrintJob> inputQueue;
	private final LinkedBlockingQueue<PrintJob> printQueue;

	public InputRunnable(LinkedBlockingQueue<PrintJob> inputQueue, LinkedBlockingQueue<PrintJob> printQueue) {
		this.inputQueue = inputQueue;
		this.printQueue = printQueue;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				printQueue.put(inputQueue.take());
			}
		} catch (InterruptedException e) {
			LogService.LogD(2, TAG, "InputRunnable stopped");
		}
	}
}
