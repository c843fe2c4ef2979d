/*
 * Item action that starts the cache cleaning screen, with no extras, from the context of the
 * tapped item.
 */
package j2;

import android.content.Context;
import android.content.Intent;

import com.pelnovio.app.activity.CleanCacheActivity;

import h2.ItemClickAction;

/**
 * Opens the cache cleaner.
 */
public class CleanAction implements ItemClickAction {
    @Override
    public void onClick(Context context) {
        context.startActivity(new Intent(context, CleanCacheActivity.class));
    }
}
