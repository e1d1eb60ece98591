/*
 * Fixes the device name and sets a receipt line width of 832, from which the characters per line,
 * the character list and the page mode area are all derived.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SLP_XSeries extends POSPrinter {

	public SLP_XSeries(POSPrinterProperties properties, String codePage,
			String physicalDeviceName) {
		super("SLP X-Series", properties, codePage, physicalDeviceName);
		
		properties.setRecLineWidth(832);
		// Integer division: 832 / 12 = 69 and 832 / 9 = 92, so the list reads "69,92,92".
		properties.setRecLineChars(properties.getRecLineWidth() / 12);
		properties.setRecLineCharsList(properties.getRecLineWidth() / 12 + "," + 
				properties.getRecLineWidth() / 9 + "," + properties.getRecLineWidth() / 9);
		// Gives the page mode area string "832,1662".
		properties.setPageModeArea(properties.getRecLineWidth() + ",1662");
	}
}
