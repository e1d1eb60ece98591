package com.bxl.services.localsmartcardrw;

import com.bxl.services.CommonProperties;

/**
 * Local smart card reader properties: the common JavaPOS properties, with the descriptions the
 * printer model fills in (SPP_R215.addLocalSmartCardRW).
 */
public class LocalSmartCardRWProperties extends CommonProperties {
}
