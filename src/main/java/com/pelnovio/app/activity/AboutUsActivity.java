/*
 * Shows the about screen and turns taps on its four rows into outgoing intents: a browser chooser
 * for the website, a mail chooser, the page named by facebook_page_url, and a store page. onCreate
 * inflates the layout and gives each row a click listener. Each listener calls a static launch
 * helper, which forwards to the matching instance method. The social and store paths first check
 * which packages are installed and fall back to a plain web URL when the native app is missing.
 * The BaseActivity hooks stay empty, so all view setup lives in onCreate.
 */
package com.pelnovio.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnovio.app.R;

import app.form.BaseActivity;

import java.util.List;

public class AboutUsActivity extends BaseActivity {

    /**
     * Hands the screen's title string resource to BaseActivity.
     */
    public AboutUsActivity() {
        super(R.string.about_us_title);
    }

    /**
     * Static entry points used by the click listeners in onCreate; each one forwards to the
     * instance method on the activity it is given.
     */
    public static void launchWebsite(AboutUsActivity activity) { activity.openWebsite(); }
    public static void launchMail(AboutUsActivity activity) { activity.sendEmail(); }
    public static void launchFacebook(AboutUsActivity activity) { activity.openFacebook(); }
    public static void launchStore(AboutUsActivity activity) { activity.openPlayStore(); }

    public final void openWebsite() {

        Log.d("SettingsFragment", "Trying to open website url");
        Intent intentCheckUpdate = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.website_url)));
        // Wrapping the intent in a chooser makes the system show the app picker every time, even
        // when a default browser is set.
        startActivity(Intent.createChooser(intentCheckUpdate, "Browser"));

    }

    public final void openFacebookPage() {

        Intent fbIntent = null;
        try {
            // getPackageInfo throws NameNotFoundException when package com.facebook.katana is not
            // installed, and the catch then builds a plain web intent instead.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String facebookUrl = getString(R.string.facebook_page_url);
            fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
        } catch (Exception e) {
            //normal web url
            String facebookUrl = getString(R.string.facebook_page_url);
            fbIntent = new Intent(Intent.ACTION_VIEW);
            fbIntent.setData(Uri.parse(facebookUrl));
        }

        // Both branches assign fbIntent, so it is never null here.
        startActivity(fbIntent);
    }

    public final void openFacebook() {

        Log.d("SettingsFragment", "Trying to fb url");

        openFacebookPage();


    }

    public final void openPlayStore() {
        getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=1234567890123456789"));
        boolean found = false;
        PackageManager packageManager = getPackageManager();
        // Lists every activity that can handle the market URI, so the one from package
        // com.android.vending can be picked out explicitly instead of through a chooser.
        final List<ResolveInfo> otherApps = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // Yeah, we got this far, let's mark our victory and launch this thing.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Setting the component pins the intent to that exact activity, so no other market
                // handler can receive it.
                intent.setComponent(componentName);
                found = true;
                startActivity(intent);
                break;
            }
        }

        // Reached when no handler from com.android.vending exists, including when the query
        // returns an empty list; the same page is then opened as an https URL.
        if (!found) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789"));
            startActivity(intent);
        }
    }

    public final void sendEmail() {

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        // EXTRA_EMAIL must be a String array. The single address comes from the email_address
        // resource, and the subject and body start empty.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address)});
        email.putExtra(Intent.EXTRA_SUBJECT, "");
        email.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(email, "Mail"));

    }

    /**
     * Left empty; onCreate below inflates the layout and binds every listener itself.
     */
    @Override
    public void setupOptional() {

    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void bindViews() {



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null and the
        // setOnClickListener calls throw.
        setContentView(R.layout.at_about_us);

        LinearLayout websiteLayout = findViewById(R.id.websiteLayout);
        LinearLayout mailLayout = findViewById(R.id.mailLayout);
        // The social row is a RelativeLayout, unlike the other three, so this declared type must
        // match the view in the layout file or a ClassCastException follows.
        RelativeLayout fbLayout = findViewById(R.id.fbLayout);
        LinearLayout storeLayout = findViewById(R.id.storeLayout);

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutUsActivity.launchWebsite(AboutUsActivity.this);
            }
        });
        mailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutUsActivity.launchMail(AboutUsActivity.this);
            }
        });

        fbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutUsActivity.launchFacebook(AboutUsActivity.this);
            }
        });

        storeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutUsActivity.launchStore(AboutUsActivity.this);
            }
        });


    }
}
