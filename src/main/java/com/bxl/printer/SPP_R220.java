/*
 * Sets this mobile model's receipt geometry and turns smart card reader requests into byte
 * commands taken from MobileCommand. addSmartCardRW keeps the reader properties and labels them
 * with the inherited device name and code page. Each getSC method returns the command for one
 * reader operation. getSCReadData frames an APDU behind a one-byte length, and the slot and mode
 * methods return null when no case matches.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;
import com.bxl.services.smartcardrw.SmartCardRWProperties;

import java.nio.ByteBuffer;

public class SPP_R220 extends MobilePrinter {

    /**
     * The width is set first because the next lines read it back: 384 / 12 = 32 chars by default,
     * list "32,42,42", page mode area "384,2400".
     */
    public SPP_R220(POSPrinterProperties posPrinterProperties, String logicalName, String usb) {
        // The base constructor runs before these writes, so the geometry set below overwrites any
        // values it placed in these properties.
        super("SPP-R220", posPrinterProperties, logicalName, usb);
        posPrinterProperties.setRecLineWidth(384);
        posPrinterProperties.setRecLineChars(posPrinterProperties.getRecLineWidth() / 12);
        posPrinterProperties.setRecLineCharsList(posPrinterProperties.getRecLineWidth() / 12 + "," + posPrinterProperties.getRecLineWidth() / 9 + "," + posPrinterProperties.getRecLineWidth() / 9);
        posPrinterProperties.setPageModeArea(posPrinterProperties.getRecLineWidth() + "," + 2400);
    }

    /**
     * Keeps the given properties and fills their description strings from this printer's device
     * name and code page.
     */
    public void addSmartCardRW(final SmartCardRWProperties smartCardRWProperties) {
        this.smartCardRWProperties = smartCardRWProperties;

        this.smartCardRWProperties.setDeviceControlDescription(String.format("%s UnifiedPOS compatible Control, (C) 2014 BIXOLON", "SmartCardRW"));
        this.smartCardRWProperties.setDeviceServiceDescription(String.format("%s Printer UnifiedPOS Compatible Service Driver, (c) 2014 BIXOLON", deviceName));
        this.smartCardRWProperties.setPhysicalDeviceDescription(String.format("BIXOLON %s Printer, %s Version", deviceName, codePage));
        this.smartCardRWProperties.setPhysicalDeviceName(String.format("BIXOLON %s Printer, %s", deviceName, codePage));
    }

    @Override
    public byte[] getSCReadData(final byte[] apdu) {
        // The command array is only read here. For an n-byte command and a 5-byte APDU, the buffer
        // holds n + 6 bytes and is exactly filled, so array() returns the whole frame. A null apdu
        // fails at apdu.length.
        byte[] command = MobileCommand.SCR_EXCHANGE_APDU;
        ByteBuffer byteBuffer = ByteBuffer.allocate(command.length + 1 + apdu.length);
        byteBuffer.put(command);
        // Only the low 8 bits of the length are written, so this byte equals the APDU size only
        // for sizes up to 255.
        byteBuffer.put((byte) apdu.length); // Data Length
        byteBuffer.put(apdu); // Data

        return byteBuffer.array();
    }

    @Override
    public byte[] getSCSlotsData(final int smartCardReaderSlotsNum) {
        byte[] command = null;

        // Bits are tested from bit 31 down, so the highest set bit wins: 0xC0000000 selects the
        // smart card, not SAM1. With none of bits 31, 30 or 29 set, the method returns null.
        if ((smartCardReaderSlotsNum & 0x80000000) == 0x80000000) {
            command = MobileCommand.SCR_SELECT_SMART_CARD;
        } else if ((smartCardReaderSlotsNum & 0x40000000) == 0x40000000) {
            command = MobileCommand.SCR_SELECT_SAM1;
        } else if ((smartCardReaderSlotsNum & 0x20000000) == 0x20000000) {
            command = MobileCommand.SCR_SELECT_SAM2;
        }

        return command;
    }

    @Override
    public byte[] getSCPowerUpData() {
        // The constant array itself is returned, not a copy, so callers share it with
        // MobileCommand.
        return MobileCommand.SCR_POWER_UP;
    }

    @Override
    public byte[] getSCPowerDownData() {
        return MobileCommand.SCR_POWER_DOWN;
    }

    @Override
    public byte[] getSCStatusData() {
        return MobileCommand.SCR_CARD_STATUS;
    }

    @Override
    public byte[] getSCIsoEmvModeData(final int iSOEMVMode) {
        byte[] command = null;

        // A value of 1 picks TPDU mode and 2 picks APDU mode; any other value leaves the result
        // null.
        switch (iSOEMVMode) {
            case 1:
                command = MobileCommand.SCR_SET_TPDU_MODE;
                break;

            case 2:
                command = MobileCommand.SCR_SET_APDU_MODE;
                break;

            default:
                break;
        }

        return command;
    }
}
