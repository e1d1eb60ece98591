/*
 * Stand-in for TagView's Tag (com.github.Cutta:TagView, not served by any registry): one chip of a
 * TagView, a plain holder of what the app sets.
 */
package com.cunoraz.tagview;

import android.graphics.Color;

public class Tag {

    public int id;
    public String text;
    /** Background colour of the chip. */
    public int layoutColor = Color.GRAY;
    public boolean isDeletable;

    public Tag(String text) {
        this.text = text;
    }
}
