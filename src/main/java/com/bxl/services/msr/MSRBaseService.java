package com.bxl.services.msr;

import com.bxl.services.CommonService;

/**
 * Base of the MSR services. CommonService.open gives it MSRProperties, and the printer's
 * ReaderRunnable parses card data into them.
 */
public abstract class MSRBaseService extends CommonService {
	/**
	 * Set while the service waits for the reply to a setting command; the reader then hands every
	 * packet to the MSR response queue as it is instead of parsing it as card data.
	 */
	protected boolean flagOption = false;

	public boolean getFlagOption() {
		return flagOption;
	}
}
