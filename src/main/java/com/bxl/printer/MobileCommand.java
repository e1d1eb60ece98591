/*
 * Collects the fixed byte sequences that mobile printer code sends as commands or looks for in
 * responses, named by feature: card reader queries and track headers, battery, print head
 * temperature, smart card control and memory switch settings. As interface fields they are
 * implicitly public, static and final, and MobilePrinter implements the interface so it can use
 * them unqualified.
 */
package com.bxl.printer;

/**
 * 모바일 프린터에 대한 명령어 모음
 * 
 */
public interface MobileCommand {
	/** 암호화 모드 조회 */
	byte[] MSR_GET_ENCRYPTION_MODE = { (byte) 0x08, (byte) 0x4D, (byte) 0x53, (byte) 0x02, (byte) 0x00, (byte) 0x35 };

	/** 카드 정보 설정 */
	byte[] MSR_TRANSMIT_MSR_SETTING_VALUE = { (byte) 0x1B, (byte) 0x4D, (byte) 0x49 };

	/** 카드 정보 (A-Format)\r\n */
	byte[] MSR_NORMAL_TRACK_1_HEADER = { (byte) 0x02, (byte) 0x41, (byte) 0x31, (byte) 0x31, (byte) 0x1C };
	/** 카드 정보 (B-Format)\r\n */
	byte[] MSR_NORMAL_TRACK_2_HEADER = { (byte) 0x02, (byte) 0x42, (byte) 0x31, (byte) 0x31, (byte) 0x1C };
	/** 카드 정보 (D-Format)\r\n */
	byte[] MSR_NORMAL_TRACK_3_HEADER = { (byte) 0x02, (byte) 0x44, (byte) 0x31, (byte) 0x31, (byte) 0x1C };
	/** 카드 정보 (C Format)\r\n */
	byte[] MSR_NORMAL_TRACK_1_2_HEADER = { (byte) 0x02, (byte) 0x43, (byte) 0x31, (byte) 0x31, (byte) 0x1C, (byte) 0x1C };
	/** 카드 정보 (E Format)\r\n */
	byte[] MSR_NORMAL_TRACK_2_3_HEADER = { (byte) 0x02, (byte) 0x45, (byte) 0x31, (byte) 0x31, (byte) 0x1C, (byte) 0x1C };
	/** 카드 정보 (F Format)\r\n */
	byte[] MSR_NORMAL_TRACK_1_2_3_HEADER = { (byte) 0x02, (byte) 0x46, (byte) 0x31, (byte) 0x31, (byte) 0x1C, (byte) 0x1C };

	/** 카드 정보 데이타 끝 */
	byte[] MSR_NORMAL_END = { (byte) 0x03, (byte) 0x0D, (byte) 0x0A };

	/** 카드 정보 Sentinel 설정 */
	byte[] MSR_GET_SENTINEL_MODE = { (byte) 0x1D, (byte) 0x28, (byte) 0x45, (byte) 0x02, (byte) 0x00, (byte) 0x04, (byte) 0x08 };
	/** 카드 정보 Sentinel 값 */
	byte[] MSR_GET_SENTINEL_VALUE = { (byte) 0x08, (byte) 0x4D, (byte) 0x53, (byte) 0x02, (byte) 0x00, (byte) 0x34, (byte) 0x31 };

	/** Battery status */
	byte[] BATTERY_STATUS_RESPONSE_HEADER = { (byte) 0x37, (byte) 0x45 };
	/**
	 * Kept as a single byte, not an array, unlike the battery header above it.
	 */
	byte BATTERY_STATUS_RESPONSE_FOOTER = (byte) 0x00;

	/** TPH 온도 정보 */
	byte[] TPH_TEMPERATURE = { (byte) 0x1f, (byte) 0x1f, 't' };

	/** Battery power */
	byte[] BATTERY_POWER_STATUS_RESPONSE_HEADER = { (byte) 0x37, (byte) 0x46 };

	/** Smart card commands */
	byte[] SCR_POWER_DOWN = { (byte) 0x1F, (byte) 0x53, (byte) 0x11 };
	/**
	 * Being final only fixes each reference; the array contents can still be changed, and any
	 * change is seen by every user of the constant.
	 */
	byte[] SCR_POWER_UP = { (byte) 0x1F, (byte) 0x53, (byte) 0x12 };
	byte[] SCR_EXCHANGE_APDU = { (byte) 0x1F, (byte) 0x53, (byte) 0x15 };
	byte[] SCR_SET_APDU_MODE = { (byte) 0x1F, (byte) 0x53, (byte) 0x16, (byte) 0x00 };
	byte[] SCR_SET_TPDU_MODE = { (byte) 0x1F, (byte) 0x53, (byte) 0x16, (byte) 0x01 };
	byte[] SCR_CARD_STATUS = { (byte) 0x1f, (byte) 0x53, (byte) 0x17 };
	/**
	 * The three select commands differ only in their last byte.
	 */
	byte[] SCR_SELECT_SMART_CARD = { (byte) 0x1F, (byte) 0x53, (byte) 0x20, (byte) 0x30 };
	byte[] SCR_SELECT_SAM1 = { (byte) 0x1F, (byte) 0x53, (byte) 0x20, (byte) 0x31 };
	byte[] SCR_SELECT_SAM2 = { (byte) 0x1F, (byte) 0x53, (byte) 0x20, (byte) 0x32 };
	/**
	 * The smart card response constants are single bytes: two header values and one footer value,
	 * declared separately.
	 */
	byte SCR_RESPONSE_HEADER1 = (byte) 0x02;
	byte SCR_RESPONSE_HEADER2 = (byte) 0x80;
	byte SCR_RESPONSE_FOOTER = (byte) 0xFF;

	/** Memory Switch */
	byte[] MEMORY_SWITCH_START_SETTING = { (byte) 0x1D, (byte) 0x28, (byte) 0x45, (byte) 0x03, (byte) 0x00, (byte) 0x01, (byte) 0x49, (byte) 0x4E };
	/**
	 * Each of these begins with the same three bytes as MSR_GET_SENTINEL_MODE.
	 */
	byte[] MEMORY_SWITCH_TERMINATE_SETTING = { (byte) 0x1D, (byte) 0x28, (byte) 0x45, (byte) 0x04, (byte) 0x00, (byte) 0x02, (byte) 0x4F, (byte) 0x55, (byte) 0x54 };
	byte[] MEMORY_SWITCH_CHANGE = { (byte) 0x1D, (byte) 0x28, (byte) 0x45, (byte) 0x0B, (byte) 0x00, (byte) 0x03 };
}
