/*
 * Lists platform vulnerabilities read from an XML resource. It keeps only those whose SDK range
 * includes the running device and that are not already marked fixed in the "VULNERABILITY"
 * preferences. Each row's fix button records the fix, removes the row, and shows a progress dialog
 * that turns into a success dialog after 1.5 s. The activity's vulnerabilities list is the single
 * source shared by the adapter and the click listener, so a row disappears once
 * notifyDataSetChanged runs. When the last item goes, an all-fixed flag is saved. Confirming the
 * dialog then opens a rating dialog, and choosing a rating starts a report email.
 */
package com.pelnovio.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.form.BaseActivity;

import com.pelnovio.app.R;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.OptAnimationLoader;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SuccessTickView;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import model.Vulnerability;
import rating.RatingDialogBuilder;
import rating.RatingListener;

public class VulnerabilitiesActivity extends BaseActivity implements RatingListener {

    /**
     * Backing list for every row. The adapter reads this field directly, so it must be reassigned
     * before the adapter is created and mutated only on the UI thread.
     */
    public List<Vulnerability> vulnerabilities;

    public VulnerabilityAdapter adapter;

    public ListView listView;

    /**
     * Passes the title string resource to BaseActivity.
     */
    public VulnerabilitiesActivity() {
        super(R.string.title_vulnerabilities_activity);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vulnerabilities);
        setupListView();
    }

    public void onPrepare() {

    }

    public void onRefresh() {

    }

    public void onRelease() {

    }

    /**
     * The selected rating value is ignored, so any rating passed to this listener starts the
     * report email.
     */
    @Override public void onRatingSelected(int i) {
        sendReportEmail();
    }

    /**
     * One listener is shared by every row's fix button. The row is found from the clicked view,
     * not from a stored index, so reused row views still map to the right item.
     */
    public View.OnClickListener fixClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {

            // getPositionForView walks up from the button to its row. It returns INVALID_POSITION
            // if the row has already scrolled away or been detached.
            int position = listView.getPositionForView(view);

            if (position != ListView.INVALID_POSITION) {

                Log.d("VulnerabilitiesActivity", "position: " + position);
                Vulnerability vulnerability = null;
                // An out-of-range position leaves vulnerability null, and the click is then
                // ignored.
                try {
                    vulnerability = vulnerabilities.get(position);
                } catch (Exception e) {
                }
                if (vulnerability == null) {
                    return;
                }

                int vulnerabilityId = vulnerability.getId();

                SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                        "VULNERABILITY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // The key joins a fixed prefix with the id: id 7 gives "PREF_VULNERABILITY_ID_7",
                // the same key loadVulnerabilities checks to skip fixed items on the next load.
                editor.putBoolean("PREF_VULNERABILITY_ID_" + vulnerabilityId, true);

                editor.apply();

                // Removing by index shifts every later item down by one, which is why positions
                // are recomputed from the view on each click.
                vulnerabilities.remove(position);
                adapter.notifyDataSetChanged();

                // The same editor is reused: the all-fixed flag is added after apply() and written
                // synchronously by commit(), which also carries the per-item flag.
                if (vulnerabilities.size() < 1) {
                    editor.putBoolean("PREF_FIX_VULNERABILITIES", true);
                    editor.commit();
                    Log.d("VulnerabilitiesActivity",
                            "fixVulnerabilities is: " + preferences.getBoolean(
                                    "PREF_FIX_VULNERABILITIES", false));
                    Log.d("VulnerabilitiesActivity", "All vulnerabilities have been fixed");
                }

                // The confirm action checks the list size when the button is pressed, not when the
                // dialog was built, so the rating step runs only if nothing is left at that
                // moment.
                final SweetAlertDialog alertDialog =
                        new SweetAlertDialog(VulnerabilitiesActivity.this,
                                SweetAlertDialog.PROGRESS_TYPE).setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();

                                        if (vulnerabilities.size() < 1) {
                                            new RatingDialogBuilder(
                                                    VulnerabilitiesActivity.this,
                                                    getString(R.string.addon_email_address)).withTitle(
                                                    getString(R.string.rating_dialog_title))
                                                    .withMessage(getString(
                                                            R.string.rating_dialog_message))
                                                    .withCancelable(false)
                                                    .withThreshold(5)
                                                    .withListener(
                                                            VulnerabilitiesActivity.this)
                                                    .showDialog(1);
                                            // Reveals the rating container and plays the same tick
                                            // and slide-out animation used for a safe URL result.
                                            View parent =
                                                    findViewById(R.id.rating_container);
                                            parent.setVisibility(View.VISIBLE);

                                            FrameLayout parentLayout =
                                                    findViewById(
                                                            R.id.background);
                                            parentLayout.findViewById(R.id.background_left);
                                            View view = parentLayout.findViewById(
                                                    R.id.background_right);
                                            SuccessTickView stv =
                                                    parentLayout.findViewById(
                                                            R.id.success_tick_view);
                                            Animation trans_in = OptAnimationLoader.loadAnimation(
                                                    VulnerabilitiesActivity.this,
                                                    R.anim.dialog_right_out);
                                            stv.startTickAnim();
                                            view.startAnimation(trans_in);
                                        }
                                    }
                                });

                // The dialog cannot be cancelled, so the user waits for the timer to switch it to
                // the success state.
                alertDialog.getProgressHelper()
                        .setBarColor(getResources().getColor(R.color.colorSweetAlertDialog));
                alertDialog.setTitleText(getString(R.string.fixing_vulnerability));
                alertDialog.setCancelable(false);
                alertDialog.show();

                // Interval equals total, so onTick has no work and onFinish runs once after 1.5 s.
                new CountDownTimer(1500, 1500) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        adapter.notifyDataSetChanged();
                        alertDialog.setTitleText(getString(R.string.vulnerability_fixed))
                                .setConfirmText("OK")
                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    }
                }.start();
            }
        }
    };

    /**
     * Walks R.xml.vulnerabilities with a pull parser. Each string-array element is one
     * vulnerability, and its child items are read in order as id, min SDK, max SDK and
     * description. For an array with items 12, 21, 29 and some text, the counter goes 1 to 4 on
     * each item start tag, and each text event fills the matching field. Items past the fourth are
     * ignored.
     */
    public final List<Vulnerability> loadVulnerabilities() {
        int version = Build.VERSION.SDK_INT;

        List<Vulnerability> vulnerabilities = new ArrayList<Vulnerability>();

        XmlResourceParser xmlDoc = getResources().getXml(R.xml.vulnerabilities);

        Vulnerability vulnerability = new Vulnerability();

        int eventType;
        try {
            // If the first event cannot be read, the loop treats it as the start of the document
            // and still advances with next().
            eventType = xmlDoc.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            eventType = XmlPullParser.START_DOCUMENT;
        }

        // Position of the current item inside its string-array
        int i = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                System.out.println("Start document");
            } else if (eventType == XmlPullParser.START_TAG) {

                // A string-array start tag begins a fresh object and resets the counter. Any other
                // start tag advances the counter, so it counts items within the current array.
                if (xmlDoc.getName().equals("string-array")) {
                    vulnerability = new Vulnerability();
                    i = 0;
                } else {
                    i++;
                }

                System.out.println("Start tag " + xmlDoc.getName());
            } else if (eventType == XmlPullParser.END_TAG) {

                if (xmlDoc.getName().equals("string-array")) {

                    SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                            "VULNERABILITY", Context.MODE_PRIVATE);
                    boolean isFixed = preferences.getBoolean(
                            "PREF_VULNERABILITY_ID_" + vulnerability.getId(), false);

                    // Both bounds are inclusive: with SDK 28, a range of 21 to 29 keeps the item,
                    // while a range of 29 to 33 drops it.
                    if (version >= vulnerability.getMinSdk()
                            && version <= vulnerability.getMaxSdk()
                            && !isFixed) {

                        vulnerabilities.add(vulnerability);
                    }

                    // Clearing the reference keeps the next array from writing into an object that
                    // was already added to the list.
                    vulnerability = null;
                }

                System.out.println("End tag " + xmlDoc.getName());
            } else if (eventType == XmlPullParser.TEXT) {

                if (i == 1) {
                    vulnerability.setId(Integer.parseInt(xmlDoc.getText()));
                }

                if (i == 2) {
                    vulnerability.setMinSdk(Integer.parseInt(xmlDoc.getText()));
                }

                if (i == 3) {
                    vulnerability.setMaxSdk(Integer.parseInt(xmlDoc.getText()));
                }

                if (i == 4) {
                    vulnerability.setDescription(xmlDoc.getText());
                }

                System.out.println("Text " + xmlDoc.getText());
            }
            try {
                eventType = xmlDoc.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Releases the parser once END_DOCUMENT is reached.
        xmlDoc.close();
        return vulnerabilities;
    }

    /**
     * Rows come from the activity's vulnerabilities field rather than from the constructor's list
     * argument, so removals made in fixClickListener show up on the next refresh.
     */
    public class VulnerabilityAdapter extends BaseAdapter {

        public final Context context;

        public VulnerabilityAdapter(Context context, List<Vulnerability> vulnerabilities) {
            this.context = context;
        }

        @Override
        public Vulnerability getItem(int i) {
            return vulnerabilities.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            return vulnerabilities.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // Reuses a recycled row when the ListView supplies one, and otherwise inflates
            // row_vulnerability without attaching it, since the ListView adds it itself.
            View listItemView = convertView != null ? convertView
                    : LayoutInflater.from(this.context)
                            .inflate(R.layout.row_vulnerability, viewGroup, false);

            Vulnerability vulnerability = getItem(i);

            // The description view is looked up through the row's tag cache, so findViewById runs
            // only the first time a row view is bound.
            TextView nameView =
                    (JustifiedTextView) findCachedView(listItemView, R.id.name_view);
            Log.i("vulnerability", vulnerability.getDescription());
            nameView.setText(vulnerability.getDescription());

            Button button = listItemView.findViewById(R.id.fix_button);

            button.setOnClickListener(fixClickListener);

            return listItemView;
        }

        /**
         * Caches child views in a SparseArray stored as the row's tag, keyed by view id. The first
         * lookup for an id calls findViewById and later ones reuse the result, so nothing else may
         * use this view's tag.
         */
        public final TextView findCachedView(View parent, int id) {
            SparseArray<View> caches = (SparseArray<View>) parent.getTag();
            if (caches == null) {
                caches = new SparseArray<View>();
                parent.setTag(caches);
            }

            View child = caches.get(id);
            if (child == null) {
                child = parent.findViewById(id);
                caches.put(id, child);
            }
            return (TextView) child;
        }
    }

    /**
     * Loads the filtered list, then creates the adapter over it and attaches it to the list view.
     * The field must be assigned before the adapter is built, because the adapter reads it
     * directly.
     */
    public void setupListView() {

        listView = findViewById(R.id.list_view);

        vulnerabilities = new ArrayList<Vulnerability>();

        vulnerabilities = loadVulnerabilities();

        if (vulnerabilities.isEmpty()) {

        } else {

        }

        adapter = new VulnerabilityAdapter(this, vulnerabilities);

        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    /**
     * Builds a plain-text send intent addressed to the add-on address, with the report subject and
     * message, and opens it through the system chooser.
     */
    public final void sendReportEmail() {
        /* Create the Intent */
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        /* Fill it with Data */
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { getString(R.string.addon_email_address) });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.report_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                getString(R.string.report_email_message));

        /* Send it off to the Activity-Chooser */
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
}
