package com.bxl.services.runnable;

import com.bixolon.commonlib.log.LogService;
import com.bxl.services.CommonService;

import java.util.concurrent.LinkedBlockingQueue;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Delivers the queued JavaPOS events, in queue order, to the callbacks of the service each event
 * came from (its source). Runs until its thread is interrupted.
 */
public class EventRunnable implements Runnable {
	private static final String TAG = EventRunnable.class.getSimpleName();

	private final LinkedBlockingQueue<JposEvent> eventQueue;

	public EventRunnable(LinkedBlockingQueue<JposEvent> eventQueue) {
		this.eventQueue = eventQueue;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				fire(eventQueue.take());
			}
		} catch (InterruptedException e) {
			LogService.LogD(2, TAG, "EventRunnable stopped");
		}
	}

	private void fire(JposEvent event) {
		if (!(event.getSource() instanceof CommonService)) {
			return;
		}
		EventCallbacks callbacks = ((CommonService) event.getSource()).getEventCallbacks();
		// A service opened without callbacks drops its events.
		if (callbacks == null) {
			return;
		}
		try {
			if (event instanceof DataEvent) {
				callbacks.fireDataEvent((DataEvent) event);
			} else if (event instanceof DirectIOEvent) {
				callbacks.fireDirectIOEvent((DirectIOEvent) event);
			} else if (event instanceof ErrorEvent) {
				callbacks.fireErrorEvent((ErrorEvent) event);
			} else if (event instanceof OutputCompleteEvent) {
				callbacks.fireOutputCompleteEvent((OutputCompleteEvent) event);
			} else if (event instanceof StatusUpdateEvent) {
				callbacks.fireStatusUpdateEvent((StatusUpdateEvent) event);
			}
		} catch (RuntimeException e) {
			// A failing listener must not stop the delivery of later events.
			LogService.LogE(2, TAG, "fire : " + e.toString());
		}
	}
}
