/*
 * A property holder whose fields fall into capabilities (cap*), settings, metrics per station (jrn
 * journal, rec receipt, slp slip) and status flags. Getters return the field as it is and setters
 * store values without checks. Many fields have only a getter, so they keep their initial values
 * for the life of the object. Setters exist for the receipt metrics, the page mode values, the
 * character set and encoding, and the status flags.
 */
package com.bxl.services.posprinter;

import com.bxl.services.CommonProperties;

import jpos.POSPrinterConst;

/**
 * The POS printer's JavaPOS properties, behind POSPrinterService12's getters. The printer model
 * classes fill in the receipt station (line width, characters, page mode area, character set) when
 * they are built, and ReaderRunnable keeps the status flags. The capabilities are those of a
 * receipt station that prints text in bold, double width/height and underline, barcodes and bitmaps,
 * cuts paper and senses its cover and paper; there is no journal or slip station.
 * The page mode positions and direction are -1 while unset.
 */
public class POSPrinterProperties extends CommonProperties {
	/**
	 * Capability flags are read through the getters below; apart from the three cap values that
	 * have setters further down, none of them can change after construction, so a given model
	 * always gives the same answer.
	 */
	private int capCharacterSet = POSPrinterConst.PTR_CCS_ASCII;
	/**
	 * Concurrent printing between stations is off throughout; with journal and slip both absent
	 * there is no second station to pair with the receipt.
	 */
	private boolean capConcurrentJrnRec = false;
	private boolean capConcurrentJrnSlp = false;
	private boolean capConcurrentRecSlp = false;
	/**
	 * This is true, so a client can read coverOpen below as a sensed value rather than as a
	 * constant false.
	 */
	private boolean capCoverSensor = true;
	/**
	 * Every journal capability is false, in line with capJrnPresent being false, and the jrn
	 * metrics further down stay at zero.
	 */
	private boolean capJrn2Color = false;
	private boolean capJrnBold = false;
	private boolean capJrnDhigh = false;
	private boolean capJrnDwide = false;
	private boolean capJrnDwideDhigh = false;
	private boolean capJrnEmptySensor = false;
	private boolean capJrnItalic = false;
	private boolean capJrnNearEndSensor = false;
	private boolean capJrnPresent = false;
	private boolean capJrnUnderline = false;
	/**
	 * The receipt has no second color, no italic, no sideways or upside-down printing and no
	 * stamp; capRecPresent is true.
	 */
	private boolean capRec2Color = false;
	private boolean capRecBarCode = true;
	private boolean capRecBitmap = true;
	private boolean capRecBold = true;
	private boolean capRecDhigh = true;
	private boolean capRecDwide = true;
	private boolean capRecDwideDhigh = true;
	private boolean capRecEmptySensor = true;
	private boolean capRecItalic = false;
	/**
	 * With both 90-degree rotations and the 180-degree rotation false, recBarCodeRotationList
	 * below offers only "0", the unrotated barcode.
	 */
	private boolean capRecLeft90 = false;
	private boolean capRecNearEndSensor = true;
	private boolean capRecPapercut = true;
	private boolean capRecPresent = true;
	private boolean capRecRight90 = false;
	private boolean capRecRotate180 = false;
	private boolean capRecStamp = false;
	private boolean capRecUnderline = true;
	/**
	 * Every slip capability is false, matching capSlpPresent being false, and the slp metrics
	 * further down keep their zero defaults.
	 */
	private boolean capSlp2Color = false;
	private boolean capSlpBarCode = false;
	private boolean capSlpBitmap = false;
	private boolean capSlpBold = false;
	private boolean capSlpDhigh = false;
	private boolean capSlpDwide = false;
	private boolean capSlpDwideDhigh = false;
	private boolean capSlpEmptySensor = false;
	private boolean capSlpFullslip = false;
	private boolean capSlpItalic = false;
	private boolean capSlpLeft90 = false;
	private boolean capSlpNearEndSensor = false;
	private boolean capSlpPresent = false;
	private boolean capSlpRight90 = false;
	private boolean capSlpRotate180 = false;
	private boolean capSlpUnderline = false;
	private boolean capTransaction = true;
	/**
	 * Only these three capabilities have setters. The POSPrinter base class turns capRecPageMode
	 * on in its constructor, so page mode stays off only for a model whose constructor does not
	 * set it.
	 */
	private int capRecColor = POSPrinterConst.PTR_COLOR_PRIMARY;
	private int capRecMarkFeed = 0;
	private boolean capRecPageMode = false;
	/**
	 * False means synchronous output under the JavaPOS meaning of AsyncMode; the setter stores
	 * whatever the client chooses.
	 */
	private boolean asyncMode = false;
	/**
	 * The current set starts as ASCII. setCharacterSet stores any number without comparing it with
	 * characterSetList, which has no setter and so always reports these 24 code pages.
	 */
	private int characterSet = POSPrinterConst.PTR_CS_ASCII;
	private String characterSetList = "437,737,775,850,852,855,857,858,860,862,863,864,865,866,928,1250,1251,1252,1253,1254,1255,1256,1257,1258";
	private int characterEncoding = 0;
	private int optReorderForFarsi = 0;
	/**
	 * The error fields have getters only, so within this class the level stays PTR_EL_NONE, the
	 * station stays 0 and the string stays empty.
	 */
	private int errorLevel = POSPrinterConst.PTR_EL_NONE;
	private int errorStation = 0;
	private String errorString = "";
	private boolean flagWhenIdle = false;
	private String fontTypefaceList = "";
	private int jrnLineChars = 0;
	private String jrnLineCharsList = "";
	private int jrnLineHeight = 0;
	private int jrnLineSpacing = 0;
	private int jrnLineWidth = 0;
	private boolean jrnEmpty = false;
	private boolean jrnLetterQuality = false;
	private boolean jrnNearEnd = false;
	/**
	 * The map mode is fixed at dots because it has no setter, so every line height, spacing, width
	 * and position held here is a count of dots.
	 */
	private int mapMode = POSPrinterConst.PTR_MM_DOTS;
	private int outputID = 0;
	/**
	 * pageModeArea can be set but has no getter here. pageModePrintArea has only a getter, so it
	 * returns null for the life of the object, and callers must allow for that.
	 */
	private String pageModeArea = null;
	private String pageModePrintArea = null;
	/**
	 * The direction has no setter, so it always reads -1; the two positions have setters and leave
	 * -1 once a position is stored.
	 */
	private int pageModePrintDirection = -1;
	private int pageModeHorizontalPosition = -1;
	private int pageModeVerticalPosition = -1;
	private boolean presenter = false;
	/**
	 * The status is a raw int word that starts at 0 and is overwritten whole by setPrinterStatus.
	 */
	private int printerStatus = 0;
	private String recBarCodeRotationList = "0";
	/**
	 * The receipt's characters per line, its list, line height and line width start at 0 or empty
	 * and have setters for the model class to fill in; until then a client reads a receipt of zero
	 * width.
	 */
	private int recLineChars = 0;
	private String recLineCharsList = "";
	private int recLineHeight = 0;
	/**
	 * Line spacing starts at 30 dots and has no setter, so it stays 30 whatever the model is;
	 * recLinesToPaperCut and the sideways maxima likewise stay 0.
	 */
	private int recLineSpacing = 30;
	private int recLineWidth = 0;
	private int recLinesToPaperCut = 0;
	private int recSidewaysMaxChars = 0;
	private int recSidewaysMaxLines = 0;
	private boolean recLetterQuality = false;
	private int rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
	/**
	 * The slip metrics are all zero, empty or false and have getters only, matching the absent
	 * slip station.
	 */
	private String slpBarCodeRotationList = "";
	private int slpLineChars = 0;
	private String slpLineCharsList = "";
	private int slpLineHeight = 0;
	private int slpLineSpacing = 0;
	private int slpLineWidth = 0;
	private int slpLinesNearEndToEnd = 0;
	private int slpMaxLines = 0;
	private int slpSidewaysMaxChars = 0;
	private int slpSidewaysMaxLines = 0;
	private boolean slpEmpty = false;
	private boolean slpLetterQuality = false;
	private boolean slpNearEnd = false;
	/**
	 * The status flags start false and have setters for the status reader, so before the first
	 * status update the printer reads as online, cover closed, paper present and battery good.
	 */
	private boolean batteryLow = false;
	private boolean coverOpen = false;
	private boolean offline = false;
	private boolean recEmpty = false;
	private boolean recNearEnd = false;

	public int getCapCharacterSet() {
		return capCharacterSet;
	}

	public boolean isCapConcurrentJrnRec() {
		return capConcurrentJrnRec;
	}

	public boolean isCapConcurrentJrnSlp() {
		return capConcurrentJrnSlp;
	}

	public boolean isCapConcurrentRecSlp() {
		return capConcurrentRecSlp;
	}

	public boolean isCapCoverSensor() {
		return capCoverSensor;
	}

	public boolean isCapJrn2Color() {
		return capJrn2Color;
	}

	public boolean isCapJrnBold() {
		return capJrnBold;
	}

	public boolean isCapJrnDhigh() {
		return capJrnDhigh;
	}

	public boolean isCapJrnDwide() {
		return capJrnDwide;
	}

	public boolean isCapJrnDwideDhigh() {
		return capJrnDwideDhigh;
	}

	public boolean isCapJrnEmptySensor() {
		return capJrnEmptySensor;
	}

	public boolean isCapJrnItalic() {
		return capJrnItalic;
	}

	public boolean isCapJrnNearEndSensor() {
		return capJrnNearEndSensor;
	}

	public boolean isCapJrnPresent() {
		return capJrnPresent;
	}

	public boolean isCapJrnUnderline() {
		return capJrnUnderline;
	}

	public boolean isCapRec2Color() {
		return capRec2Color;
	}

	public boolean isCapRecBarCode() {
		return capRecBarCode;
	}

	public boolean isCapRecBitmap() {
		return capRecBitmap;
	}

	public boolean isCapRecBold() {
		return capRecBold;
	}

	public boolean isCapRecDhigh() {
		return capRecDhigh;
	}

	public boolean isCapRecDwide() {
		return capRecDwide;
	}

	public boolean isCapRecDwideDhigh() {
		return capRecDwideDhigh;
	}

	public boolean isCapRecEmptySensor() {
		return capRecEmptySensor;
	}

	public boolean isCapRecItalic() {
		return capRecItalic;
	}

	public boolean isCapRecLeft90() {
		return capRecLeft90;
	}

	public boolean isCapRecNearEndSensor() {
		return capRecNearEndSensor;
	}

	public boolean isCapRecPapercut() {
		return capRecPapercut;
	}

	public boolean isCapRecPresent() {
		return capRecPresent;
	}

	public boolean isCapRecRight90() {
		return capRecRight90;
	}

	public boolean isCapRecRotate180() {
		return capRecRotate180;
	}

	public boolean isCapRecStamp() {
		return capRecStamp;
	}

	public boolean isCapRecUnderline() {
		return capRecUnderline;
	}

	public boolean isCapSlp2Color() {
		return capSlp2Color;
	}

	public boolean isCapSlpBarCode() {
		return capSlpBarCode;
	}

	public boolean isCapSlpBitmap() {
		return capSlpBitmap;
	}

	public boolean isCapSlpBold() {
		return capSlpBold;
	}

	public boolean isCapSlpDhigh() {
		return capSlpDhigh;
	}

	public boolean isCapSlpDwide() {
		return capSlpDwide;
	}

	public boolean isCapSlpDwideDhigh() {
		return capSlpDwideDhigh;
	}

	public boolean isCapSlpEmptySensor() {
		return capSlpEmptySensor;
	}

	public boolean isCapSlpFullslip() {
		return capSlpFullslip;
	}

	public boolean isCapSlpItalic() {
		return capSlpItalic;
	}

	public boolean isCapSlpLeft90() {
		return capSlpLeft90;
	}

	public boolean isCapSlpNearEndSensor() {
		return capSlpNearEndSensor;
	}

	public boolean isCapSlpPresent() {
		return capSlpPresent;
	}

	public boolean isCapSlpRight90() {
		return capSlpRight90;
	}

	public boolean isCapSlpRotate180() {
		return capSlpRotate180;
	}

	public boolean isCapSlpUnderline() {
		return capSlpUnderline;
	}

	public boolean isCapTransaction() {
		return capTransaction;
	}

	/**
	 * This capability is supplied by the printer model, so unlike the boolean capabilities above
	 * it can differ between models.
	 */
	public void setCapRecColor(int capRecColor) {
		this.capRecColor = capRecColor;
	}

	public void setCapRecMarkFeed(int capRecMarkFeed) {
		this.capRecMarkFeed = capRecMarkFeed;
	}

	public void setCapRecPageMode(boolean capRecPageMode) {
		this.capRecPageMode = capRecPageMode;
	}

	public boolean isAsyncMode() {
		return asyncMode;
	}

	public void setAsyncMode(boolean asyncMode) {
		this.asyncMode = asyncMode;
	}

	public int getCharacterSet() {
		return characterSet;
	}

	/**
	 * The value is stored without a check against characterSetList.
	 */
	public void setCharacterSet(int characterSet) {
		this.characterSet = characterSet;
	}

	public String getCharacterSetList() {
		return characterSetList;
	}

	public int getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(int characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public int getOptReorderForFarsi() {
		return optReorderForFarsi;
	}

	public void setOptReorderForFarsi(int optReorderForFarsi) {
		this.optReorderForFarsi = optReorderForFarsi;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public int getErrorStation() {
		return errorStation;
	}

	public String getErrorString() {
		return errorString;
	}

	public boolean isFlagWhenIdle() {
		return flagWhenIdle;
	}

	public String getFontTypefaceList() {
		return fontTypefaceList;
	}

	public int getJrnLineChars() {
		return jrnLineChars;
	}

	public String getJrnLineCharsList() {
		return jrnLineCharsList;
	}

	public int getJrnLineHeight() {
		return jrnLineHeight;
	}

	public int getJrnLineSpacing() {
		return jrnLineSpacing;
	}

	public int getJrnLineWidth() {
		return jrnLineWidth;
	}

	public boolean isJrnEmpty() {
		return jrnEmpty;
	}

	public boolean isJrnLetterQuality() {
		return jrnLetterQuality;
	}

	public boolean isJrnNearEnd() {
		return jrnNearEnd;
	}

	public int getMapMode() {
		return mapMode;
	}

	public int getOutputID() {
		return outputID;
	}

	public void setOutputID(int outputID) {
		this.outputID = outputID;
	}

	public void setPageModeArea(String pageModeArea) {
		this.pageModeArea = pageModeArea;
	}

	public String getPageModePrintArea() {
		return pageModePrintArea;
	}

	public int getPageModePrintDirection() {
		return pageModePrintDirection;
	}

	public int getPageModeHorizontalPosition() {
		return pageModeHorizontalPosition;
	}

	/**
	 * Storing a position replaces the -1 unset marker; storing -1 again makes the position read as
	 * unset.
	 */
	public void setPageModeHorizontalPosition(int pageModeHorizontalPosition) {
		this.pageModeHorizontalPosition = pageModeHorizontalPosition;
	}

	public int getPageModeVerticalPosition() {
		return pageModeVerticalPosition;
	}

	public void setPageModeVerticalPosition(int pageModeVerticalPosition) {
		this.pageModeVerticalPosition = pageModeVerticalPosition;
	}

	public boolean getPresenter() {
		return presenter;
	}

	public void setPresenter(boolean presenter) {
		this.presenter = presenter;
	}

	public int getPrinterStatus() {
		return printerStatus;
	}

	/**
	 * The whole status word is replaced; no bits of the previous value are kept.
	 */
	public void setPrinterStatus(int printerStatus) {
		this.printerStatus = printerStatus;
	}

	public String getRecBarCodeRotationList() {
		return recBarCodeRotationList;
	}

	public int getRecLineChars() {
		return recLineChars;
	}

	public void setRecLineChars(int recLineChars) {
		this.recLineChars = recLineChars;
	}

	public String getRecLineCharsList() {
		return recLineCharsList;
	}

	/**
	 * The list is kept as one string, and nothing here checks that recLineChars is one of its
	 * entries.
	 */
	public void setRecLineCharsList(String recLineCharsList) {
		this.recLineCharsList = recLineCharsList;
	}

	public int getRecLineHeight() {
		return recLineHeight;
	}

	public void setRecLineHeight(int recLineHeight) {
		this.recLineHeight = recLineHeight;
	}

	public int getRecLineSpacing() {
		return recLineSpacing;
	}

	public int getRecLineWidth() {
		return recLineWidth;
	}

	public void setRecLineWidth(int recLineWidth) {
		this.recLineWidth = recLineWidth;
	}

	public int getRecLinesToPaperCut() {
		return recLinesToPaperCut;
	}

	public int getRecSidewaysMaxChars() {
		return recSidewaysMaxChars;
	}

	public int getRecSidewaysMaxLines() {
		return recSidewaysMaxLines;
	}

	public boolean isRecLetterQuality() {
		return recLetterQuality;
	}

	public int getRotateSpecial() {
		return rotateSpecial;
	}

	public String getSlpBarCodeRotationList() {
		return slpBarCodeRotationList;
	}

	public int getSlpLineChars() {
		return slpLineChars;
	}

	public String getSlpLineCharsList() {
		return slpLineCharsList;
	}

	public int getSlpLineHeight() {
		return slpLineHeight;
	}

	public int getSlpLineSpacing() {
		return slpLineSpacing;
	}

	public int getSlpLineWidth() {
		return slpLineWidth;
	}

	public int getSlpLinesNearEndToEnd() {
		return slpLinesNearEndToEnd;
	}

	public int getSlpMaxLines() {
		return slpMaxLines;
	}

	public int getSlpSidewaysMaxChars() {
		return slpSidewaysMaxChars;
	}

	public int getSlpSidewaysMaxLines() {
		return slpSidewaysMaxLines;
	}

	public boolean isSlpEmpty() {
		return slpEmpty;
	}

	public boolean isSlpLetterQuality() {
		return slpLetterQuality;
	}

	public boolean isSlpNearEnd() {
		return slpNearEnd;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public void setBatteryLow(boolean batteryLow) {
		this.batteryLow = batteryLow;
	}

	public boolean isCoverOpen() {
		return coverOpen;
	}

	/**
	 * The flag is updated from the printer status and is read together with capCoverSensor, which
	 * is true.
	 */
	public void setCoverOpen(boolean coverOpen) {
		this.coverOpen = coverOpen;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isRecEmpty() {
		return recEmpty;
	}

	public void setRecEmpty(boolean recEmpty) {
		this.recEmpty = recEmpty;
	}

	public boolean isRecNearEnd() {
		return recNearEnd;
	}

	/**
	 * recEmpty and recNearEnd are independent booleans; setting recEmpty does not also set
	 * recNearEnd.
	 */
	public void setRecNearEnd(boolean recNearEnd) {
		this.recNearEnd = recNearEnd;
	}
}
