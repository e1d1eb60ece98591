/*
 * Sets up the BK3-2 model with a 432-dot receipt line and a 432 by 1662 page mode area; it builds
 * no mark feed data.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;

public class BK3_2 extends POSPrinter {
  public BK3_2(POSPrinterProperties properties, String address, String deviceBus) {
    super("BK3-2", properties, address, deviceBus);

    // init model
    properties.setRecLineWidth(432);
    properties.setRecLineChars(properties.getRecLineWidth() / 12);
    // 432/12 = 36 and 432/9 = 48, giving "36,48,48".
    properties.setRecLineCharsList((properties.getRecLineWidth() / 12) + "," + (properties.getRecLineWidth() / 9) + "," + (properties.getRecLineWidth() / 9));
    // page mode area: line width x 1662 dots
    properties.setPageModeArea(properties.getRecLineWidth() + ",1662");
  }


  @Override
  public byte[] getMarkFeedData(int type) {
    return null;
  }
}
