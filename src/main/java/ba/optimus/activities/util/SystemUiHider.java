package ba.optimus.activities.util;

/**
 * Holds the visibility listener. The listener interface declares no methods here.
 */
public abstract class SystemUiHider {
	protected OnVisibilityChangeListener mOnVisibilityChangeListener;


	/**
	 * A callback interface used to listen for system UI visibility changes.
	 */
	public interface OnVisibilityChangeListener {

	}

	// A dummy no-op callback for use when there is no other listener set.
	private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {

	};


	/**
	 * Sets the system UI visibility change listener.
	 */
	public void setOnVisibilityChangeListener(
			OnVisibilityChangeListener listener) {
		// A null listener becomes the shared no-op one, so the field is never null after this
		// call.
		if (listener == null) {
			listener = sDummyListener;
		}

		mOnVisibilityChangeListener = listener;
	}

}
