package ba.optimus.helpers;

import android.content.Context;

import com.fenvilia.config.editor.BXLConfigLoader;

/**
 * Opens the Bixolon printer configuration (the JavaPOS entries of com.fenvilia's config loader) for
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
