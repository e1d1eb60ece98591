package ba.optimus.helpers;

import ba.optimus.interfaces.NavDrawerItem;

/**
 * A drawer section header: a title over the items that follow it. It cannot be clicked.
 */
public class NavMenuSection implements NavDrawerItem {

    public static final int SECTION_TYPE = 0;

    private int id;
    private String label;

    public NavMenuSection(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getType() {
        return SECTION_TYPE;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
