/*
 * Fixes the receipt geometry of one mobile model on top of MobilePrinter and adds nothing beyond
 * the constructor.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class SPP_R300 extends MobilePrinter {

    /**
     * The width goes in first since the rest read it back: 576 / 12 = 48 chars, list "48,64,64",
     * page mode area "576,2400".
     */
    public SPP_R300(POSPrinterProperties posPrinterProperties, String logicalName, String lan) {
        // The base constructor runs first, so the width and character values written below replace
        // any it set on these properties.
        super("SPP-R300", posPrinterProperties, logicalName, lan);
        posPrinterProperties.setRecLineWidth(576);
        posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
        posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
        posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 2400);
    }
}
