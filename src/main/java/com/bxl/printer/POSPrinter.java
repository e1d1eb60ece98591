package com.bxl.printer;

import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.emul.barcode.PosBarcode;
import com.bixolon.commonlib.log.LogService;
import com.bxl.services.posprinter.POSPrinterProperties;

import jpos.POSPrinterConst;

/**
 * Desktop (receipt) models turn on page mode, open the cash drawer and cut paper. Presenter and
 * smart card requests return null, meaning not supported; models with a presenter override them.
 */
public abstract class POSPrinter extends Printer implements POSCommand {
  private static final String TAG = POSPrinter.class.getSimpleName();

  /**
   * @param printerName   printer model name
   * @param properties    JavaPOS properties(POSPrinterProperties)
   * @param address       device address
   * @param deviceBus     device bus
   */
  public POSPrinter(String printerName, POSPrinterProperties properties, String address, String deviceBus) {
    super(printerName, properties, address, deviceBus);

    // define printer attribute
    properties.setCapRecPageMode(true);
  }

  @Override
  public byte[] getOpenDrawerData() {
    LogService.LogD(2, TAG, "++ getOpenDrawerData");
    EscPosEmul.getInstance().BufferClear();

    // Pulse on drawer connector pin 2: 50 ms on, 500 ms off (units of 2 ms).
    if (0L < EscPosEmul.getInstance().AddESCp_GeneratePulse((byte) 0x00, (byte) 25, (byte) 250)) {
      return EscPosEmul.getInstance().PopAll();
    }

    return null;
  }

  /**
   * The paper is fed to the cutter and cut; 100 percent selects the same mode as the "ESC|100fP"
   * escape sequence (see EscapeSequenceBuilder), any other percentage the other one.
   */
  @Override
  public byte[] getCutPaperData(int percentage) {
    LogService.LogD(2, TAG, "++ getCutPaperData : " + percentage);
    EscPosEmul.getInstance().BufferClear();

    byte mode = (percentage == 100) ? (byte) 0x41 : (byte) 0x42;
    if (0L < EscPosEmul.getInstance().AddBSV_FeedCutting(mode, (byte) 0x00)) {
      return EscPosEmul.getInstance().PopAll();
    }

    return null;
  }

  @Override
  public byte[] getEjectPaperData(int paperOption) {
    // Only models with a presenter support this command
    return null;
  }

  @Override
  public byte[] getPresenterStatusData() {
    // Only models with a presenter support this command
    return null;
  }

  @Override
  public byte[] getBarCodeData(String barcodeData, int symbology, int height, int width, int alignment, int textPosition) throws IllegalArgumentException {
    LogService.LogD(2, TAG, "++ getBarCodeData(POS)");
    LogService.LogD(2, TAG, "   -> symbology : " + symbology);
    LogService.LogD(2, TAG, "   -> data : " + barcodeData);

    boolean result = false;

    PosBarcode.getInstance().BufferClear();

    switch (alignment) {
      case POSPrinterConst.PTR_BC_CENTER:
        PosBarcode.getInstance().AddBarAlignment((byte) 1);
      break;

      case POSPrinterConst.PTR_BC_RIGHT:
        PosBarcode.getInstance().AddBarAlignment((byte) 2);
      break;

      case POSPrinterConst.PTR_BC_LEFT:
        PosBarcode.getInstance().AddBarAlignment((byte) 0);
      break;

      default:
    }

    int param_label_position = 0;

    switch (textPosition) {
      case POSPrinterConst.PTR_BC_TEXT_ABOVE:
        param_label_position = 1;
      break;
      case POSPrinterConst.PTR_BC_TEXT_BELOW:
        param_label_position = 2;
      break;
      default:
      break;
    }

    // GS k system B codes of the desktop models
    switch (symbology) {
      case POSPrinterConst.PTR_BCS_UPCA:
        result = PosBarcode.getInstance().Add1DBarcode((byte) 65, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_UPCE:
        result = PosBarcode.getInstance().Add1DBarcode((byte) 66, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_EAN13: // = JAN 13
        result = PosBarcode.getInstance().Add1DBarcode((byte) 67, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_EAN8: // = JAN 8
        result = PosBarcode.getInstance().Add1DBarcode((byte) 68, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Code39:
        result = PosBarcode.getInstance().Add1DBarcode((byte) 69, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_ITF:
        result = PosBarcode.getInstance().Add1DBarcode((byte) 70, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Codabar:
        result = PosBarcode.getInstance().Add1DBarcode((byte) 71, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Code93:
        result = PosBarcode.getInstance().Add1DBarcode((byte) 72, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Code128:
        // Code 128 data starts with its code set ("{A", "{B" or "{C"); code set B when it has none.
        String code128 = (barcodeData != null && barcodeData.startsWith("{")) ? barcodeData : "{B" + barcodeData;
        result = PosBarcode.getInstance().Add1DBarcode((byte) 73, code128, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_PDF417: // PDF417
        result = PosBarcode.getInstance().AddPDF417(barcodeData, 0, 0, width, height, (byte) 0x30);
      break;

      case POSPrinterConst.PTR_BCS_QRCODE: // QR code
        result = PosBarcode.getInstance().AddQRCode(barcodeData, (byte) 0x32, width, (byte) 0x30);
      break;

      case POSPrinterConst.PTR_BCS_MAXICODE: // MaxiCode
        result = PosBarcode.getInstance().AddMaxiCode(barcodeData, (byte) 0x34);
      break;

      default:
        LogService.LogE(2, TAG, "Not supported barcode : " + symbology);
        return null;
    }

    if (result) {
      byte[] barcodeBinData = PosBarcode.getInstance().PopAll();

      if ((null == barcodeBinData) || (0 >= barcodeBinData.length)) {
        LogService.LogE(2, TAG, "Fail create barcode data!");
        return null;
      }

      return insertPageModePositionData(barcodeBinData);
    } else {
      LogService.LogE(2, TAG, "Fail create barcode data!");
    }

    return null;
  }

  @Override
  public byte[] getSCStatusData() {
    // POS printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCSlotsData(int paramValue) {
    // POS printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCIsoEmvModeData(int paramValue) {
    // POS printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCPowerUpData() {
    // POS printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCPowerDownData() {
    // POS printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCReadData(byte[] command) {
    // POS printer does not support this commands
    return null;
  }
}
