/*
 * Holds the smart card reader's properties for SmartCardRWBaseService. The capabilities, and some
 * current values, are final fields whose getters only ever return their starting values. A few
 * values have setters: the data-event switch, the ISO/EMV mode, the present sensor and the
 * selected slot. Three flags track the card and the insertion and removal modes, and checkHealth
 * reads the card flag to build its text.
 */
package com.bxl.services.smartcardrw;

import com.bxl.services.CommonProperties;

import jpos.JposConst;
import jpos.SmartCardRWConst;

/**
 * Smart card reader properties. The reader has the card slot and two SAM slots (bits 0x80000000,
 * 0x40000000 and 0x20000000, see the printer models' getSCSlotsData), ISO and EMV modes, and T=0
 * and T=1 cards in APDU mode; the card slot is the selected one at first.
 */
public class SmartCardRWProperties extends CommonProperties {
	/**
	 * 0x80000000 is the sign bit, so SLOT_CARD is negative as an int (Integer.MIN_VALUE). Test
	 * slots with == or a bit mask, never with < or >.
	 */
	private static final int SLOT_CARD = 0x80000000;
	private static final int SLOT_SAM1 = 0x40000000;
	private static final int SLOT_SAM2 = 0x20000000;

	private final boolean capCardErrorDetection = false;
	private final int capInterfaceMode = SmartCardRWConst.SC_CMODE_APDU;
	private final int capIsoEmvMode = SmartCardRWConst.SC_CMODE_ISO | SmartCardRWConst.SC_CMODE_EMV;
	private final int capPowerReporting = JposConst.JPOS_PR_NONE;
	/**
	 * Only the card slot reports presence; neither SAM slot is in this mask.
	 */
	private final int capSCPresentSensor = SLOT_CARD;
	/**
	 * The OR of the three masks is 0xE0000000. A slot is supported when (capSCSlots & slot) != 0,
	 * for example 0xE0000000 & 0x40000000 = 0x40000000 for SAM1.
	 */
	private final int capSCSlots = SLOT_CARD | SLOT_SAM1 | SLOT_SAM2;
	private final boolean capStatisticsReporting = false;
	private final int capTransmissionProtocol = SmartCardRWConst.SC_CTRANS_PROTOCOL_T0
			| SmartCardRWConst.SC_CTRANS_PROTOCOL_T1;
	private final boolean capUpdateStatistics = false;
	private final boolean capCompareFirmwareVersion = false;
	private final boolean capUpdateFirmware = false;

	/**
	 * dataCount, outputID, powerNotify, transactionInProgress and transmissionProtocol are final
	 * and have no setters, so they keep these starting values.
	 */
	private final int dataCount = 0;
	private boolean dataEventEnabled = false;
	private final int interfaceMode = SmartCardRWConst.SC_MODE_APDU;
	/**
	 * Starts in ISO mode. setIsoEmvMode stores any int as given, with no comparison against
	 * capIsoEmvMode.
	 */
	private int isoEmvMode = SmartCardRWConst.SC_MODE_ISO;
	private final int outputID = 0;
	private final int powerNotify = JposConst.JPOS_PN_DISABLED;
	/**
	 * Starts at the card slot, the only sensor capSCPresentSensor offers. setSCPresentSensor
	 * stores its value unchanged.
	 */
	private int scPresentSensor = SLOT_CARD;
	/**
	 * The card slot is selected at first. setSCSlot stores any mask unchanged, including one
	 * outside capSCSlots.
	 */
	private int scSlot = SLOT_CARD;
	private final boolean transactionInProgress = false;
	private final int transmissionProtocol = SmartCardRWConst.SC_TRANS_PROTOCOL_T0;

	/** A card was seen in the slot. */
	private boolean insertCard = false;
	/** Between beginInsertion and endInsertion. */
	private boolean insertionMode = false;
	/** Between beginRemoval and endRemoval. */
	private boolean removalMode = false;

	public boolean isCapCardErrorDetection() {
		return capCardErrorDetection;
	}

	public int getCapInterfaceMode() {
		return capInterfaceMode;
	}

	public int getCapIsoEmvMode() {
		return capIsoEmvMode;
	}

	public int getCapPowerReporting() {
		return capPowerReporting;
	}

	public int getCapSCPresentSensor() {
		return capSCPresentSensor;
	}

	public int getCapSCSlots() {
		return capSCSlots;
	}

	public boolean isCapStatisticsReporting() {
		return capStatisticsReporting;
	}

	public int getCapTransmissionProtocol() {
		return capTransmissionProtocol;
	}

	public boolean isCapUpdateStatistics() {
		return capUpdateStatistics;
	}

	public boolean isCapCompareFirmwareVersion() {
		return capCompareFirmwareVersion;
	}

	public boolean isCapUpdateFirmware() {
		return capUpdateFirmware;
	}

	public int getDataCount() {
		return dataCount;
	}

	public boolean isDataEventEnabled() {
		return dataEventEnabled;
	}

	public void setDataEventEnabled(boolean dataEventEnabled) {
		this.dataEventEnabled = dataEventEnabled;
	}

	public int getInterfaceMode() {
		return interfaceMode;
	}

	public int getIsoEmvMode() {
		return isoEmvMode;
	}

	public void setIsoEmvMode(int isoEmvMode) {
		this.isoEmvMode = isoEmvMode;
	}

	public int getOutputID() {
		return outputID;
	}

	public int getPowerNotify() {
		return powerNotify;
	}

	public int getSCPresentSensor() {
		return scPresentSensor;
	}

	public void setSCPresentSensor(int scPresentSensor) {
		this.scPresentSensor = scPresentSensor;
	}

	public int getSCSlot() {
		return scSlot;
	}

	public void setSCSlot(int scSlot) {
		this.scSlot = scSlot;
	}

	public boolean isTransactionInProgress() {
		return transactionInProgress;
	}

	public int getTransmissionProtocol() {
		return transmissionProtocol;
	}

	/**
	 * checkHealth appends its "card is present" line only while this returns true.
	 */
	public boolean getInsertCard() {
		return insertCard;
	}

	public void setInsertCard(boolean insertCard) {
		this.insertCard = insertCard;
	}

	public boolean getInsertionMode() {
		return insertionMode;
	}

	public void setInsertionMode(boolean insertionMode) {
		this.insertionMode = insertionMode;
	}

	public boolean getRemovalMode() {
		return removalMode;
	}

	public void setRemovalMode(boolean removalMode) {
		this.removalMode = removalMode;
	}
}
