/*
 * Builds the SRP-F313II on the base printer and stores its receipt width, character counts and
 * page mode area in the given properties.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_F313II extends POSPrinter {

	public SRP_F313II(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
		super("SRP-F313II", posPrinterProperties, logicalName, Usb485Serial);
		posPrinterProperties.setRecLineWidth(604);
		posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
		// Integer division truncates: 604/12 = 50.33 becomes 50 and 604/9 = 67.1 becomes 67,
		// giving "50,67,67".
		posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
		posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
	}
}
