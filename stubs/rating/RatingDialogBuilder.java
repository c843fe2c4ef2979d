// Stand-in for the rating-dialog library (s3.RatingDialog in MainActivity, RatingDialogBuilder in
// VulnerabilitiesActivity): asks for one to five stars. A rating below the threshold goes to the
// listener (with none, a feedback mail to the given address opens); at or above it the app's store
// page opens.
package rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

public class RatingDialogBuilder {

    private final Context context;
    private final String email;
    private String title;
    private String message;
    private String subject;
    private String body;
    private boolean cancelable = true;
    private int threshold = 5;
    private s3.RatingListener feedbackListener;
    private RatingListener ratingListener;

    public RatingDialogBuilder(Context context, String email) {
        this.context = context;
        this.email = email;
    }

    public RatingDialogBuilder withTitle(String title) {
        this.title = title;
        return this;
    }

    public RatingDialogBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    public RatingDialogBuilder withCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * A forced dialog can't be left without a rating.
     */
    public RatingDialogBuilder setForced(boolean forced) {
        return withCancelable(!forced);
    }

    public RatingDialogBuilder withThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public RatingDialogBuilder setThreshold(int threshold) {
        return withThreshold(threshold);
    }

    public RatingDialogBuilder withListener(RatingListener listener) {
        this.ratingListener = listener;
        return this;
    }

    public RatingDialogBuilder setRatingListener(s3.RatingListener listener) {
        this.feedbackListener = listener;
        return this;
    }

    /** Subject of the feedback mail sent when no listener is set. */
    public RatingDialogBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    /** Text of the feedback mail sent when no listener is set. */
    public RatingDialogBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public void showAfter(int times) {
        showDialog(times);
    }

    /**
     * Counts the calls and shows the dialog from the given call on.
     */
    public void showDialog(int times) {
        SharedPreferences prefs = context.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE);
        int count = prefs.getInt("show_requests", 0) + 1;
        prefs.edit().putInt("show_requests", count).apply();
        if (count < times) {
            return;
        }
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setMessage(message)
                .setView(ratingBar)
                .setCancelable(cancelable);
        if (cancelable) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        AlertDialog dialog = builder.show();
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser) {
                dialog.dismiss();
                onRated((int) rating);
            }
        });
    }

    private void onRated(int rating) {
        if (rating >= threshold) {
            openStorePage();
        } else if (feedbackListener != null) {
            feedbackListener.onFeedbackRequested(rating);
        } else if (ratingListener != null) {
            ratingListener.onRatingSelected(rating);
        } else {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            mail.putExtra(Intent.EXTRA_SUBJECT, subject);
            mail.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(mail, null));
        }
    }

    private void openStorePage() {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
