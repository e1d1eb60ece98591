/*
 * Base for mobile printer models. The constructor marks the receipt as able to mark-feed to the
 * take-up position and to use page mode, and the class gets its command bytes from MobileCommand.
 * Barcode, line and box requests are built in the shared PosBarcode or EscPosEmul buffer, popped
 * out, then passed through insertPageModePositionData. Cut, eject, presenter, smart card and
 * drawer requests return null. addMSR attaches and describes card reader properties, and the MSR
 * getters hand back the fixed command arrays.
 */
package com.bxl.printer;

import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.emul.barcode.PosBarcode;
import com.bixolon.commonlib.log.LogService;
import com.bxl.services.msr.MSRProperties;
import com.bxl.services.posprinter.POSPrinterProperties;
import com.bxl.services.smartcardrw.SmartCardRWProperties;

import jpos.POSPrinterConst;

public abstract class MobilePrinter extends Printer implements MobileCommand {
  private static final String TAG = MobilePrinter.class.getSimpleName();

  /**
   * Stays null until addMSR is called; smartCardRWProperties is not assigned anywhere in this
   * class.
   */
  protected MSRProperties msrProperties = null;
  protected SmartCardRWProperties smartCardRWProperties;

  /**
   * @param printerName   printer model name
   * @param properties    JavaPOS properties(POSPrinterProperties)
   * @param address       device address
   * @param deviceBus     device bus
   */
  public MobilePrinter(String printerName, POSPrinterProperties properties, String address, String deviceBus) {
    super(printerName, properties, address, deviceBus);

    // define printer attribute
    properties.setCapRecMarkFeed(POSPrinterConst.PTR_MF_TO_TAKEUP);
    // These are set after super(...), so they replace any values the superclass constructor set.
    properties.setCapRecPageMode(true);
  }

  @Override
  public byte[] getBarCodeData(String barcodeData, int symbology, int height, int width, int alignment, int textPosition) throws IllegalArgumentException {
    // Logs every argument at debug level before any work; nothing here validates them.
    LogService.LogD(2, TAG, "++ getBarCodeData(Mobile)");
    LogService.LogD(2, TAG, "   -> symbology : " + symbology);
    LogService.LogD(2, TAG, "   -> height : " + height);
    LogService.LogD(2, TAG, "   -> width : " + width);
    LogService.LogD(2, TAG, "   -> alignment : " + alignment);
    LogService.LogD(2, TAG, "   -> textPosition : " + textPosition);
    LogService.LogD(2, TAG, "   -> data : " + barcodeData);

    boolean result = false;

    // The barcode buffer is a shared singleton: clearing it first makes the later PopAll hold only
    // the alignment and barcode bytes queued by this call.
    PosBarcode.getInstance().BufferClear();

    // set barcode alignment based on alignment value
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

      // An unlisted alignment queues no alignment bytes at all, so the output carries no alignment
      // setting.
      default:
    }

    int param_label_position = 0;

    // Example: PTR_BC_TEXT_BELOW gives 2; an unlisted value leaves 0, the same as
    // PTR_BC_TEXT_NONE.
    switch (textPosition) {
      case POSPrinterConst.PTR_BC_TEXT_ABOVE:
        param_label_position = 1;
      break;
      case POSPrinterConst.PTR_BC_TEXT_BELOW:
        param_label_position = 2;
      break;
      case POSPrinterConst.PTR_BC_TEXT_NONE:
        param_label_position = 0;
      break;
      default:
      break;
    }

    // barcode 값에 대한 데이타 변환
    switch (symbology) {
      // The one-dimensional symbologies share Add1DBarcode and differ only in the type byte passed
      // first; width, height and label position are passed through and the last argument is always
      // 0.
      case POSPrinterConst.PTR_BCS_UPCA:
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x41, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_UPCE:
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x42, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_EAN8: // = JAN 8
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x43, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_EAN13: // = JAN 13
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x44, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_TF: // (Discrete 2 of 5 Barcodes)
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x45, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_ITF: // (Interleaved 2 of 5 Barcodes (Without Check Digit))
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x46, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Codabar:
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x47, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Code39:
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x48, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Code93:
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x49, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_Code128:
        result =
            PosBarcode.getInstance().Add1DBarcode((byte) 0x4B, barcodeData, width, height, param_label_position, 0);
      break;

      case POSPrinterConst.PTR_BCS_EAN128:
        // The GS1 and two-dimensional cases use their own calls and ignore the label position;
        // EAN128 takes only height, DataMatrix only width, and MaxiCode neither width nor height.
        result = PosBarcode.getInstance().AddGS1EAN128CCABMobile(barcodeData, height);
      break;

      case POSPrinterConst.PTR_BCS_DATAMATRIX: // Data Matrix
        result = PosBarcode.getInstance().AddDataMatrixMobile(barcodeData, width);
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
        // Returns before PopAll, so any alignment bytes stay in the buffer until the next
        // BufferClear.
        return null;
    }

    if (result) {
      byte[] barcodeBinData = PosBarcode.getInstance().PopAll();

      // A reported success that yields no bytes is still treated as a failure.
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
  public byte[] getPrintLine(int xPos, int yPos, int xSize, int ySize, int lineType) {
    LogService.LogD(2, TAG, "++ getPrintLine" + " : " + isPageMode());

    // Outside page mode nothing is queued and null is returned, so lines are produced only in page
    // mode.
    if (isPageMode()) {
      EscPosEmul.getInstance().BufferClear();

      // A positive return from the add call means bytes were queued; otherwise null falls through.
      if ((0L < EscPosEmul.getInstance().AddFSD_Line(xPos, yPos, xSize, ySize, lineType))) {
        return insertPageModePositionData(EscPosEmul.getInstance().PopAll());
      }
    }

    return null;
  }

  @Override
  public byte[] getPrintBox(int xPos, int yPos, int xSize, int ySize, int LineType) {
    LogService.LogD(2, TAG, "++ getPrintBox" + " : " + isPageMode());

    // Same page mode gate and success test as getPrintLine.
    if (isPageMode()) {
      EscPosEmul.getInstance().BufferClear();

      if ((0L < EscPosEmul.getInstance().AddFSD_Box(xPos, yPos, xSize, ySize, LineType))) {
        return insertPageModePositionData(EscPosEmul.getInstance().PopAll());
      }
    }

    return null;
  }

  /**
   * Returns null for every cut type; callers must treat null as no command to send, as with each
   * of the null-returning overrides below.
   */
  @Override
  public byte[] getCutPaperData(int cutType) {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getEjectPaperData(int paperOption) {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCSlotsData(int paramValue) {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCIsoEmvModeData(int paramValue) {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getPresenterStatusData() {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCPowerDownData() {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCPowerUpData() {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCReadData(byte[] command) {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getSCStatusData() {
    // Mobile printer does not support this commands
    return null;
  }

  @Override
  public byte[] getOpenDrawerData() {
    // Mobile printer does not support this commands
    return null;
  }

  /**
   * Must run before any code reads msrProperties. It overwrites four description strings built
   * from the inherited deviceName and codePage fields; for example, the physical device name ends
   * with "<deviceName> Printer, <codePage>".
   */
  public void addMSR(MSRProperties msrProperties) {
    this.msrProperties = msrProperties;

    // Set MSR JPos Properties
    this.msrProperties.setDeviceControlDescription(String.format("%s UnifiedPOS compatible Control, (C) 2014 BIXOLON",
        "MSR"));
    this.msrProperties.setDeviceServiceDescription(String.format(
        "%s Printer UnifiedPOS Compatible Service Driver, (c) 2014 BIXOLON", deviceName));
    this.msrProperties.setPhysicalDeviceDescription(String.format("BIXOLON %s Printer, %s Version", deviceName,
        codePage));
    this.msrProperties.setPhysicalDeviceName(String.format("BIXOLON %s Printer, %s", deviceName, codePage));
  }

  public byte[] getMSRSettingValueData() {
    // Returns the interface constant itself, not a copy, so a caller that writes into it changes
    // the bytes every later call returns; the other getters below behave the same.
    return MSR_TRANSMIT_MSR_SETTING_VALUE;
  }

  public byte[] getEncryptionMode() {
    return MSR_GET_ENCRYPTION_MODE;
  }

  public byte[] getSentinelMode() {
    return MSR_GET_SENTINEL_MODE;
  }

  public byte[] getSentinelValue() {
    return MSR_GET_SENTINEL_VALUE;
  }
}
