package com.bxl.printer;

/**
 * POS printer 에 대한 명령어 모음
 * 
 */
public interface POSCommand {
	/**
	 * These are the same bytes as MobileCommand's BATTERY_STATUS header, not its BATTERY_POWER one
	 * (0x37 0x46).
	 */
	byte[] BATTERY_POWER_STATUS_RESPONSE_HEADER = { (byte) 0x37, (byte) 0x45 };


	byte BATTERY_STATUS_RESPONSE_FOOTER = (byte) 0x00;

	/** Printer ID for PrtCode Encoding Type */
	byte PRINTER_ID_ENCODING_TYPE_CODE_PAGE = (byte) 0x00;
	byte PRINTER_ID_ENCODING_TYPE_UTF8 = (byte) 0x01;
	byte PRINTER_ID_ENCODING_TYPE_UTF16 = (byte) 0x02;
	byte PRINTER_ID_ENCODING_TYPE_UTF32 = (byte) 0x04;
}
