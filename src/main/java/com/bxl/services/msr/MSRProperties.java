/*
 * A holder of the MSR reader's settings and the last card's track data. Only the three track data
 * fields have setters, so the read settings and sentinels keep their initial values: all three
 * tracks, sentinels not sent, no encryption and data events off.
 */
package com.bxl.services.msr;

import com.bxl.services.CommonProperties;

import jpos.MSRConst;

/**
 * MSR properties: which tracks are read, how sentinels are sent, and the last card's track data.
 * The sentinels are the ISO 7811 ones: '%' ... '?' on track 1, ';' ... '?' on tracks 2 and 3.
 */
public class MSRProperties extends CommonProperties {
	private int tracksToRead = MSRConst.MSR_TR_1_2_3;
	/**
	 * The reader reports that it can send sentinels, but transmitSentinels is false, so by the
	 * JavaPOS meaning of that property the track data comes without them.
	 */
	private boolean capTransmitSentinels = true;
	private boolean transmitSentinels = false;
	private int dataEncryptionAlgorithm = MSRConst.MSR_DE_NONE;
	private boolean dataEventEnabled = false;

	/**
	 * Each sentinel is a one-byte array, and the getters return these arrays themselves, so a
	 * caller that writes into one changes the stored sentinel.
	 */
	private byte[] track1SentinelHeader = { '%' };
	private byte[] track1SentinelTail = { '?' };
	private byte[] track2SentinelHeader = { ';' };
	private byte[] track2SentinelTail = { '?' };
	private byte[] track3SentinelHeader = { ';' };
	private byte[] track3SentinelTail = { '?' };

	/**
	 * Track data starts as empty arrays rather than null, and each setter keeps the array
	 * reference it is given without copying it.
	 */
	private byte[] track1Data = new byte[0];
	private byte[] track2Data = new byte[0];
	private byte[] track3Data = new byte[0];

	public int getTracksToRead() {
		return tracksToRead;
	}

	public boolean isCapTransmitSentinels() {
		return capTransmitSentinels;
	}

	public boolean isTransmitSentinels() {
		return transmitSentinels;
	}

	public int getDataEncryptionAlgorithm() {
		return dataEncryptionAlgorithm;
	}

	public boolean isDataEventEnabled() {
		return dataEventEnabled;
	}

	public byte[] getTrack1SentinelHeader() {
		return track1SentinelHeader;
	}

	public byte[] getTrack1SentinelTail() {
		return track1SentinelTail;
	}

	public byte[] getTrack2SentinelHeader() {
		return track2SentinelHeader;
	}

	public byte[] getTrack2SentinelTail() {
		return track2SentinelTail;
	}

	public byte[] getTrack3SentinelHeader() {
		return track3SentinelHeader;
	}

	public byte[] getTrack3SentinelTail() {
		return track3SentinelTail;
	}

	public void setTrack1Data(byte[] track1Data) {
		this.track1Data = track1Data;
	}

	public void setTrack2Data(byte[] track2Data) {
		this.track2Data = track2Data;
	}

	public void setTrack3Data(byte[] track3Data) {
		this.track3Data = track3Data;
	}
}
