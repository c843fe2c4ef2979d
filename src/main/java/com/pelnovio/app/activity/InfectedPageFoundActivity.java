/*
 * Warns that a web page was found infected and lets the user either unload the page or ignore the
 * warning. The event arrives as a parcel under infected_page_parcel in the launching intent, and
 * its URL is shown in the message. Each button calls the matching method on the event and then
 * closes the screen.
 */
package com.pelnovio.app.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.telnolin.android.malwaredetection.InfectedWebPageFoundEvent;

public class InfectedPageFoundActivity extends Activity {

    /**
     * Read from the intent extras in onCreate. Both button handlers call into it, so it must be
     * set before any click.
     */
    public InfectedWebPageFoundEvent infectedPageEvent;

    public final void ignoreAndFinish() {
        infectedPageEvent.ignore();
        finishActivity();
    }

    public final void unloadAndFinish() {
        infectedPageEvent.unload();
        finishActivity();
    }

    /**
     * From Lollipop on, finishAndRemoveTask also removes the task from the recent apps list; older
     * versions only finish the activity.
     */
    public void finishActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else{
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application myApplication =(application)getApplication();
	myApplication.isPro();

        setContentView(R.layout.activity_security_warning);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set portrait mode

        // Requires extras: with none, getExtras returns null and this line throws.
        infectedPageEvent = getIntent().getExtras().getParcelable("infected_page_parcel");

        TextView v = findViewById(R.id.infected_webpage_message3);
        String text = getString(R.string.infected_webpage_message1) + "\n" + infectedPageEvent.getUrl();
        v.setText(text);

        Button unloadButton = findViewById(R.id.close_button);
        unloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unloadAndFinish();
            }
        });

        Button ignoreButton = findViewById(R.id.ignore_button);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreAndFinish();
            }
        });
    }
}
