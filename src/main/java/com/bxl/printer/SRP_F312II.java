/*
 * Gives one POSPrinter model its receipt geometry, and the constructor is its only member.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_F312II extends POSPrinter {

	/**
	 * The width is set before the derived values: 576 / 12 = 48 chars by default, list "48,64,64",
	 * page mode area "576,1662".
	 */
	public SRP_F312II(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
		// Runs first, so every property written after it overrides whatever the base constructor
		// stored for that property.
		super("SRP-F312II", posPrinterProperties, logicalName, Usb485Serial);
		posPrinterProperties.setRecLineWidth(576);
		posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
		posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
		posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
	}
}
