/*
 * Sets the receipt geometry for a 384-dot line and turns smart-card reader requests into fixed
 * command arrays, with addSmartCardRW filling that reader's description properties from the device
 * name and code page that the constructor stored.
 */
package com.bxl.printer;

import com.bxl.services.posprinter.POSPrinterProperties;
import com.bxl.services.smartcardrw.SmartCardRWProperties;

import java.nio.ByteBuffer;

public class SPP_R210 extends MobilePrinter {
	public SPP_R210(POSPrinterProperties properties,
                    String codePage, String physicalDeviceName) {
        super("SPP-R210", properties, codePage, physicalDeviceName);

		// With 384 dots, integer division gives 384/12 = 32 and 384/9 = 42, so the list becomes
		// "32,42,42" and the page-mode area becomes "384,2400".
		properties.setRecLineWidth(384);
		properties.setRecLineChars(properties.getRecLineWidth() / 12);
		properties.setRecLineCharsList(properties.getRecLineWidth() / 12 + ","
				+ properties.getRecLineWidth() / 9 + ","
				+ properties.getRecLineWidth() / 9);
		properties.setPageModeArea(properties.getRecLineWidth() + ",2400");
	}

    /**
     * Relies on deviceName and codePage already being set by the constructor, so it must be called
     * on a constructed instance.
     */
    public void addSmartCardRW(SmartCardRWProperties properties) {
        smartCardRWProperties = properties;

        // Initialize properties
        smartCardRWProperties
                .setDeviceControlDescription(String.format(
                        "%s UnifiedPOS compatible Control, (C) 2014 ACME",
                        "SmartCardRW"));
        smartCardRWProperties
                .setDeviceServiceDescription(String
                        .format("%s Printer UnifiedPOS Compatible Service Driver, (c) 2014 ACME",
                                deviceName));
        smartCardRWProperties.setPhysicalDeviceDescription(String.format(
                "ACME %s Printer, %s Version", deviceName, codePage));
        smartCardRWProperties.setPhysicalDeviceName(String.format(
                "ACME %s Printer, %s", deviceName, codePage));
    }

    @Override
    public byte[] getSCReadData(byte[] data) {
        // The frame is the command bytes, one length byte, then the payload; a 3-byte payload
        // yields cmd.length + 4 bytes with 0x03 in the length slot.
        byte[] cmd = MobileCommand.SCR_EXCHANGE_APDU;
        ByteBuffer buffer = ByteBuffer.allocate(cmd.length + 1 + data.length);
        buffer.put(cmd);
        buffer.put((byte) data.length);
        buffer.put(data);
        return buffer.array();
    }

    @Override
    public byte[] getSCSlotsData(int slots) {
        // The bits are tested from the highest down, so 0xC0000000 selects the smart card, not
        // SAM1; with none of the top three bits set, the result is null.
        if ((slots & 0x80000000) == 0x80000000) {
            return MobileCommand.SCR_SELECT_SMART_CARD;
        } else if ((slots & 0x40000000) == 0x40000000) {
            return MobileCommand.SCR_SELECT_SAM1;
        } else if ((slots & 0x20000000) == 0x20000000) {
            return MobileCommand.SCR_SELECT_SAM2;
        }
        return null;
    }

    @Override
    public byte[] getSCPowerUpData() {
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
    public byte[] getSCIsoEmvModeData(int iCCEmvMode) {
        // Only 1 (TPDU) and 2 (APDU) map to commands; any other mode gives null.
        switch (iCCEmvMode) {
            case 1:
                return MobileCommand.SCR_SET_TPDU_MODE;

            case 2:
                return MobileCommand.SCR_SET_APDU_MODE;

            default:
                return null;
        }
    }
}
