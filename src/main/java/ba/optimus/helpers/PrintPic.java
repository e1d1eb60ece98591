/*
 * Keeps one shared instance, and getLength returns length truncated to int plus 20, so 37.8 gives
 * 57.
 */
package ba.optimus.helpers;

public class PrintPic {
	private static PrintPic instance = new PrintPic();
	public float length = 0;
	private PrintPic() {

	}

	public static PrintPic getInstance() {
		return instance;
	}

	public int getLength() {
		return ((int) length) + 20;
	}
}
