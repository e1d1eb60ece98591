/*
 * Base for impact dot models. Its constructor turns off the page mode capability after the
 * superclass sets up, and its overrides build commands through the shared EscPosEmul and PosImage
 * singletons. Cutting always yields the same emulator cut command, while barcode, clear-print-area
 * and page mode printing return null. Both bitmap overloads map the JavaPOS alignment to 0, 1 or 2
 * and render with MakeESCStar; they differ only in the image source and two fixed numeric
 * arguments.
 */
package com.bxl.printer;

import android.graphics.Bitmap;

import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.emul.image.PosImage;
import com.bixolon.commonlib.log.LogService;
import com.bxl.services.posprinter.POSPrinterProperties;

import jpos.POSPrinterConst;

public abstract class ImpactDotPrinter extends POSPrinter {
	private static final String TAG_EXTEND = ImpactDotPrinter.class.getSimpleName();

	/**
	 * POS impact dot printer
	 */
	public ImpactDotPrinter(String printerName, POSPrinterProperties properties, String address, String deviceBus) {
		// The capability is set after super(...), so this value is the one that remains.
		super(printerName, properties, address, deviceBus);

		// for Impact dot printer model
		properties.setCapRecPageMode(false);
	}

	// //////////////////////////////sync to JavaPOS///////////////////////////////////
	@Override
	public byte[] getCutPaperData(int paperOption) {
		LogService.LogD(2, TAG_EXTEND, "++ getCutPaperData(ImpactDot)");
		// Clearing the shared buffer first makes PopAll return only this command; paperOption is
		// not read, so every cut option gives the same bytes.
		EscPosEmul.getInstance().BufferClear();

		if (0L < (EscPosEmul.getInstance().AddGSV_Cutting())) {
			return EscPosEmul.getInstance().PopAll();
		}

		return null;
	}

	@Override
	public byte[] getBarCodeData(String data, int symbology, int height, int width, int alignment, int textPosition) throws IllegalArgumentException {
		// Every symbology gets null, so callers must treat null as no barcode data.
		LogService.LogD(2, TAG_EXTEND, "The printer does not support barcode");
		return null;
	}

	@Override
	public byte[] getBitmapData(Bitmap bitmap, int width, int alignment, int level, int options, int horizontalPos) {
		LogService.LogD(2, TAG_EXTEND, "++ getBitmapData(ImpactDot)");

		int param_alignment = 0;

		// Example: PTR_BM_CENTER gives 1; any value other than the three listed constants gives 0,
		// the same as left.
		switch (alignment) {
			case POSPrinterConst.PTR_BM_LEFT:
				param_alignment = 0;
				break;

			case POSPrinterConst.PTR_BM_CENTER:
				param_alignment = 1;
				break;

			case POSPrinterConst.PTR_BM_RIGHT:
				param_alignment = 2;
				break;

			default:
				param_alignment = 0;
				break;
		}

		// Clearing the shared image buffer first makes PopAll return only this image.
		PosImage.getInstance().BufferClear();

		// Null results when the bitmap fails to load or MakeESCStar queues no bytes.
		if (PosImage.getInstance().Load(bitmap)) {
			PosImage.getInstance().MakeESCStar(width, param_alignment, horizontalPos, 0, 240, 40, level);

			if (0 < PosImage.getInstance().BufferSize()) {
				return PosImage.getInstance().PopAll();
			}
		}

		return null;
	}

	@Override
	public byte[] getClearPrintAreaData() {
		// Impact dot printer not supports
		return null;
	}

	@Override
	public byte[] getPageModePrintData(int type) {
		// Impact dot printer model does not support page mode
		return null;
	}

	@Override
	public byte[] getBitmapData(String fileName, int width, int alignment, int level, int options, int horizontalPos) throws IllegalArgumentException {
		LogService.LogD(2, TAG_EXTEND, "++ getBitmapData(ImpactDot)");

		int param_alignment = 0;

		switch (alignment) {
			case POSPrinterConst.PTR_BM_LEFT:
				param_alignment = 0;
				break;
			case POSPrinterConst.PTR_BM_CENTER:
				param_alignment = 1;
				break;
			case POSPrinterConst.PTR_BM_RIGHT:
				param_alignment = 2;
				break;

			default:
				param_alignment = 0;
				break;
		}

		PosImage.getInstance().BufferClear();

		// Same flow as the Bitmap overload, but the image comes from a file name and two of the
		// MakeESCStar arguments differ.
		if (PosImage.getInstance().Load(fileName)) {
			PosImage.getInstance().MakeESCStar(width, param_alignment, horizontalPos, 0, 127, 127, level);

			if (0 < PosImage.getInstance().BufferSize()) {
				return PosImage.getInstance().PopAll();
			}
		}

		return null;
	}
}
