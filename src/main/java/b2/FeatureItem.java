/*
 * Holds one tile's icon and title resource ids and its click action. The public fields are set
 * once by the constructor, and the getters only read them.
 */
package b2;

import h2.ItemClickAction;

/**
 * One tile of the home screen's feature grid.
 */
public class FeatureItem {

    public int iconResId;
    public int titleResId;
    public ItemClickAction action;

    public FeatureItem(int iconResId, int titleResId, ItemClickAction action) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.action = action;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public ItemClickAction getAction() {
        return action;
    }
}
