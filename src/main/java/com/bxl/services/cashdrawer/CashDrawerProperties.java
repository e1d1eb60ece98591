package com.bxl.services.cashdrawer;

import com.bxl.services.CommonProperties;

/**
 * Cash drawer properties. The drawer state follows the drawer kick-out pin of the printer's
 * automatic status (see ReaderRunnable.setStatusUpdate).
 */
public class CashDrawerProperties extends CommonProperties {
	private boolean drawerOpened = false;

	public boolean isDrawerOpened() {
		return drawerOpened;
	}

	public void setDrawerOpened(boolean drawerOpened) {
		this.drawerOpened = drawerOpened;
	}
}
