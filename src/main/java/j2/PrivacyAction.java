/*
 * Item action that starts the vulnerabilities screen, with no extras, from the context of the
 * tapped item.
 */
package j2;

import android.content.Context;
import android.content.Intent;

import com.pelnovio.app.activity.VulnerabilitiesActivity;

import h2.ItemClickAction;

/**
 * Opens the privacy check ("prevent").
 */
public class PrivacyAction implements ItemClickAction {
    @Override
    public void onClick(Context context) {
        context.startActivity(new Intent(context, VulnerabilitiesActivity.class));
    }
}
