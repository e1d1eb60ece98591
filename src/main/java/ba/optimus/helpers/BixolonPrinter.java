package ba.optimus.helpers;

import android.content.Context;

import com.bxl.config.editor.BXLConfigLoader;

/**
 * Opens the Bixolon printer configuration (the JavaPOS entries of com.bxl's config loader) for
 * the given context: the stored file, or a new empty list when there is none yet.
 */
public class BixolonPrinter {
	public BixolonPrinter(Context context) {
		BXLConfigLoader configLoader = new BXLConfigLoader(context);
		try {
			configLoader.openFile();
		} catch (Exception e) {
			configLoader.newFile();
		}
	}
}
