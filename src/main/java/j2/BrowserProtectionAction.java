/*
 * Item action that starts the URL scanning screen, with no extras, from the context of the tapped
 * item.
 */
package j2;

import android.content.Context;
import android.content.Intent;

import com.pelnovio.app.activity.UrlScanActivity;

import h2.ItemClickAction;

/**
 * Opens the URL check ("browser protection").
 */
public class BrowserProtectionAction implements ItemClickAction {
    @Override
    public void onClick(Context context) {
        context.startActivity(new Intent(context, UrlScanActivity.class));
    }
}
