/*
 * Sets up the SRP-275III on the impact dot printer base, then stores its receipt line geometry in
 * the shared properties.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_275III extends ImpactDotPrinter {
	
	public SRP_275III(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
		super("SRP-275III", posPrinterProperties, logicalName, Usb485Serial);
		posPrinterProperties.setRecLineWidth(400);
		posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
		// Integer division of the 400 width gives 400/12 = 33 and 400/9 = 44, so the list reads
		// "33,44".
		posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9);
		posPrinterProperties.setCapRecColor(3);
	}

}
