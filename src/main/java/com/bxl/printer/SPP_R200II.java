package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

/**
 * Mobile Printer class
 * 
 */
public class SPP_R200II extends MobilePrinter {
	/** 
	 * Constructor
	 *  
	 * @param deviceName Device name
	 * @param properties POSPrinter properties
	 * @param codePage Code Page
     * @param physicalDeviceName Physical device name
	 */
	public SPP_R200II(String deviceName, POSPrinterProperties properties, String codePage, String physicalDeviceName) {
		super(deviceName, properties, codePage, physicalDeviceName);

		// Initialize properties
		properties.setRecLineWidth(384);
		// These values are read back from the line width, so they must stay after setRecLineWidth.
		// 384 / 12 = 32 and 384 / 9 = 42, giving "32,42,42".
		properties.setRecLineChars(properties.getRecLineWidth() / 12);
		properties.setRecLineCharsList(properties.getRecLineWidth() / 12 + "," + 
				properties.getRecLineWidth() / 9 + "," + properties.getRecLineWidth() / 9);
		properties.setPageModeArea(properties.getRecLineWidth() + ",2400");
	}
}
