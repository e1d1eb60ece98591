/*
 * Holds the SDK's shared constants and nothing else: text-encoding modes, printer code page names
 * with matching integer identifiers, connection property keys and bus names, device category names
 * with the service class names behind them, version numbers, format strings for descriptions,
 * printer model names, exception message texts, smart card codes and paper and font dimensions. It
 * has no state or behaviour. Every field is implicitly public, static and final, so code reads
 * them as BXLConst.NAME or by implementing the interface, which brings all the names into scope
 * unqualified.
 */
package com.bxl;

/**
 * The String and int fields here are compile-time constants, so Java copies their values into
 * every class that uses them. After changing a value, recompile the dependent classes as well, or
 * they keep the old value.
 */
public interface BXLConst {

	/**
	 * The three values are the choices for the customService switch declared below.
	 */
	public enum CUSTOM_SERVICE {
		NONE, SECTOR, PAX
	};

	/**
	 * This field holds an enum reference, not a compile-time constant, so readers look it up at
	 * run time instead of inlining it. Being final in an interface, it is fixed at NONE unless
	 * this source is edited.
	 */
	public static final CUSTOM_SERVICE customService = CUSTOM_SERVICE.NONE;

	/**
	 * Specify JPOS Version for using feature in JPOS
	 */
	public static final String JPOS_VERSION = "1.14";

	/** Specify Encoding. **/

	public static final int CE_ASCII = 0; // extended character set treated as ASCII
	public static final int CE_UTF8 = 1; // extended character set treated as UTF8
	public static final int CE_UTF16BE = 2; // extended character set treated as UTF16BE

	/** Code Page Type **/
	public static final String CODE_PAGE_437_USA_STANDARD_EUROPE = "PC437";
	/**
	 * The strings group code page names by family. Each has an integer counterpart with a similar
	 * name in the identifier block below, for example CODE_PAGE_850_MULTILINGUAL with
	 * CS_850_MULTILINGUAL.
	 */
	public static final String CODE_PAGE_850_MULTILINGUAL = "PC850";
	public static final String CODE_PAGE_860_PORTUGUESE = "PC860";
	public static final String CODE_PAGE_863_CANADIAN_FRENCH = "PC863";
	public static final String CODE_PAGE_865_NORDIC = "PC865";

	public static final String CODE_PAGE_852_LATIN2 = "PC852";
	public static final String CODE_PAGE_866_CYRILLIC2 = "PC866";
	public static final String CODE_PAGE_855_CYRILLIC = "PC855";
	public static final String CODE_PAGE_857_TURKISH = "PC857";
	public static final String CODE_PAGE_858_EURO = "PC858";

	public static final String CODE_PAGE_862_HEBREW_DOS_CODE = "PC862";
	public static final String CODE_PAGE_864_ARABIC = "PC864";

	public static final String CODE_PAGE_737_GREEK = "PC737";
	public static final String CODE_PAGE_775_BALTIC = "PC775";

	public static final String CODE_PAGE_1252_LATIN1 = "WPC1252";
	public static final String CODE_PAGE_1250_CZECH = "WPC1250";

	public static final String CODE_PAGE_1251_CYRILLIC = "WPC1251";
	public static final String CODE_PAGE_1253_GREEK = "WPC1253";
	public static final String CODE_PAGE_1254_TURKISH = "WPC1254";

	public static final String CODE_PAGE_1255_HEBREW_NEW_CODE = "WPC1255";
	public static final String CODE_PAGE_1256_ARABIC = "WPC1256";

	public static final String CODE_PAGE_1257_BALTIC = "WPC1257";
	public static final String CODE_PAGE_1258_VIETNAM = "WPC1258";

	public static final String CODE_PAGE_TCVN3_1 = "TCVN-3(1)";
	public static final String CODE_PAGE_TCVN3_2 = "TCVN-3(2)";

	public static final String CODE_PAGE_SHIFT_JIS = "SHIFT-JIS";
	public static final String CODE_PAGE_KS5601 = "KS5601";
	public static final String CODE_PAGE_BIG5 = "BIG5";
	public static final String CODE_PAGE_KATAKANA = "KATAKANA";
	public static final String CODE_PAGE_KHMER_CAMBODIA = "KHMER";
	public static final String CODE_PAGE_GB2312 = "GB2312";

	public static final String CODE_PAGE_THAI11 = "THAI11";
	public static final String CODE_PAGE_THAI14 = "THAI14";
	public static final String CODE_PAGE_THAI16 = "THAI16";
	public static final String CODE_PAGE_THAI18 = "THAI18";
	public static final String CODE_PAGE_THAI42 = "THAI42";

	public static final String CODE_PAGE_928_GREEK = "PC928";
	public static final String CODE_PAGE_FARSI = "FARSI";

	/** Code Page Identifier **/
	public static final int CS_437_USA_STANDARD_EUROPE = 437;
	/**
	 * For the numbered DOS and Windows pages the identifier is the number in the name, so 850 is
	 * for PC850 and 1252 is for WPC1252. CS_858_EURO sits at the end of this group but is matched
	 * by name, not by position.
	 */
	public static final int CS_850_MULTILINGUAL = 850;
	public static final int CS_860_PORTUGUESE = 860;
	public static final int CS_863_CANADIAN_FRENCH = 863;
	public static final int CS_865_NORDIC = 865;
	public static final int CS_852_LATIN2 = 852;
	public static final int CS_866_CYRILLIC2 = 866;
	public static final int CS_855_CYRILLIC = 855;
	public static final int CS_857_TURKISH = 857;
	public static final int CS_862_HEBREW_DOS_CODE = 862;
	public static final int CS_864_ARABIC = 864;
	public static final int CS_737_GREEK = 737;
	public static final int CS_775_BALTIC = 775;
	public static final int CS_1252_LATIN1 = 1252;
	public static final int CS_1250_CZECH = 1250;
	public static final int CS_1251_CYRILLIC = 1251;
	public static final int CS_1253_GREEK = 1253;
	public static final int CS_1254_TURKISH = 1254;
	public static final int CS_1255_HEBREW_NEW_CODE = 1255;
	public static final int CS_1256_ARABIC = 1256;
	public static final int CS_1257_BALTIC = 1257;
	public static final int CS_1258_VIETNAM = 1258;
	public static final int CS_858_EURO = 858;

	/**
	 * These identifiers do not follow the page-number pattern, so take them exactly as written and
	 * don't derive them from the names.
	 */
	public static final int CS_TCVN_3_1 = 3031;
	public static final int CS_TCVN_3_2 = 3032;

	public static final int CS_SHIFT_JIS = 8374;
	public static final int CS_GB2312 = 2312;
	public static final int CS_KS5601 = 5601;
	public static final int CS_BIG5 = 6605;
	public static final int CS_KATAKANA = 7565;
	public static final int CS_KHMER_CAMBODIA = 7572;
	public static final int CS_FARSI = 7065;

	public static final int CS_THAI11 = 8411;
	public static final int CS_THAI14 = 8414;
	public static final int CS_THAI16 = 8416;
	public static final int CS_THAI18 = 8418;
	public static final int CS_THAI42 = 8442;
	public static final int CS_928_GREEK = 928;

	/** Bitmap Parameter **/
	public static final int OPT_REORDER_FARSI_RTL = 0;
	/**
	 * The two values are 0 and 1, not separate bits, so they are alternatives to pick from and
	 * cannot be combined with OR.
	 */
	public static final int OPT_REORDER_FARSI_MIXED = 1;

	/** Extra Parameter Name **/
	public static final String ADDRESS_PROP_NAME = "address";
	/**
	 * These are keys for extra parameters and are matched by exact string, so their spelling and
	 * case must stay the same wherever they are read.
	 */
	public static final String SECURE_PROP_NAME = "secure";
	public static final String WIFI_DIRECT_PINCODE = "pincode";
	/**
	 * PORT_DELIMITER is a separator character, not a parameter key, even though it sits in this
	 * group.
	 */
	public static final String PORT_DELIMITER = ":";

	/** Device Bus Name **/
	public static final String DEVICE_BUS_WIFI_DIRECT = "Wi-Fi Direct";
	/**
	 * Bus names contain spaces and hyphens, so they must be compared as whole strings.
	 */
	public static final String DEVICE_BUS_BLUETOOTH = "Bluetooth";
	public static final String DEVICE_BUS_BLUETOOTH_LE = "Bluetooth Low Energy";
	public static final String DEVICE_BUS_ETHERNET = "Ethernet";
	public static final String DEVICE_BUS_WIFI = "Wi-Fi";
	public static final String DEVICE_BUS_USB = "USB";

	/** Device Category Name **/
	public static final String POS_PRINTER = "POSPrinter";
	/**
	 * Category names follow the same order as the service class names below, from printer through
	 * to local smart card reader.
	 */
	public static final String MSR = "MSR";
	public static final String CASH_DRAWER = "CashDrawer";
	public static final String SMART_CARD_RW = "SmartCardRW";
	public static final String LOCAL_SMART_CARD_RW = "LocalSmartCardRW";

	/** Device Category Service Name **/
	public static final String SERVICE_CLASS_POS_PRINTER = "com.bxl.services.posprinter.POSPrinterService";
	/**
	 * These fully qualified class names are plain strings, so the compiler doesn't check them.
	 * Renaming or moving one of the named classes means updating the matching string by hand.
	 */
	public static final String SERVICE_CLASS_CASH_DRAWER = "com.bxl.services.cashdrawer.CashDrawerService";
	public static final String SERVICE_CLASS_MSR = "com.bxl.services.msr.MSRService";
	public static final String SERVICE_CLASS_SMART_CARD_RW = "com.bxl.services.smartcardrw.SmartCardRWService";
	public static final String SERVICE_CLASS_LOCAL_SMART_CARD_RW = "com.bxl.services.localsmartcardrw.LocalSmartCardRWService";
	public static final String SERVICE_INSTANCE_FACTORY_CLASS = "com.bxl.loader.ServiceInstanceFactory";

	/** Device Category Version **/
	public static final int DEVICE_SERVICE_VERSION = 1014110;
	/**
	 * Both values follow the UnifiedPOS version format major * 1000000 + minor * 1000 + build. So
	 * 1014110 is 1.14.110 and 1014000 is 1.14.0, both agreeing with the minor version 14 in
	 * JPOS_VERSION.
	 */
	public static final int DEVICE_VERSION114 = 1014000;

	/** SDK Version **/
	public static final String SDK_VERSION = "V2.0.1";

	/** Message ID for Manager Notifier **/
	public static final String EXTERNAL_CHECK_HEALTH_COMPLETE = "External HCheck: Complete";
	/**
	 * The message IDs are full sentences, so any listener that compares them must use the exact
	 * text, including the colon and spacing.
	 */
	public static final String INTERNAL_CHECK_HEALTH_COMPLETE = "Internal HCheck: Complete";

	/** Control Description **/
	public static final String DEVICE_CONTROL_DESCRYPTION = "%s UnifiedPOS compatible Control, (C) 2014 ACMEPOS";
	/**
	 * Each description has one %s placeholder, to be filled with String.format.
	 */
	public static final String DEVICE_SERVICE_DESCRIPTION = "%s Printer UnifiedPOS Compatible Service Driver, (c) 2014 ACMEPOS";

	/** Vendor Name **/
	public static final String MANUFACTURER = "_ACMEPOS";

	/** Vendor Information **/
	public static final String VENDOR_NAME = "ACMEPOS";
	public static final String VENDOR_URL = "http://www.acmepos.example";

	/** Physical Device Name **/
	public static final String PHYSICAL_DEVICE_NAME = "ACMEPOS %s Printer, %s";
	/**
	 * Both physical device strings take two %s arguments in order. Passing fewer makes
	 * String.format throw MissingFormatArgumentException.
	 */
	public static final String PHYSICAL_DEVICE_DESCRYPTION = "ACMEPOS %s Printer, %s Version";

	/** Printer Model Names **/
	public static final String SRP_QE300 = "SRP-QE300";
	/**
	 * Model names are kept exactly as printed, including mixed case such as SRP-350plusIII.
	 * Compare them as case-sensitive text.
	 */
	public static final String SRP_QE302 = "SRP-QE302";
	public static final String SRP_Q300 = "SRP-Q300";
	public static final String SRP_Q302 = "SRP-Q302";
	public static final String SRP_330II = "SRP-330II";
	public static final String SRP_340II = "SRP-340II";
	public static final String SRP_382 = "SRP-382";
	public static final String SRP_342II = "SRP-342II";
	public static final String SRP_332II = "SRP-332II";
	public static final String SRP_383 = "SRP-383";
	public static final String SRP_380 = "SRP-380";
	public static final String SRP_350III = "SRP-350III";
	public static final String SRP_352III = "SRP-352III";
	public static final String SRP_E300 = "SRP-E300";
	public static final String SRP_E302 = "SRP-E302";
	public static final String SRP_350PLUSIII = "SRP-350plusIII";
	public static final String SRP_352PLUSIII = "SRP-352plusIII";

	public static final String SPP_R210 = "SPP-R210";
	public static final String SPP_R200III = "SPP-R200III";
	public static final String SPP_R200II = "SPP-R200II";
	public static final String SPP_R200 = "SPP-R200";
	public static final String SPP_R300 = "SPP-R300";
	public static final String SPP_R310 = "SPP-R310";
	public static final String SPP_R400 = "SPP-R400";
	public static final String SPP_R410 = "SPP-R410";
	public static final String SPP_R418 = "SPP-R418";
	public static final String SPP_100II = "SPP-100II";
	public static final String SPP_R215 = "SPP-R215";
	public static final String SPP_R220 = "SPP-R220";

	public static final String SRP_Q200 = "SRP-Q200";
	public static final String SRP_S300 = "SRP-S300";
	public static final String SRP_275III = "SRP-275III";

	public static final String SRP_F310 = "SRP-F310";
	public static final String SRP_F310II = "SRP-F310II";
	public static final String SRP_F312 = "SRP-F312";
	public static final String SRP_F312II = "SRP-F312II";
	public static final String SRP_F313II = "SRP-F313II";

	public static final String SLP_DX420 = "SLP-DX420";
	public static final String SLP_X_SERIES = "SLP X-Series";
	public static final String STP_103III = "STP-103III";

	/** Error Message for Exception **/
	public static final String ERROR_CLAIM_TIMEOUT = "Another application has exclusive access to the device, and did not relinquish control before timeout milliseconds expired.";
	/**
	 * These texts become exception messages. Several constants share identical wording, so editing
	 * one leaves the others unchanged.
	 */
	public static final String ERROR_INVALID_LOGICCAL_NAME = "Invalid logical name.";
	public static final String ERROR_INVALID_PRODUCT_NAME = "Invalid product name.";
	public static final String ERROR_INVALID_DEVICE_CATEGORY = "Invalid device category.";
	public static final String ERROR_INVALID_DEVICE_BUS = "Invalid device bus.";

	public static final String ERROR_CANNOT_BE_CLAIMED = "This device cannot be claimed for exclusive access.";
	public static final String ERROR_DEVICE_NOT_ENABLED = "The device is not enabled.";
	public static final String ERROR_METHOD_NOT_SUPPORTED = "The specified method is not supported by the UnifiedPOS Service.";
	public static final String ERROR_HEALTH_CHECK_LEVEL_NOT_SUPPORTED = "The specified health check level is not supported by the UnifiedPOS Service.";
	public static final String ERROR_ILLEGAL_PARAMETER = "An invalid parameter value was used.";

	public static final String ERROR_COMMAND_INVALID = "Command is invalid";
	public static final String ERROR_TEXT_NULL_OR_LENGTH_ZERO = "Specified text is null or length is zero";
	public static final String ERROR_BITMAP_WIDTH = "width parameter is invalid or too big";
	public static final String ERROR_BITMAP_FILE_NAME = "fileName was not found";
	public static final String ERROR_BITMAP_ALIGNMENT = "Alignment is invalid or too big";
	public static final String ERROR_BAR_CODE_SYMBOLOGY = "Symbology is not supported";
	public static final String ERROR_BAR_CODE_HEIGHT_WIDTH = "Height or width is zero or too big";
	/**
	 * ERROR_BAR_CODE_ALIGNMENT has the same text as ERROR_BITMAP_ALIGNMENT but is a separate
	 * constant.
	 */
	public static final String ERROR_BAR_CODE_ALIGNMENT = "Alignment is invalid or too big";
	public static final String ERROR_BAR_CODE_TEXT_POSITION = "textPosition is invalid";
	public static final String ERROR_BAR_CODE_DATA = "Not all characters in data are supported by symbology";

	public static final String ERROR_FILE_NOT_EXIST_OR_DIRECTORY = "File does not exist or File is a directory.";

	/** Error Message for Smart Card Reader/Writer **/
	public static final String ERROR_SCR_NOT_VALID_COUNT = "The count value is not valid for the smart card present in the SCR/W.";
	public static final String ERROR_SCR_NOT_VALID_ACTION = "The action is not valid for the type of smart card present in the SCR/W.";
	/**
	 * ERROR_INVALID_PARAMETER is worded differently from ERROR_ILLEGAL_PARAMETER above. The two
	 * are separate constants.
	 */
	public static final String ERROR_INVALID_PARAMETER = "Invalid parameter";

	public static final String ERROR_SCR_BUFFER_NOT_ENOUGH = "Buffer not large enough";
	public static final String ERROR_SCR_RESPONSE_INVALID = "The response of SCR/W is invalid";
	public static final String ERROR_NOT_HAVE_EXCLUSIVE_ACCESS = "The application does not have exclusive access to the device.";

	public static final String ERROR_MSR_NOT_AUTO = "MSR setting value is not read mode AUTO trigger";

	/** Default value **/
	public static final String BK3_2 = "BK3-2";
	public static final String BK3_3 = "BK3-3";
	public static final String SPP_R318 = "SPP-R318";
	/**
	 * Two model names sit in this default-value group beside numeric defaults for port and line
	 * spacing, not in the model list above.
	 */
	public static final int DEFAULT_PORT = 9100;
	public static final int DEFAULT_LINE_SPACING = 30;

	/** Device Category **/
	public static final int SC_SMART_CARD = 0x30;
	/**
	 * The three category codes are consecutive, 0x30 to 0x32.
	 */
	public static final int SC_SAM1 = 0x31;
	public static final int SC_SAM2 = 0x32;

	/**
	 * The slot values each have one bit set, so they can be ORed into a mask and tested with AND.
	 * SMART_CARD_SLOT1 is 0x80000000, which as a Java int is negative (Integer.MIN_VALUE). A test
	 * like mask > 0 fails for it, so check bits with (mask & SMART_CARD_SLOT1) != 0.
	 */
	public static final int SMART_CARD_SLOT1 = 0x80000000;
	public static final int SMART_CARD_SLOT2 = 0x40000000;
	public static final int SMART_CARD_SLOT3 = 0x20000000;

	/** Constants for PaperCut **/
	public static final int LINE_WIDTH_2INCH = 384;
	/**
	 * Several widths divide evenly by the font widths below. For example, 576 / FONT_A_WIDTH 12 =
	 * 48 and 576 / FONT_B_WIDTH 9 = 64, while 864 / FONT_A_WIDTH_300DPI 18 is also 48. 512 / 12 is
	 * not a whole number.
	 */
	public static final int LINE_WIDTH_3INCH_180DPI = 512;
	public static final int LINE_WIDTH_2INCH_203DPI = 432;
	public static final int LINE_WIDTH_3INCH_203DPI = 576;
	public static final int LINE_WIDTH_3INCH_203DPI_604DOT = 604;
	public static final int LINE_WIDTH_3INCH_300DPI = 864;
	public static final int LINE_WIDTH_4INCH = 832;
	public static final int LINE_WIDTH_3INCH_80DPI = 400;

	/**
	 * Font B and Font C share the width 9 but differ in height (17 against 24), so the width alone
	 * does not tell them apart.
	 */
	public static final int FONT_A_WIDTH = 12;
	public static final int FONT_B_WIDTH = 9;
	public static final int FONT_C_WIDTH = 9;
	public static final int FONT_A_WIDTH_300DPI = 18;
	public static final int FONT_B_WIDTH_300DPI = 12;

	/**
	 * The heights pair with the widths above. Font A is 12 by 24, and its 300-dpi variant is 18 by
	 * 32.
	 */
	public static final int FONT_A_HEIGHT = 24;
	public static final int FONT_B_HEIGHT = 17;
	public static final int FONT_C_HEIGHT = 24;
	public static final int FONT_A_HEIGHT_300DPI = 32;

	/**
	 * FONT_B_HEIGHT_300DPI is 24, the same as FONT_A_HEIGHT and FONT_C_HEIGHT, so code that picks
	 * a height by value cannot tell which font it came from.
	 */
	public static final int FONT_B_HEIGHT_300DPI = 24;
}
