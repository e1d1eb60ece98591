/*
 * Configures one MobilePrinter model's receipt width, characters per line and page area, adding no
 * other behaviour.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SPP_R410 extends MobilePrinter {

    /**
     * The width is set before the derived values: 832 / 12 = 69 chars (remainder dropped), list
     * "69,92,92", page mode area "832,2400".
     */
    public SPP_R410(POSPrinterProperties posPrinterProperties, String logicalName, String bluetooth) {
        // Runs before the property writes, so the model values below replace any that the base
        // constructor put in place.
        super("SPP-R410", posPrinterProperties, logicalName, bluetooth);
        posPrinterProperties.setRecLineWidth(832);
        // Integer division drops the remainder of 832 / 9, leaving 92, and that value is used for
        // both later list entries.
        posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
        posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
        posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 2400);
    }
}
