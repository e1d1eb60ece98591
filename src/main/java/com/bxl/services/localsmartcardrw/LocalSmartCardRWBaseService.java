package com.bxl.services.localsmartcardrw;

import com.bxl.services.CommonService;

/**
 * Base of the local smart card reader services. CommonService.open gives it
 * LocalSmartCardRWProperties; the printer's ReaderRunnable forwards the reader's replies to it.
 */
public abstract class LocalSmartCardRWBaseService extends CommonService {
}
