/*
 * SystemUiHiderBase subclass tied to the Honeycomb API level, adding no behaviour.
 */
package ba.optimus.activities.util;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {
	

}
