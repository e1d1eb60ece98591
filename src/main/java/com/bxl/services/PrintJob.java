/*
 * Holds one block of bytes to send, together with its output ID and two flags. Fields are final,
 * and the shorter constructors set the missing flags to false. The buffer is stored by reference,
 * not copied.
 */
package com.bxl.services;

public class PrintJob {
	
	private final byte[] output;
	private final int outputID;
	private final boolean countDown;
	private final boolean isPageMode;

	public PrintJob(int outputID, byte[] buffer) {
		this.outputID = outputID;
		// A caller that changes the array after queuing the job changes what getOutput returns.
		this.output = buffer;
		this.countDown = false;
		this.isPageMode = false;
	}

	public PrintJob(int outputID, byte[] buffer, boolean countDown) {
		this.outputID = outputID;
		this.output = buffer;
		this.countDown = countDown;
		this.isPageMode = false;
	}
	
	public PrintJob(int outputID, byte[] buffer, boolean countDown, boolean isPageMode) {
		this.outputID = outputID;
		this.output = buffer;
		this.countDown = countDown;
		this.isPageMode = isPageMode;
	}
	
	public byte[] getOutput() {
		return output;
	}
	
	public int getOutputID() {
		return outputID;
	}
	
	public boolean isCountDown() {
		return countDown;
	}

	public boolean isPageMode() {
		return isPageMode;
	}
}
