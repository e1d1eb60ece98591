package com.bxl.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.emul.image.PosImage;
import com.bixolon.commonlib.log.LogService;
import com.bxl.BXLConst;
import com.bxl.printer.builder.EscapeSequenceBuilder;
import com.caverock.androidsvg.SVG;
import com.bxl.services.posprinter.POSPrinterProperties;

import java.io.FileInputStream;
import java.io.InputStream;

import jpos.POSPrinterConst;

/**
 * Abstract Printer
 * 
 */
public abstract class Printer {
	private static final String TAG = "Printer";

	/**
	 * Name of the device
	 */
	protected final String deviceName;
	/**
	 * Printer Properties
	 */
	protected final POSPrinterProperties properties;
	/**
	 * Code Page
	 */
	protected final String codePage;
	/**
	 * Page Mode Flag
	 */
	private boolean isPageMode = false;
	/**
	 * Check if library is loaded
	 */
	public static boolean isLoadLibrary = false;

	/**
	 * Constructor
	 * 
	 * @param deviceName
	 *            Device name
	 * @param properties
	 *            POSPrinter properties
	 * @param codePage
	 *            Code page
	 * @param physicalDeviceName
	 *            Physical device name
	 */
	public Printer(String deviceName, POSPrinterProperties properties,
			String codePage, String physicalDeviceName) {
		// deviceName and codePage must be non-null: equals and contains are called on them below.
		// The descriptions are written into the caller's properties object, which subclass
		// constructors then extend.
		this.deviceName = deviceName;
		this.properties = properties;
		this.codePage = codePage;

		// Initialize properties
		properties.setDeviceControlDescription(String.format(
				"%s UnifiedPOS compatible Control, (C) 2014 ACME",
				"POSPrinter"));
		properties
				.setDeviceServiceDescription(String
						.format("%s Printer UnifiedPOS Compatible Service Driver, (c) 2014 ACME",
								deviceName));
		properties.setPhysicalDeviceDescription(String.format(
				"ACME %s Printer, %s Version", deviceName, codePage));
		// Both branches store a name that equals physicalDeviceName.
		if (deviceName.equals(physicalDeviceName))
			properties.setPhysicalDeviceName(deviceName);
		else
			properties.setPhysicalDeviceName(physicalDeviceName);

		properties.setRecLineHeight(24);

		// Matching is by substring and the first hit wins, so order matters. The broad "GB" and
		// "JIS" tests come after every specific name. A code page that matches none of these
		// leaves the character set unchanged.
		if (codePage.contains("PC437")) {
			properties.setCharacterSet(437);
		} else if (codePage.contains("PC737")) {
			properties.setCharacterSet(737);
		} else if (codePage.contains("PC775")) {
			properties.setCharacterSet(775);
		} else if (codePage.contains("PC850")) {
			properties.setCharacterSet(850);
		} else if (codePage.contains("PC852")) {
			properties.setCharacterSet(852);
		} else if (codePage.contains("PC855")) {
			properties.setCharacterSet(855);
		} else if (codePage.contains("PC857")) {
			properties.setCharacterSet(857);
		} else if (codePage.contains("PC858")) {
			properties.setCharacterSet(858);
		} else if (codePage.contains("PC860")) {
			properties.setCharacterSet(860);
		} else if (codePage.contains("PC862")) {
			properties.setCharacterSet(862);
		} else if (codePage.contains("PC863")) {
			properties.setCharacterSet(863);
		} else if (codePage.contains("PC864")) {
			properties.setCharacterSet(864);
		} else if (codePage.contains("PC865")) {
			properties.setCharacterSet(865);
		} else if (codePage.contains("PC866")) {
			properties.setCharacterSet(866);
		} else if (codePage.contains("PC928")) {
			properties.setCharacterSet(928);
		} else if (codePage.contains("WPC1250")) {
			properties.setCharacterSet(1250);
		} else if (codePage.contains("WPC1251")) {
			properties.setCharacterSet(1251);
		} else if (codePage.contains("WPC1252")) {
			properties.setCharacterSet(1252);
		} else if (codePage.contains("WPC1253")) {
			properties.setCharacterSet(1253);
		} else if (codePage.contains("WPC1254")) {
			properties.setCharacterSet(1254);
		} else if (codePage.contains("WPC1255")) {
			properties.setCharacterSet(1255);
		} else if (codePage.contains("WPC1256")) {
			properties.setCharacterSet(1256);
		} else if (codePage.contains("WPC1257")) {
			properties.setCharacterSet(1257);
		} else if (codePage.contains("WPC1258")) {
			properties.setCharacterSet(1258);
		} else if (codePage.contains("FARSI")) {
			properties.setCharacterSet(7065);
		} else if (codePage.contains("KATAKANA")) {
			properties.setCharacterSet(7565);
		} else if (codePage.contains("KHMER")) {
			properties.setCharacterSet(7572);
		} else if (codePage.contains("THAI11")) {
			properties.setCharacterSet(8411);
		} else if (codePage.contains("THAI14")) {
			properties.setCharacterSet(8414);
		} else if (codePage.contains("THAI16")) {
			properties.setCharacterSet(8416);
		} else if (codePage.contains("THAI18")) {
			properties.setCharacterSet(8418);
		} else if (codePage.contains("THAI42")) {
			properties.setCharacterSet(8442);
		} else if (codePage.contains("KS5601")) {
			properties.setCharacterSet(5601);
		} else if (codePage.contains("BIG5")) {
			properties.setCharacterSet(6605);
		} else if (codePage.contains("GB2312") || codePage.contains("GB")) {
			properties.setCharacterSet(2312);
		} else if (codePage.contains("SHIFT-JIS") || codePage.contains("JIS")) {
			properties.setCharacterSet(8374);
		} else if (codePage.contains("TCVN-3(1)")) {
			properties.setCharacterSet(3031);
		} else if (codePage.contains("TCVN-3(2)")) {
			properties.setCharacterSet(3032);
		}
	}

	/**
	 * @return Page mode status
	 */
	public boolean isPageMode() {
		return isPageMode;
	}

	/**
	 * Create self test data
	 * 
	 * @return Data
	 */
	public byte[] getSelfTestData() {
		LogService.LogD(2, TAG, "++ getSelfTestData");
		EscPosEmul emul = EscPosEmul.getInstance();
		// The buffer is cleared so the returned bytes hold only the self test command. Null is
		// returned if nothing was added.
		emul.BufferClear();
		if (0 < emul.AddGSBRKA_SelfTest()) {
			return emul.PopAll();
		}

		return null;
	}

	/**
	 * Create character set data
	 * 
	 * @param codePage
	 *            Code Page
	 * @return Data
	 */
	public byte[] getCharacterSetData(int codePage) {
		LogService.LogD(2, TAG, "++ getCharacterSetData");
		EscPosEmul emul = EscPosEmul.getInstance();
		emul.BufferClear();
		// The codePage argument is passed as given, independent of the constructor's code page.
		// Null is returned if nothing was added.
		if (0 < emul.AddESCt_Codepage(codePage)) {
			return emul.PopAll();
		}
		return null;
	}

	/**
	 * Create Bit data
	 * 
	 * @param imagePath
	 *            Image path
	 * @param alignment
	 *            Alignment
	 * @param width
	 *            Binary width
	 * @param widthToPrint
	 *            Width to print
	 * @param compress
	 *            Compress option
	 * @param density
	 *            Density
	 * @return Data
	 */
	public byte[] getBitmapData(String imagePath, int alignment, int width,
			int widthToPrint, int compress, int density)
			throws IllegalArgumentException {
		LogService.LogD(2, TAG, "++ getBitmapData(PATH)");

		// Compression is applied only outside page mode. In page mode the uncompressed GSv0 form
		// is always produced.
		boolean compressionEnable;
		if (compress != 0
				&& isPageMode == false)
			compressionEnable = true;
		else
			compressionEnable = false;

		// Map the alignment value to the image mode
		int posImageMode;
		// The switch uses width, not alignment: -3 selects image mode 2, -2 selects mode 1, and
		// any other width, including a positive one, selects mode 0.
		switch (width) {
		case -3:
			posImageMode = 2;
			break;

		case -2:
			posImageMode = 1;
			break;

		default:
			posImageMode = 0;
			break;
		}

		PosImage image = PosImage.getInstance();
		image.BufferClear();
		// A failed load or an empty result buffer returns null.
		if (image.Load(imagePath)) {
			// Bitmap creation with algorithm
			if (compressionEnable == true) {
				// Compression mode
				image.MakeRLE(alignment, posImageMode, widthToPrint,
						0,
						127, density, -1);
			} else {
				// Uncompression mode
				image.MakeGSv0(alignment, posImageMode, widthToPrint,
						0,
						127, density, -1);
			}

			// Prepend page mode position commands if needed
			if (image.BufferSize() > 0) {
				// The image bytes are popped first, then wrapped with any pending page mode
				// positions.
				byte[] data = image.PopAll();
				return insertPageModePositionData(data);
			}
		}

		return null;
	}

	/**
	 * Create Bit data
	 * 
	 * @param bitmap
	 *            Bitmap
	 * @param alignment
	 *            Alignment
	 * @param width
	 *            Binary width
	 * @param widthToPrint
	 *            Width to print
	 * @param compress
	 *            Compress option
	 * @param density
	 *            Density
	 * @return Data
	 */
	public byte[] getBitmapData(Bitmap bitmap, int alignment, int width,
			int widthToPrint, int compress, int density) {
		LogService.LogD(2, TAG, "++ getBitmapData(BITMAP)");

		boolean compressionEnable;
		if (compress != 0
				&& isPageMode == false)
			compressionEnable = true;
		else
			compressionEnable = false;

		// Map the alignment value to the image mode
		int posImageMode;
		// The same width-to-mode mapping as the path overload: -3 gives 2, -2 gives 1, otherwise
		// 0.
		switch (width) {
		case -3:
			posImageMode = 2;
			break;

		case -2:
			posImageMode = 1;
			break;

		default:
			posImageMode = 0;
			break;
		}

		PosImage result = PosImage.getInstance();
		result.BufferClear();
		// A failed load or an empty result buffer returns null.
		if (result.Load(bitmap)) {
			// Bitmap creation with algorithm
			if (compressionEnable == true) {
				// Compression mode
				result.MakeRLE(alignment, posImageMode, widthToPrint,
						0, 127,
						density, -1);
			} else {
				// Uncompression mode
				result.MakeGSv0(alignment, posImageMode, widthToPrint,
						0, 127,
						density, -1);
			}

			// Prepend page mode position commands if needed
			if (result.BufferSize() > 0) {
				byte[] data = result.PopAll();
				return insertPageModePositionData(data);
			}
		}

		return null;
	}

	/**
	 * Create SVG Bit data
	 * 
	 * @param svgPath
	 *            Image path
	 * @param alignment
	 *            Alignment
	 * @param width
	 *            Binary width
	 * @param widthToPrint
	 *            Width to print
	 * @param compress
	 *            Compress option
	 * @param density
	 *            Density
	 * @return Data
	 */
	public byte[] getSvgBitmapData(String svgPath, int alignment, int width,
			int widthToPrint, int compress, int density) {
		LogService.LogD(2, TAG, "++ getSvgBitmapData");

		boolean compressionEnable;
		if (compress != 0
				&& isPageMode == false)
			compressionEnable = true;
		else
			compressionEnable = false;

		// Map the alignment value to the image mode
		int posImageMode;
		switch (width) {
		case -3:
			posImageMode = 2;
			break;

		case -2:
			posImageMode = 1;
			break;

		default:
			posImageMode = 0;
			break;
		}

		try {
			InputStream is = new FileInputStream(svgPath);
			SVG svg = SVG.getFromInputStream(is);
			Picture picture = svg.renderToPicture();

			PictureDrawable pd = new PictureDrawable(picture);
			// The bitmap takes the picture's intrinsic size. A zero or negative size makes
			// createBitmap throw, which the catch below turns into null.
			Bitmap bitmap = Bitmap.createBitmap(pd.getIntrinsicWidth(),
					pd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawPicture(pd.getPicture());

			PosImage result = PosImage.getInstance();
			result.BufferClear();
			if (result.Load(bitmap)) {
				// Bitmap creation with algorithm
				if (compressionEnable == true) {
					// Compression mode
					result.MakeRLE(alignment, posImageMode, widthToPrint,
							0, 127,
							density, -1);
				} else {
					// Uncompression mode
					result.MakeGSv0(alignment, posImageMode, widthToPrint,
							0, 127,
							density, -1);
				}

				// Prepend page mode position commands if needed
				byte[] data = result.PopAll();
				return insertPageModePositionData(data);
			}
		} catch (Exception e) {
			// Any failure while opening, parsing or rendering the file is printed, and null is
			// returned.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Standard process to create data
	 * 
	 * @param nvMemoryIndex
	 *            NV memory index
	 * @param imagePath
	 *            Image patch
	 * @param alignment
	 *            Alignment
	 * @param widthToPrint
	 *            Width to print
	 * @return Data
	 */
	public byte[] getStoreNvImageData(int nvMemoryIndex, String imagePath,
			int alignment, int widthToPrint) throws IllegalArgumentException {
		LogService.LogD(2, TAG, "++ getStoreNvImageData");

		PosImage result = PosImage.getInstance();
		result.BufferClear();
		// The NV store data goes through the same page mode position handling as printed images. A
		// failed load or an empty buffer returns null.
		if (result.Load(imagePath)) {
			// Bitmap creation with algorithm
			result.MakeNVStore(nvMemoryIndex, alignment, 0,
					0, 127, 0,
					widthToPrint);

			// Prepend page mode position commands if needed
			if (result.BufferSize() > 0) {
				byte[] data = result.PopAll();
				return insertPageModePositionData(data);
			}
		}

		return null;
	}

	/**
	 * Create normal data
	 * 
	 * @param data
	 *            Data
	 * @return Converted data
	 */
	public byte[] getNormalData(String data) {
		LogService.LogD(2, TAG, "++ getNormalData");

		EscapeSequenceBuilder escapeSequenceBuilder = new EscapeSequenceBuilder();
		// The Farsi reorder option is applied only when the character set is 7065, the value the
		// constructor assigns for code pages containing "FARSI".
		if (properties.getCharacterSet() == 7065)
			escapeSequenceBuilder
					.setOptReorderForFarsi(properties.getOptReorderForFarsi());

		// Character encoding 1 builds with the fixed code 65001 and encoding 2 with 997. Any other
		// encoding uses the current character set.
		if (properties.getCharacterEncoding() == BXLConst.CE_UTF8)
			return insertPageModePositionData(escapeSequenceBuilder.build(data, 65001));
		else if (properties.getCharacterEncoding() == BXLConst.CE_UTF16BE)
			return insertPageModePositionData(escapeSequenceBuilder.build(data, POSPrinterConst.PTR_CS_UNICODE));
		else
			return insertPageModePositionData(escapeSequenceBuilder.build(data, properties.getCharacterSet()));
	}

	/**
	 * Open drawer
	 * 
	 * @return data
	 */
	public abstract byte[] getOpenDrawerData();

	/**
	 * Create cut paper data
	 * 
	 * @param cutType
	 *            Cut type
	 * @return data
	 */
	public abstract byte[] getCutPaperData(int cutType);

	/**
	 * Create eject paper data
	 * 
	 * @param ejectType
	 *            Eject type
	 * @return data
	 */
	public abstract byte[] getEjectPaperData(int ejectType);

	/**
	 * Create data of a Markfeed command in Standard mode
	 * 
	 * @param markFeedType
	 *            Mark Feed Types
	 * @return Data
	 */
	public byte[] getMarkFeedData(int markFeedType) {
		LogService.LogD(2, TAG, "++ getMarkFeedData");
		EscPosEmul emul = EscPosEmul.getInstance();
		emul.BufferClear();
		// markFeedType is not consulted; the same standard-mode FF command is always produced.
		if (0 < emul.AddFF_StandardMode()) {
			return emul.PopAll();
		}
		return null;
	}

	/**
	 * Create barcode data
	 * 
	 * @param data
	 *            Data
	 * @param symbology
	 *            Symbology
	 * @param height
	 *            Height
	 * @param width
	 *            Width
	 * @param alignment
	 *            Alignment
	 * @param textPosition
	 *            Text position
	 * @return Data
	 */
	public abstract byte[] getBarCodeData(String data, int symbology,
			int height, int width, int alignment, int textPosition)
			throws IllegalArgumentException;

	/**
	 * Position commands are added only in page mode. Each pending position is used once and then
	 * reset to -1, so later data does not move again. The horizontal position always comes before
	 * the vertical. Outside page mode the same array is returned unchanged, and null passes
	 * through. In page mode normalData must be non-null.
	 */
	protected byte[] insertPageModePositionData(byte[] normalData) {
		if (isPageMode) {
			EscPosEmul emul = EscPosEmul.getInstance();
			emul.BufferClear();

			// Add horizontal position command
			if (properties.getPageModeHorizontalPosition() != -1) {
				emul.AddESCDollar_AbsolutePosition(properties
						.getPageModeHorizontalPosition());
				properties.setPageModeHorizontalPosition(-1);
			}

			// Add vertical position command
			if (properties.getPageModeVerticalPosition() != -1) {
				emul.AddGS_PMAbsolutePosition(properties
						.getPageModeVerticalPosition());
				properties.setPageModeVerticalPosition(-1);
			}

			emul.PushBack(normalData, normalData.length);

			// If the emulator produced nothing, the unmodified input is returned below.
			if (emul.BufferSize() > 0) {
				return emul.PopAll();
			}
		}

		return normalData;
	}

	/**
	 * Create data of Clear to PrintArea command
	 * 
	 * @return Data
	 */
	public byte[] getClearPrintAreaData() {
		LogService.LogD(2, TAG, "++ getClearPrintAreaData");
		EscPosEmul emul = EscPosEmul.getInstance();
		emul.BufferClear();
		// Null is returned if the cancel command added nothing.
		if (0 < emul.AddCAN_CancelDataInPM()) {
			return emul.PopAll();
		}
		return null;
	}

	/**
	 * Print date in Page mode
	 * 
	 * @param control
	 *            control type
	 * @return Data
	 */
	public byte[] getPageModePrintData(int control) {
		LogService.LogD(2, TAG, "++ getPageModePrintData : " + control);

		EscPosEmul emul = EscPosEmul.getInstance();
		emul.BufferClear();
		// Control 1 enters page mode. Control 3 prints with FF and control 4 cancels data; both
		// return to standard mode. The flag changes before the command is built, whether or not
		// the command was added. Any other control returns null and leaves the mode as it was.
		switch (control) {
		case POSPrinterConst.PTR_PM_PAGE_MODE:
			isPageMode = true;
			emul.AddESCL_PageMode();
			break;

		case POSPrinterConst.PTR_PM_CANCEL:
			isPageMode = false;
			emul.AddCAN_CancelDataInPM();
			break;

		case POSPrinterConst.PTR_PM_NORMAL:
			isPageMode = false;
			emul.AddFF_StandardMode();
			break;

		default:
			return null;
		}

		if (emul.BufferSize() > 0)
			return emul.PopAll();
		else
			return null;
	}

	/**
	 * @return Page mode printing area
	 */
	public byte[] getPageModePrintArea() {
		// The print area is read as "x,y,width,height" and each value is sent as a low and a high
		// byte. For example, width 576 (0x240) becomes 0x40, 0x02. Values above 65535 lose their
		// upper bits. Fewer than four fields throws ArrayIndexOutOfBoundsException.
		if (isPageMode && properties.getPageModePrintArea() != null) {
			LogService.LogD(2, TAG, "++ getPageModePrintArea");

			String[] pmpa = properties.getPageModePrintArea().split(",");

			int originX = BXLHelper.ToInt(pmpa[0]);
			int originY = BXLHelper.ToInt(pmpa[1]);
			int width = BXLHelper.ToInt(pmpa[2]);
			int height = BXLHelper.ToInt(pmpa[3]);

			EscPosEmul emul = EscPosEmul.getInstance();
			emul.BufferClear();
			if (0 < emul.AddESCW_PMArea((byte) (originX & 0xFF),
					(byte) ((originX >>> 8) & 0xFF), (byte) (originY & 0xFF),
					(byte) ((originY >>> 8) & 0xFF), (byte) (width & 0xFF),
					(byte) ((width >>> 8) & 0xFF), (byte) (height & 0xFF),
					(byte) ((height >>> 8) & 0xFF))) {
				return emul.PopAll();
			}
		}

		return null;
	}

	/**
	 * @return Page mode printing direction
	 */
	public byte[] getPageModePrintDirection() {
		if (isPageMode && properties.getPageModePrintDirection() != -1) {
			LogService.LogD(2, TAG, "++ getPageModePrintDirection");

			EscPosEmul emul = EscPosEmul.getInstance();
			emul.BufferClear();
			// Directions 1 to 4 become command values 0 to 3. Any other value adds nothing, so the
			// empty buffer yields null.
			switch (properties.getPageModePrintDirection()) {
			case POSPrinterConst.PTR_PD_LEFT_TO_RIGHT:
				emul.AddESCT_PMDirection((byte) 0);
				break;

			case POSPrinterConst.PTR_PD_BOTTOM_TO_TOP:
				emul.AddESCT_PMDirection((byte) 1);
				break;

			case POSPrinterConst.PTR_PD_RIGHT_TO_LEFT:
				emul.AddESCT_PMDirection((byte) 2);
				break;

			case POSPrinterConst.PTR_PD_TOP_TO_BOTTOM:
				emul.AddESCT_PMDirection((byte) 3);
				break;
			}

			if (emul.BufferSize() > 0)
				return emul.PopAll();
		}

		return null;
	}

	/**
	 * Print the vector line in page mode
	 * 
	 * @param style
	 *            style to draw a line
	 * @param startX
	 *            starting position(x)
	 * @param startY
	 *            starting position(y)
	 * @param endX
	 *            end position(x)
	 * @param endY
	 *            end position(y)
	 * @return Data
	 */
	public byte[] getPrintLine(int style, int startX, int startY, int endX,
			int endY) {
		// This base version produces no data.
		return null;
	}

	/**
	 * Print the box
	 * 
	 * @param style
	 *            style to draw the outline
	 * @param startX
	 *            starting position(x)
	 * @param startY
	 *            starting position(y)
	 * @param endX
	 *            end position(x)
	 * @param endY
	 *            end position(y)
	 * @return Data
	 */
	public byte[] getPrintBox(int style, int startX, int startY, int endX,
			int endY) {
		return null;
	}

	/**
	 * Create the vecter image data in Page Mode
	 * 
	 * @param name
	 *            Image path
	 * @param destX
	 *            Destination width
	 * @param destY
	 *            Destination height
	 * @return Data
	 */
	public byte[] getDisplayStoreImageData(String name, int destX, int destY,
			int imageType) {
		return null;
	}

	/**
	 * Create the vecter image data in Page Mode
	 * 
	 * @param bitmap
	 *            Bitmap
	 * @param destX
	 *            Destination width
	 * @param destY
	 *            Destination height
	 * @return Data
	 */
	public byte[] getDisplayStoreImageData(Bitmap bitmap, int destX, int destY,
			int imageType) {
		return null;
	}

	/**
	 * Display text data to the second display.
	 * 
	 * @param data
	 *            Text to display
	 * @return Data
	 */
	public byte[] getDisplayStringData(String data) {
		return null;
	}

	/**
	 * Display text data at the specified line of the second display
	 * 
	 * @param data
	 *            Text to display
     * @param lineNumber
	 *            Line to be displayed at
	 * @return Data
	 */
	public byte[] getDisplayStringAtLineData(int lineNumber, String data) {
		return null;
	}

	/**
	 * Delete all data on the second display.
	 * 
	 * @return Data
	 */
	public byte[] getDisplayClearScreenData() {
		return null;
	}

	/**
	 * Display the stored image on the second display
	 * 
	 * @param nvId
	 *            index
	 * @param x
	 *            Horizontal position to display
	 * @param y
	 *            Vertical position to display
	 * @return Data
	 */
	public byte[] getDisplayImageData(int nvId, int x, int y) {
		return null;
	}

	/**
	 * Delete the stored image which is displayed on the second display
	 * 
	 * @param isAll
	 *            delete all flag
	 * @param nvId
	 *            index
	 * @return Data
	 */
	public byte[] getDisplayImageClearData(boolean isAll, int nvId) {
		return null;
	}

	/**
	 * Create presenter status data
	 *
	 * @return Data
	 */
	public abstract byte[] getPresenterStatusData();

	/**
	 * Create status data for SmartCard RW
	 * 
	 * @return Data
	 */
	public abstract byte[] getSCStatusData();

	/**
	 * Create slot data for SmartCard RW
	 * 
	 * @param slot
	 *            Slot to set
	 * @return Data
	 */
	public abstract byte[] getSCSlotsData(int slot);

	/**
	 * Create ISO Emv mode data for SmartCard RW
	 * 
	 * @param ICCEmvMode
	 *            ISO Emv mode
	 * @return Data
	 */
	public abstract byte[] getSCIsoEmvModeData(int ICCEmvMode);

	/**
	 * Create Power up data for SmartCard RW
	 * 
	 * @return Data
	 */
	public abstract byte[] getSCPowerUpData();

	/**
	 * Create Power down data for SmartCard RW
	 * 
	 * @return Data
	 */
	public abstract byte[] getSCPowerDownData();

	/**
	 * Create data for SmartCard RW
	 * 
	 * @param data
	 *            Data to be transmitted to the slave
	 * @return Data
	 */
	public abstract byte[] getSCReadData(byte[] data);
}
