/*
 * Builds the SRP-Q200 on the base printer and stores its narrower receipt width, character counts
 * and page mode area in the properties.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class
SRP_Q200 extends POSPrinter {

	public SRP_Q200(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
		super("SRP-Q200", posPrinterProperties, logicalName, Usb485Serial);

		posPrinterProperties.setRecLineWidth(432);
		posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
		// A width of 432 divides evenly, giving 432/12 = 36 and 432/9 = 48, so the list reads
		// "36,48,48".
		posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
		posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
	}

}
