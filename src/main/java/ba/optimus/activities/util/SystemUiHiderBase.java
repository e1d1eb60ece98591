/*
 * Concrete subclass of SystemUiHider that adds nothing to its listener handling.
 */
package ba.optimus.activities.util;

public class SystemUiHiderBase extends SystemUiHider {


}
