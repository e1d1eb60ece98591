/*
 * Gives one MobilePrinter model its receipt geometry, and the constructor is its only member.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SPP_R418 extends MobilePrinter {

	/**
	 * The width is set before the derived values: 832 / 12 = 69 chars, list "69,92,92", page mode
	 * area "832,2400".
	 */
	public SPP_R418(POSPrinterProperties posPrinterProperties, String logicalName, String lan) {
		// The superclass is initialised first, and the settings written after it override any of
		// its values for these properties.
		super("SPP-R418", posPrinterProperties, logicalName, lan);
		posPrinterProperties.setRecLineWidth(832);
		// The second and third entries both use width / 9.
		posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
		posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
		posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 2400);
	}
}
