/*
 * Sets up a printer under the caller's device name. After the superclass constructor runs, it sets
 * a receipt line width of 384 and derives the characters per line, the character list and the page
 * mode area from that width.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SPP_R200III extends MobilePrinter {
    public SPP_R200III(String deviceName, POSPrinterProperties properties,
                       String codePage, String physicalDeviceName) {
        super(deviceName, properties, codePage, physicalDeviceName);
        properties.setRecLineWidth(384);
        // Must follow setRecLineWidth. 384 / 12 = 32 and 384 / 9 = 42, so the list is "32,42,42".
        properties.setRecLineChars(properties.getRecLineWidth() / 12);
        properties.setRecLineCharsList(properties.getRecLineWidth() / 12 + "," +
                properties.getRecLineWidth() / 9 + "," + properties.getRecLineWidth() / 9);
        // Yields the page mode area string "384,2400".
        properties.setPageModeArea(properties.getRecLineWidth() + ",2400");
    }
}
