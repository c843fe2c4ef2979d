/*
 * One callback that carries out a tool's action against an activity.
 */
package tools;

import android.app.Activity;

/**
 * What a tap on an advanced tool does.
 */
public interface ToolAction {
    void execute(Activity activity);
}
