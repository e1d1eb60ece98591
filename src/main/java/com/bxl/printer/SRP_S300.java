/*
 * Builds the SRP-S300 on the base printer, choosing its receipt width from a global service
 * setting before deriving counts and page area.
 */
package com.bxl.printer;

import com.bxl.BXLConst;
import com.bxl.services.posprinter.POSPrinterProperties;

public class SRP_S300 extends POSPrinter {

	public SRP_S300(POSPrinterProperties posPrinterProperties, String logicalName, String Usb485Serial) {
		super("SRP-S300", posPrinterProperties, logicalName, Usb485Serial);

		// Under the PAX custom service the width is 640, giving 53 and 71 characters; any other
		// setting uses 576, giving 48 and 64.
		posPrinterProperties.setRecLineWidth((BXLConst.customService == BXLConst.CUSTOM_SERVICE.PAX ? 640 : 576));
		posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
		posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
		posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 1662);
	}

}
