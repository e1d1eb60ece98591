/*
 * Gives one UnicodePOSPrinter model its receipt geometry, and the constructor is its only member.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_383 extends UnicodePOSPrinter {

    /**
     * This model divides by 18 and 12 instead of 12 and 9: 864 / 18 = 48 chars by default, list
     * "48,72", page mode area "864,1662".
     */
    public SRP_383(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
        // The base constructor goes first, so the width and character values below replace any it
        // wrote to these properties.
        super("SRP-383", posPrinterProperties, logicalName, Usb485Serial);
        posPrinterProperties.setRecLineWidth(864);
        posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 18);
        // Unlike the other models, the list has only two entries, width / 18 and width / 12.
        posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 18 + "," + posPrinterProperties.getRecLineWidth() / 12);
        posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
    }
}
