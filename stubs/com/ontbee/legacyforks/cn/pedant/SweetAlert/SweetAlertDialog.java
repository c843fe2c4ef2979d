// Stand-in for the SweetAlertDialog library's dialog: a plain dialog built in code with an optional
// image or progress bar, a title, a content text and confirm/cancel buttons.
package com.ontbee.legacyforks.cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {

    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;

    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final TextView titleView;
    private final TextView contentView;
    private final Button cancelButton;
    private final Button confirmButton;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        imageView = new ImageView(context);
        progressBar = new ProgressBar(context);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        contentView.setVisibility(View.GONE);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, pad, 0, 0);
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(v -> click(cancelClickListener));
        confirmButton = new Button(context);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setOnClickListener(v -> click(confirmClickListener));
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);

        root.addView(imageView);
        root.addView(progressBar);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(buttons);
        setContentView(root);
        changeAlertType(alertType);
    }

    /**
     * A button with no listener closes the dialog.
     */
    private void click(OnSweetClickListener listener) {
        if (listener != null) {
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    /**
     * The image shows for CUSTOM_IMAGE_TYPE, the progress bar for PROGRESS_TYPE, which has no
     * confirm button until the type changes.
     */
    public void changeAlertType(int alertType) {
        // ERROR_TYPE, SUCCESS_TYPE and WARNING_TYPE show no icon in this stub, while the library
        // draws an error cross, a success tick or a warning mark for them.
        imageView.setVisibility(alertType == CUSTOM_IMAGE_TYPE ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentView.setText(text);
        contentView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setCustomImage(int resourceId) {
        imageView.setImageResource(resourceId);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    /**
     * Naming the cancel button also shows it.
     */
    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        return showCancelButton(true);
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    public ProgressHelper getProgressHelper() {
        return new ProgressHelper();
    }

    public void dismissWithAnimation() {
        // Closes at once in this stub, where the library plays an exit animation before
        // dismissing.
        dismiss();
    }

    public interface OnSweetClickListener {

        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    /**
     * Colours the dialog's progress bar.
     */
    public class ProgressHelper {

        public void setBarColor(int color) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }
}
