/*
 * Each implementation starts its own screen from the context that the tap supplies.
 */
package h2;

import android.content.Context;

/**
 * What a tap on a home-screen feature or a drawer entry does.
 */
public interface ItemClickAction {
    void onClick(Context context);
}
