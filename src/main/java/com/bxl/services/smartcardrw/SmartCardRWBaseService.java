package com.bxl.services.smartcardrw;

import com.bixolon.commonlib.log.LogService;
import com.bxl.services.CommonService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposConst;
import jpos.JposException;

/**
 * Base of the smart card reader services. The reader is part of a mobile printer: the service
 * works over the connection, queues and reader of the POS printer service already claimed on the
 * same bus and address (ServiceInstanceFactory hands them over), so claim only registers this
 * service with that reader. Its commands go out through inputQueue, and the reader's replies come
 * back through getResponseQueue().
 */
public abstract class SmartCardRWBaseService extends CommonService {
	private static final String TAG = SmartCardRWBaseService.class.getSimpleName();

	/**
	 * Filled by the printer's ReaderRunnable with the reader's replies (0x02 0x80 ... 0xFF).
	 */
	private final LinkedBlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<byte[]>();

	protected BlockingQueue<byte[]> getResponseQueue() {
		return this.responseQueue;
	}

	/**
	 * Fails when already claimed, or when no printer service on this bus and address had claimed
	 * its connection before this service was created.
	 */
	@Override
	public void claim(int timeout) throws JposException {
		LogService.LogI(2, TAG, "claim(" + timeout + ")");
		if (getClaimed()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device is already claimed");
		}
		if (!validateDevice()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device cannot be claimed for exclusive access.");
		}
		responseQueue.clear();
		readerRunnable.setSmartCardRWService(this, responseQueue);
		getProperties().setClaimed(true);
	}

	@Override
	public void release() throws JposException {
		LogService.LogI(2, TAG, "release()");
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The application does not have exclusive access to the device.");
		}
		readerRunnable.setSmartCardRWService(null, null);
		setDeviceEnabled(false);
		getProperties().setClaimed(false);
	}

	/**
	 * Only the internal check (level 1) is supported; it reports the cached card state.
	 */
	@Override
	public void checkHealth(int level) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
		}
		if (level != JposConst.JPOS_CH_INTERNAL) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The specified health check level is not supported by the UnifiedPOS Service.");
		}
		SmartCardRWProperties properties = (SmartCardRWProperties) getProperties();
		getProperties().setCheckHealthText("Internal HCheck: Complete\n"
				+ (properties.getInsertCard() ? "A card is present in the SCR/W.\n" : ""));
	}

	/**
	 * The device was validated by the printer service; this only checks that its connection and
	 * reader were handed over.
	 */
	@Override
	protected boolean validateDevice() {
		return connectivityManager != null && readerRunnable != null && getPrinter() != null;
	}

	/**
	 * Text for the reader's error status byte (index 3 of a reply).
	 */
	protected String getResponseString(int status) {
		return String.format("The SCR/W reported error 0x%02X", status & 0xFF);
	}
}
