/*
 * Holds the Android resource ids of one tools row and the ToolAction that runs when the row is
 * tapped. The fields are public, so direct access and the getters see the same values.
 */
package model;

import tools.ToolAction;

/**
 * A row of the advanced tools list: icon, title and summary resources and what a tap does.
 */
public class ToolItem {
    public int iconRes;
    public int title;
    public int summary;
    public ToolAction action;

    public ToolItem(int iconRes, int title, int summary, ToolAction action) {
        this.iconRes = iconRes;
        this.title = title;
        this.summary = summary;
        this.action = action;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitle() {
        return title;
    }

    public int getSummary() {
        return summary;
    }

    public ToolAction getAction() {
        return action;
    }
}
