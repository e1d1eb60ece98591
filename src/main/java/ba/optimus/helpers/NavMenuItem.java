package ba.optimus.helpers;

import ba.optimus.interfaces.NavDrawerItem;

/**
 * A clickable drawer row: its menu id, which also picks its count badge in NavDrawerAdapter, and
 * its title.
 */
public class NavMenuItem implements NavDrawerItem {

    public static final int ITEM_TYPE = 1;

    private int id;
    private String label;

    public NavMenuItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getType() {
        return ITEM_TYPE;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
