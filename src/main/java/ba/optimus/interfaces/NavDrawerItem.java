/*
 * Read-only contract exposing an enabled flag, an integer id and type, and a label.
 */
package ba.optimus.interfaces;

public interface NavDrawerItem {
    public boolean isEnabled();

    public int getId();

    public int getType();

    public String getLabel();
}
