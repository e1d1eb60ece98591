/*
 * Adapts a card reader reached through a printer connection to the JavaPOS smart card service
 * contract. Capability and property getters read cached values from the shared
 * SmartCardRWProperties. Device operations build a command with getPrinter(), put it on inputQueue
 * as a PrintJob and wait for the reply on getResponseQueue(). The flags InsertionMode, RemovalMode
 * and InsertCard carry state between calls. The expected order is beginInsertion then
 * endInsertion, which powers the card up, and later beginRemoval, which powers it down, then
 * endRemoval.
 */
package com.bxl.services.smartcardrw;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.log.LogService;
import com.bxl.services.PrintJob;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.SmartCardRWConst;

/**
 * Every method that talks to the reader sends one request and then reads one reply from the shared
 * response queue, so stale replies left in that queue would be matched to the wrong request;
 * clearInput empties it.
 */
public class SmartCardRWService18 extends SmartCardRWBaseService implements jpos.services.SmartCardRWService18 {
	private static final String TAG = SmartCardRWService18.class.getSimpleName();

	/**
	 * The getters from here on only cast the base class properties object and return the stored
	 * value; none of them queries the device.
	 */
	@Override
	public boolean getCapCardErrorDetection() throws JposException {
		return ((SmartCardRWProperties) getProperties()).isCapCardErrorDetection();
	}

	@Override
	public int getCapInterfaceMode() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getCapInterfaceMode();
	}

	@Override
	public int getCapIsoEmvMode() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getCapIsoEmvMode();
	}

	@Override
	public int getCapPowerReporting() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getCapPowerReporting();
	}

	@Override
	public int getCapSCPresentSensor() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getCapSCPresentSensor();
	}

	@Override
	public int getCapSCSlots() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getCapSCSlots();
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException {
		return ((SmartCardRWProperties) getProperties()).isCapStatisticsReporting();
	}

	@Override
	public int getCapTransmissionProtocol() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getCapTransmissionProtocol();
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException {
		return ((SmartCardRWProperties) getProperties()).isCapUpdateStatistics();
	}

	@Override
	public int getDataCount() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getDataCount();
	}

	@Override
	public boolean getDataEventEnabled() throws JposException {
		return ((SmartCardRWProperties) getProperties()).isDataEventEnabled();
	}
	
	@Override
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		((SmartCardRWProperties) getProperties()).setDataEventEnabled(dataEventEnabled);
	}

	@Override
	public int getInterfaceMode() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getInterfaceMode();
	}
	
	/**
	 * Interface mode is read-only here: the setter always rejects the call, and the getter returns
	 * whatever the properties already hold.
	 */
	@Override
	public void setInterfaceMode(int interfaceMode) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getIsoEmvMode() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getIsoEmvMode();
	}

	@Override
	public void setIsoEmvMode(int isoEmvMode) throws JposException {
		// Each method that sends a command checks DeviceEnabled first, so nothing reaches
		// inputQueue while the device is disabled.
		if (!getDeviceEnabled()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled."); }
		byte[] command = getPrinter().getSCIsoEmvModeData(isoEmvMode);
		try {
			inputQueue.put(new PrintJob(-1, command));
			// take() blocks with no timeout, so this call waits until some reply arrives on the
			// response queue.
			byte[] response = getResponseQueue().take();
			// A non-zero status byte at index 3 becomes an error whose text comes from
			// getResponseString; the new mode is stored in the properties only after a zero
			// status.
			if (response[3] != 0) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, getResponseString(response[3]));
			}
			((SmartCardRWProperties) getProperties()).setIsoEmvMode(isoEmvMode);
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, e.toString());
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	@Override
	public int getOutputID() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getOutputID();
	}

	@Override
	public int getPowerNotify() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getPowerNotify();
	}
	
	@Override
	public void setPowerNotify(int powerNotify) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getPowerState() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getPowerState();
	}

	@Override
	public int getSCPresentSensor() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getSCPresentSensor();
	}

	@Override
	public int getSCSlot() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getSCSlot();
	}

	@Override
	public void setSCSlot(int slot) throws JposException {
		if (!getDeviceEnabled()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled."); }
		byte[] command = getPrinter().getSCSlotsData(slot);
		// A null command from getSCSlotsData means the slot value was not accepted, so nothing is
		// sent.
		if (command == null) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter"); }
		try {
			inputQueue.put(new PrintJob(-1, command));
			// The reply is awaited for at most 3000 ms; a missing reply is reported with the same
			// "Invalid parameter" error as a mismatched one.
			byte[] response = getResponseQueue().poll(3000, TimeUnit.MILLISECONDS);
			if (response == null) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter"); }
			// The reply must confirm the slot ('0', '1' or '2') that was requested
			if (response[2] != 0x01 || (slot&0x80000000) == 0x80000000 && response[3] != '0'|| (slot&0x40000000) == 0x40000000 && response[3] != '1'|| (slot&0x20000000) == 0x20000000 && response[3] != '2') {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
			}
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, e.toString());
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
		((SmartCardRWProperties) getProperties()).setSCSlot(slot);
		((SmartCardRWProperties) getProperties()).setSCPresentSensor(slot);
	}

	@Override
	public boolean getTransactionInProgress() throws JposException {
		return ((SmartCardRWProperties) getProperties()).isTransactionInProgress();
	}

	@Override
	public int getTransmissionProtocol() throws JposException {
		return ((SmartCardRWProperties) getProperties()).getTransmissionProtocol();
	}

	/**
	 * Sets InsertionMode before checking the card flag, so an early return for an already flagged
	 * card still leaves the mode on for endInsertion.
	 */
	@Override
	public void beginInsertion(int timeout) throws JposException {
		if (!getDeviceEnabled()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled."); }
		if (((SmartCardRWProperties) getProperties()).getRemovalMode()) {	throw new JposException(JposConst.JPOS_E_ILLEGAL, "RemovalMode is running"); }
		if (((SmartCardRWProperties) getProperties()).getInsertionMode()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Already InsertionMode is running"); }
		((SmartCardRWProperties) getProperties()).setInsertionMode(true);
		if (((SmartCardRWProperties) getProperties()).getInsertCard()) { LogService.LogD(2, TAG, "Card inserted"); return; }
		LogService.LogD(2, TAG, "+BeginInsertion Timeout" + timeout);
		
		// Poll the card status until a card is reported or the timeout elapses
		byte[] command = getPrinter().getSCStatusData();
		// The start time anchors the timeout; the do-while sends at least one status request even
		// when timeout is zero or negative.
		long oldDiff = System.currentTimeMillis();
		try {
			do {
				inputQueue.put(new PrintJob(-1, command));
				byte[] response = getResponseQueue().poll(500, TimeUnit.MILLISECONDS);
				// The length byte at index 2 must equal the reply length minus four, e.g.
				// response[2] = 2 needs a 6-byte reply; short or inconsistent replies are retried
				// after a 500 ms pause.
				if (response == null || response.length <= 3 || response[2] + 4 != response.length) { Thread.sleep(500); continue; }
				if (response[0] != 0x02 || response[1] != (byte) 0x80 || response[3] != 0x00) { Thread.sleep(500); continue; }
				// Bit 0x08 of the status byte at index 4 is what this loop treats as a card being
				// present; without it the loop sleeps and asks again.
				if ((response[4]&0x08) != 0x08) { Thread.sleep(500); continue; }
				((SmartCardRWProperties) getProperties()).setInsertCard(true);
				// Each failed pass can take up to about 1000 ms (500 ms poll plus 500 ms sleep),
				// so a timeout of 2000 ms allows roughly two or three requests.
				break;
			} while (System.currentTimeMillis() - oldDiff <= timeout);
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, e.toString());
			((SmartCardRWProperties) getProperties()).setInsertionMode(false);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
		// InsertionMode is cleared on timeout as well as on interrupt, so a failed beginInsertion
		// can be called again.
		if (!((SmartCardRWProperties) getProperties()).getInsertCard()) {
			((SmartCardRWProperties) getProperties()).setInsertionMode(false);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "beginInsertion Timeout");
		}
	}
	
	@Override
	public void beginRemoval(int timeout) throws JposException {
		if (!getDeviceEnabled()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled."); }
		if (((SmartCardRWProperties) getProperties()).getInsertionMode()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "InsertionMode is running"); }
		if (((SmartCardRWProperties) getProperties()).getRemovalMode()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Already RemovalMode is running"); }
		// With no card flagged the method returns without entering removal mode, so RemovalMode
		// stays false in that case.
		if (!((SmartCardRWProperties) getProperties()).getInsertCard()) { return; }
		LogService.LogD(2, TAG, "+beginRemoval Timeout" + timeout);
		((SmartCardRWProperties) getProperties()).setRemovalMode(true);
		
		// Power the card down before waiting for its removal
		try {
			// A power-down failure is only printed; the method still goes on to wait for removal.
			setPowerControl(false);
		} catch (JposException e1) {
			e1.printStackTrace();
		}

		byte[] command = getPrinter().getSCStatusData();
		long oldDiff = System.currentTimeMillis();
		try {
			do {
				inputQueue.put(new PrintJob(-1, command));
				byte[] response = getResponseQueue().poll(500, TimeUnit.MILLISECONDS);
				if (response == null || response.length <= 3 || response[2] + 4 != response.length) { Thread.sleep(500); continue; }
				if (response[0] != 0x02 || response[1] != (byte) 0x80 || response[3] != 0x00) { Thread.sleep(500); continue; }
				// Removal is accepted once bit 0x04 of the status byte at index 4 is clear; while
				// it is set the loop retries until the timeout.
				if ((response[4]&0x04) != 0x00) { Thread.sleep(500); continue; }
				((SmartCardRWProperties) getProperties()).setInsertCard(false);
				break;
			} while (System.currentTimeMillis() - oldDiff <= timeout);
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, e.toString());
			((SmartCardRWProperties) getProperties()).setRemovalMode(false);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
		// On timeout RemovalMode is reset, so beginRemoval can be retried; on success it stays set
		// for endRemoval.
		if (((SmartCardRWProperties) getProperties()).getInsertCard()) {
			((SmartCardRWProperties) getProperties()).setRemovalMode(false);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "BeginRemoval Timeout");
		}
	}

	@Override
	public void clearInput() throws JposException {
		// Discards any replies still queued, so the next request reads its own answer.
		getResponseQueue().clear();
	}

	@Override
	public void clearOutput() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void endInsertion() throws JposException {
		if (!getDeviceEnabled()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled."); }
		if (((SmartCardRWProperties) getProperties()).getRemovalMode()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "RemovalMode is running"); }
		if (!((SmartCardRWProperties) getProperties()).getInsertionMode()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Insertion mode is false");	}
		LogService.LogD(2, TAG, "+endInsertion");
		((SmartCardRWProperties) getProperties()).setInsertionMode(false);
		try {
			setPowerControl(true);
		} catch (JposException e) {
			e.printStackTrace();
			throw new JposException(JposConst.JPOS_E_ILLEGAL,e.getMessage());
		}
	}

	@Override
	public void endRemoval() throws JposException {
		if (!getDeviceEnabled()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled."); }
		if (((SmartCardRWProperties) getProperties()).getInsertionMode()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "InsertionMode is running"); }
		if (!((SmartCardRWProperties) getProperties()).getRemovalMode()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "RemovalMode is false. after call BeginRemoval"); }
		LogService.LogD(2, TAG, "+endRemoval");
		
		// Unlike beginRemoval, only one status request is sent here, with a single 500 ms wait.
		byte[] command = getPrinter().getSCStatusData();
		try {
			inputQueue.put(new PrintJob(-1, command));
			byte[] response = getResponseQueue().poll(500, TimeUnit.MILLISECONDS);
			// The reply must pass the same header, length and status checks as in the removal loop
			// before the card flag is cleared; any other reply leaves InsertCard unchanged.
			if (response != null && response.length > 3 && response[2] + 4 == response.length
					&& response[0] == 0x02 && response[1] == (byte) 0x80 && response[3] == 0x00
					&& (response[4]&0x04) == 0x00) {
				((SmartCardRWProperties) getProperties()).setInsertCard(false);
			}
		} catch (InterruptedException e) {
			// An interrupt is only logged; the method still clears RemovalMode and checks the card
			// flag below.
			LogService.LogE(2, TAG, e.toString());
		}
		((SmartCardRWProperties) getProperties()).setRemovalMode(false);
		// If the card is still flagged the call fails, but removal mode has already been left, so
		// another removal needs a new beginRemoval.
		if (((SmartCardRWProperties) getProperties()).getInsertCard()) {
			((SmartCardRWProperties) getProperties()).setRemovalMode(false);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Card is present in the SCR/W");
		}
	}

	@Override
	public void readData(int action, int[] count, String[] data) throws JposException {
		LogService.LogI(2, TAG, "readData(" + action + ", "+ Arrays.toString(count) + ", " + Arrays.toString(data) + ")");
		if (!getDeviceEnabled()) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled."); }
		// count and data are used as one-element output holders, so both must have at least one
		// slot.
		if (count == null || count.length == 0) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The count value is not valid for the smart card present in the SCR/W."); }
		if (data == null || data.length == 0) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter"); }
		if (action != SmartCardRWConst.SC_READ_DATA) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The action is not valid for the type of smart card present in the SCR/W."); }
		try {
			// Java charset lookup ignores case, so "CP437" here and "Cp437" below name the same
			// encoding.
			inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(data[0].getBytes("CP437"))));
			byte[] response = getResponseQueue().take();
			// A valid reply starts with the same two header bytes as status replies and must end
			// with 0xff; anything else is rejected before the length is used.
			if (response[0] != 0x02 || response[1] != (byte) 0x80 || response[response.length - 1] != (byte) 0xff) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The response of SCR/W is invalid"); }
			if (response[3] != 0x00) { throw new JposException(JposConst.JPOS_E_ILLEGAL, getResponseString(response[3] & 0xff)); }
			// The returned count is the length byte minus one, e.g. response[2] = 5 gives count[0]
			// = 4, and that count sizes the bytes copied out of the reply.
			count[0] = (response[2] & 0xff) - 1;
			byte[] readBytes = BXLHelper.Copy(response, response.length, 0, count[0]);
			// The copied bytes are decoded back to text and replace the caller's request string in
			// data[0].
			data[0] = new String(readBytes, "Cp437");
		} catch (InterruptedException | UnsupportedEncodingException e) {
			LogService.LogE(2, TAG, e.toString());
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	/**
	 * The statistics methods and writeData always throw JPOS_E_ILLEGAL without contacting the
	 * device.
	 */
	@Override
	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}
	
	@Override
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void updateStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}
	
	@Override
	public void writeData(int action, int count, String data) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * Sends a power-up command when flag is true and a power-down command otherwise; beginRemoval
	 * and endInsertion rely on it.
	 */
	public void setPowerControl(boolean flag) throws JposException {
		try {
			byte[] command;
			if (flag)
				command = getPrinter().getSCPowerUpData();
			else
				command = getPrinter().getSCPowerDownData();
			
			inputQueue.put(new PrintJob(-1, command));
			// Waits up to 3000 ms; a missing reply or one of four bytes or fewer is rejected
			// before the status byte at index 3 is read.
			byte[] response = getResponseQueue().poll(3000, TimeUnit.MILLISECONDS);
			if (response == null || response.length <= 3) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "The response of SCR/W is invalid"); }
			// The status is masked with 0xff so getResponseString receives it as a value from 0 to
			// 255, not a negative byte.
			if (response[3] != 0x00) { throw new JposException(JposConst.JPOS_E_ILLEGAL, getResponseString(response[3] & 0xff)); }
		} catch (InterruptedException e) {
			// An interrupt is printed and reported as a failure.
			e.printStackTrace();
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}
}
