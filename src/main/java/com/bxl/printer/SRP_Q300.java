/*
 * Configures one UnicodePOSPrinter model's receipt width, line characters and page area, with no
 * other members.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_Q300 extends UnicodePOSPrinter {
	
	/**
	 * The width must precede the derived values: 512 / 12 = 42 chars (integer division), list
	 * "42,56,56", page mode area "512,1662".
	 */
	public SRP_Q300(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
		// The superclass goes first, and the geometry written below replaces any values it set on
		// these properties.
		super("SRP-Q300", posPrinterProperties, logicalName, Usb485Serial);
		
		posPrinterProperties.setRecLineWidth(512);
		posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
		posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
		posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
	}

}
