/*
 * Adds the 1.9 firmware capability getters to the 1.8 service by casting the shared properties
 * object to SmartCardRWProperties and reading its cached flags, without sending any device
 * command.
 */
package com.bxl.services.smartcardrw;

import jpos.JposConst;
import jpos.JposException;

/**
 * Adds the 1.9 firmware capability getters. updateFirmware and compareFirmwareVersion always throw
 * JPOS_E_ILLEGAL.
 */
public class SmartCardRWService19 extends SmartCardRWService18 implements jpos.services.SmartCardRWService19 {

	@Override
	public boolean getCapCompareFirmwareVersion() throws JposException {
		// A properties object of another type would make this cast throw ClassCastException.
		return ((SmartCardRWProperties) getProperties()).isCapCompareFirmwareVersion();
	}

	@Override
	public boolean getCapUpdateFirmware() throws JposException {
		return ((SmartCardRWProperties) getProperties()).isCapUpdateFirmware();
	}

	@Override
	public void updateFirmware(String firmwareFileName) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		// result is never written, so callers receive no comparison value.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}
}
