/*
 * Configures a printer model with a 384-dot receipt line, deriving character counts by integer
 * division, e.g. 384/12 = 32 and 384/9 = 42.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class STP_103III extends POSPrinter {

	public STP_103III(POSPrinterProperties properties, String inf, String addr) {
		super("STP-103III",properties, inf, addr);
		properties.setRecLineWidth(384);
		properties.setRecLineChars(properties.getRecLineWidth() / 12);
		properties.setRecLineCharsList(properties.getRecLineWidth() / 12 + "," + properties.getRecLineWidth() / 9 + "," + properties.getRecLineWidth() / 9);
		properties.setPageModeArea(properties.getRecLineWidth() + ",1662");	
	}
}
