/*
 * Sets up the BK3-3 model with a 576-dot receipt line and a 576 by 1662 page mode area, and builds
 * eject and presenter-status commands only when the properties report a presenter.
 */
package com.bxl.printer;

import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.log.LogService;
import com.bxl.services.posprinter.POSPrinterProperties;

public class BK3_3 extends POSPrinter {
	private static final String TAG = BK3_3.class.getSimpleName();

	public BK3_3(POSPrinterProperties properties, String address, String deviceBus) {
		super("BK3-3", properties, address, deviceBus);

		// init model
		properties.setRecLineWidth(576);
		properties.setRecLineChars(properties.getRecLineWidth() / 12);
		// 576/12 = 48 and 576/9 = 64, giving "48,64,64".
		properties.setRecLineCharsList((properties.getRecLineWidth() / 12) + "," + (properties.getRecLineWidth() / 9) + "," + (properties.getRecLineWidth() / 9));
		// page mode area: line width x 1662 dots
		properties.setPageModeArea(properties.getRecLineWidth() + ",1662");
	}

	// //////////////////////////////sync to JavaPOS///////////////////////////////////
	@Override
	public byte[] getEjectPaperData(int paperOption) {
		LogService.LogD(2, TAG, "++ getEjectPaperData");

		// only printers with a presenter support eject
		if (properties.getPresenter()) {
			// Clearing the shared emulator buffer first makes PopAll return only this command.
			EscPosEmul.getInstance().BufferClear();

			// A positive return means bytes were queued; without a presenter, or when nothing is
			// queued, the method returns null.
			if ((0L < EscPosEmul.getInstance().AddGSe_EjectPaper((byte) paperOption))) {
				return EscPosEmul.getInstance().PopAll();
			}
		}

		return null;
	}

	@Override
	public byte[] getPresenterStatusData() {
		LogService.LogD(2, TAG, "++ getPresenterStatusData");

		if (properties.getPresenter()) {
			EscPosEmul.getInstance().BufferClear();

			if ((0L < EscPosEmul.getInstance().AddGSe_PresenterStatus())) {
				return EscPosEmul.getInstance().PopAll();
			}
		}

		return null;
	}

	@Override
	public byte[] getMarkFeedData(int type) {
		// Null means this model builds no mark feed command.
		return null;
	}
}
