package com.bxl.services.cashdrawer;

import com.bxl.services.CommonService;

/**
 * Base of the cash drawer services. CommonService.open gives it CashDrawerProperties, and the
 * printer's ReaderRunnable updates them from the automatic status.
 */
public abstract class CashDrawerBaseService extends CommonService {
}
