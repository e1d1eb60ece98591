/*
 * Passes the caller's device name to the superclass constructor, which runs first, then sets a
 * receipt line width of 384. The characters per line, the character list and the page mode area
 * are then derived from that width.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SPP_100II extends MobilePrinter {

	public SPP_100II(String deviceName, POSPrinterProperties properties,
			String codePage, String physicalDeviceName) {
		super(deviceName, properties, codePage, physicalDeviceName);
		
		properties.setRecLineWidth(384);
		// Integer division of 384 gives 32 characters and the list "32,42,42". The page mode area
		// is "384,2400".
		properties.setRecLineChars(properties.getRecLineWidth() / 12);
		properties.setRecLineCharsList(properties.getRecLineWidth() / 12 + "," + 
				properties.getRecLineWidth() / 9 + "," + properties.getRecLineWidth() / 9);
		properties.setPageModeArea(properties.getRecLineWidth() + ",2400");
	}

}
