package ba.optimus.helpers;

/**
 * ESC/POS commands written to the Bluetooth printer before the text they apply to.
 */
public class PrinterCommands {
	/** ESC ! 1: print mode with the small font (font B). */
	public static final byte[] FONT_SIZE_SMALL = { 0x1B, 0x21, 0x01 };
	/** ESC a 0: left justification. */
	public static final byte[] PRINT_LEFT = { 0x1B, 0x61, 0x00 };
	/** ESC a 2: right justification. */
	public static final byte[] PRINT_RIGHT = { 0x1B, 0x61, 0x02 };
}
