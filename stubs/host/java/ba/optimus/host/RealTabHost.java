/*
 * The host's part (not a stand-in for app code): Robolectric's own TabHost shadow keeps the tabs in a list and puts
 * each tab's indicator into the tab host itself, not into its tab strip, so the tabs' titles lie one over another
 * and take no tap. These shadows, named in robolectric.properties, let Android's own TabHost and TabSpec run, as on
 * a device: the indicators stand side by side in the strip and a tap shows the tab's page.
 */
package ba.optimus.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
