package com.bxl.config.util;

/**
 * A BIXOLON Bluetooth device found by discovery. Two entries are the same device when their
 * addresses match, so the found set keeps one entry per device.
 */
public final class BXLBluetoothDevice {
    private final String name;
    private final String address;
    /** Short.MIN_VALUE when the discovery broadcast carried no signal strength. */
    private final short rssi;

    public BXLBluetoothDevice(String name, String address, short rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BXLBluetoothDevice)) {
            return false;
        }
        BXLBluetoothDevice other = (BXLBluetoothDevice) o;
        return address == null ? other.address == null : address.equals(other.address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
