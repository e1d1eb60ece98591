/*
 * A holder of the shared JavaPOS state and descriptions: each getter returns its field and each
 * setter overwrites it with no checks. No rule between state, claimed, deviceEnabled and
 * powerState is enforced here, so keeping them consistent is left to the calling service.
 */
package com.bxl.services;

import jpos.JposConst;

/**
 * The JavaPOS properties every device service shares. CommonService creates the subclass that
 * matches the service in open and answers the common getters from it.
 */
public class CommonProperties {
	/**
	 * A new instance reports closed, unclaimed, disabled and unknown power until the service
	 * changes these fields.
	 */
	private int state = JposConst.JPOS_S_CLOSED;
	private boolean claimed = false;
	private boolean deviceEnabled = false;
	/**
	 * freezeEvents is private and has only a getter, so it reads false for every instance.
	 */
	private boolean freezeEvents = false;
	private int powerState = JposConst.JPOS_PS_UNKNOWN;
	/**
	 * The descriptions and the health text start as empty text rather than null, so their getters
	 * return null only after a setter was given null.
	 */
	private String checkHealthText = "";

	private String deviceControlDescription = "";
	private String deviceServiceDescription = "";
	/**
	 * JavaPOS version numbers read major * 1000000 + minor * 1000 + build: 1014000 is 1.14.0.
	 */
	private int deviceServiceVersion = 1014000;
	private String physicalDeviceDescription = "";
	private String physicalDeviceName = "";

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isClaimed() {
		return claimed;
	}

	public void setClaimed(boolean claimed) {
		this.claimed = claimed;
	}

	public boolean isDeviceEnabled() {
		return deviceEnabled;
	}

	public void setDeviceEnabled(boolean deviceEnabled) {
		this.deviceEnabled = deviceEnabled;
	}

	public boolean isFreezeEvents() {
		return freezeEvents;
	}

	public int getPowerState() {
		return powerState;
	}

	public void setPowerState(int powerState) {
		this.powerState = powerState;
	}

	public String getCheckHealthText() {
		return checkHealthText;
	}

	public void setCheckHealthText(String checkHealthText) {
		this.checkHealthText = checkHealthText;
	}

	public void setDeviceControlDescription(String deviceControlDescription) {
		this.deviceControlDescription = deviceControlDescription;
	}

	public String getDeviceServiceDescription() {
		return deviceServiceDescription;
	}

	public void setDeviceServiceDescription(String deviceServiceDescription) {
		this.deviceServiceDescription = deviceServiceDescription;
	}

	/**
	 * There is no setter, so every subclass reports the same version number.
	 */
	public int getDeviceServiceVersion() {
		return deviceServiceVersion;
	}

	public String getPhysicalDeviceDescription() {
		return physicalDeviceDescription;
	}

	public void setPhysicalDeviceDescription(String physicalDeviceDescription) {
		this.physicalDeviceDescription = physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() {
		return physicalDeviceName;
	}

	public void setPhysicalDeviceName(String physicalDeviceName) {
		this.physicalDeviceName = physicalDeviceName;
	}
}
