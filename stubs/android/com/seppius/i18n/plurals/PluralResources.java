/*
 * Stand-in for the seppius i18n-plurals helper, which picked plural forms (for Russian and other
 * languages) on old Android versions that chose them wrongly. The framework picks them right now,
 * so this reads the quantity strings from R.plurals through Resources.
 */
package com.seppius.i18n.plurals;

import android.content.res.Resources;

public class PluralResources {

    private final Resources resources;

    public PluralResources(Resources resources) {
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return resources.getQuantityString(id, quantity, formatArgs);
    }
}
