/*
 * Builds the SRP-340II on the base printer and records its receipt width, derived character counts
 * and page mode area in the given properties.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_340II extends POSPrinter {

    public SRP_340II(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
        super("SRP-340II", posPrinterProperties, logicalName, Usb485Serial);
        posPrinterProperties.setRecLineWidth(512);
        posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
        posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
        // The page mode area is stored as "width,height" text, here "512,1662", built from the
        // width set above.
        posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
    }
}
