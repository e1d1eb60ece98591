package com.bxl.config.simple.editor;

import android.content.Context;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import jpos.JavaPOSContext;
import jpos.config.JposEntry;
import jpos.config.simple.xml.XercesRegPopulator;

/**
 * Keeps the JposEntry list of the JavaPOS configuration file, jpos.xml in the files folder of the
 * context set in JavaPOSContext, and reads and writes that file with the JavaPOS XML populator.
 */
public class JposEntryManager {
	private static final String FILE_NAME = "jpos.xml";

	private final XercesRegPopulator populator = new XercesRegPopulator();
	private final JposEntryList jposEntryList = new JposEntryList();

	private String getFileName() {
		Context context = JavaPOSContext.getInstance().getContext();
		return new File(context.getFilesDir(), FILE_NAME).getAbsolutePath();
	}

	/**
	 * Replaces the list with the entries of the file. Throws when the file is missing or cannot be
	 * read; the list is then left as it was.
	 */
	public void openFile() throws Exception {
		populator.load(getFileName());
		if (populator.getLastLoadException() != null) {
			throw populator.getLastLoadException();
		}
		jposEntryList.clear();
		Enumeration entries = populator.getEntries();
		while (entries.hasMoreElements()) {
			jposEntryList.add((JposEntry) entries.nextElement());
		}
	}

	/** Starts an empty list; the file is written only by saveFile. */
	public void newFile() {
		jposEntryList.clear();
	}

	/** Writes the list to the file. */
	public void saveFile() throws Exception {
		populator.save(jposEntryList.getEntries(), getFileName());
	}

	public JposEntryList getJposEntryList() {
		return jposEntryList;
	}

	public void addJposEntry(JposEntry entry) {
		jposEntryList.add(entry);
	}

	public void removeJposEntry(JposEntry entry) {
		jposEntryList.remove(entry);
	}

	/**
	 * The entries in the order they were read or added.
	 */
	public static class JposEntryList {
		private final Vector<JposEntry> entries = new Vector<JposEntry>();

		public Enumeration<JposEntry> getEntries() {
			return entries.elements();
		}

		public JposEntry getEntries(int index) {
			return entries.get(index);
		}

		public int size() {
			return entries.size();
		}

		void add(JposEntry entry) {
			entries.add(entry);
		}

		void remove(JposEntry entry) {
			entries.remove(entry);
		}

		void clear() {
			entries.clear();
		}
	}
}
