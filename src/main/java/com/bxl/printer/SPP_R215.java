/*
 * Sets up a printer fixed to the name "SPP-R215" with a receipt line width of 384 and character
 * counts derived from it. It can also take a local smart card reader/writer properties object and
 * fill in that object's descriptions. The printer properties are set in the constructor. The
 * reader properties are set only when addLocalSmartCardRW is called, so the field stays null until
 * then.
 */
package com.bxl.printer;

import com.bxl.services.localsmartcardrw.LocalSmartCardRWProperties;
import com.bxl.services.posprinter.POSPrinterProperties;

public class SPP_R215 extends MobilePrinter {
	/**
	 * Null until addLocalSmartCardRW is called.
	 */
	LocalSmartCardRWProperties localSmartCardRWProperties;
    public SPP_R215(POSPrinterProperties properties,
			String codePage, String physicalDeviceName) {
		super("SPP-R215", properties, codePage, physicalDeviceName);
		
		properties.setRecLineWidth(384);
		// 384 / 12 = 32 characters per line. The list below becomes "32,42,42" and the page mode
		// area "384,2400".
		properties.setRecLineChars(properties.getRecLineWidth() / 12);
		properties.setRecLineCharsList(properties.getRecLineWidth() / 12 + "," + 
				properties.getRecLineWidth() / 9 + "," + properties.getRecLineWidth() / 9);
		properties.setPageModeArea(properties.getRecLineWidth() + ",2400");
	}
	
    /**
     * A later call replaces the stored properties object. Descriptions use "SPP-R215" and the code
     * page.
     */
    public void addLocalSmartCardRW(LocalSmartCardRWProperties properties) {
    	localSmartCardRWProperties = properties;

        // Initialize properties
    	localSmartCardRWProperties
                .setDeviceControlDescription(String.format(
                        "%s UnifiedPOS compatible Control, (C) 2014 ACME",
                        "LocalSmartCardRW"));
    	// Uses the inherited deviceName, which this constructor fixed to "SPP-R215".
    	localSmartCardRWProperties
                .setDeviceServiceDescription(String
                        .format("%s Printer UnifiedPOS Compatible Service Driver, (c) 2014 ACME",
                                deviceName));
    	localSmartCardRWProperties.setPhysicalDeviceDescription(String.format(
                "ACME %s Printer, %s Version", deviceName, codePage));
    	// Built from the name and code page, not from the constructor's physicalDeviceName.
    	localSmartCardRWProperties.setPhysicalDeviceName(String.format(
                "ACME %s Printer, %s", deviceName, codePage));
    }

}
