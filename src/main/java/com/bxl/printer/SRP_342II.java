/*
 * Sets receipt width, characters per line and page mode area for one POSPrinter model, and adds no
 * other behaviour.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_342II extends POSPrinter {

    /**
     * The width is set first since the other values read it: 576 / 12 = 48 chars, list "48,64,64",
     * page mode area "576,1662".
     */
    public SRP_342II(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
        // Called before the property writes, so each value set afterward takes precedence over
        // whatever the superclass stored.
        super("SRP-342II", posPrinterProperties, logicalName, Usb485Serial);
        posPrinterProperties.setRecLineWidth(576);
        posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
        posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
        posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
    }
}
