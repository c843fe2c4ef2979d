/*
 * Shows the subscription purchase screen and drives the Play Billing flow from start to finish.
 * onCreate disables the purchase button, then takes one of three paths: it stops early if a VPN is
 * active, it wires the button to a network-error dialog if offline, or it starts the billing
 * client. Once the client connects, querySkuDetails fetches three subscription products. The
 * result is posted to the main thread, where populateSkuRadioButtons fills the radio group and
 * stores skuDetailsList; launchBillingFlow and logPurchaseEvent later search that list by product
 * id. Completed purchases return through onPurchasesUpdated and are acknowledged in
 * handlePurchase, and an OK acknowledgement marks the app as pro and shows the success dialog.
 */
package com.pelnovio.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.facebook.appevents.AppEventsLogger;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import de.blinkt.openvpn.core.VpnStatus;

import app.form.BaseMenuActivity;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the purchases listener of the billing client and the acknowledgement listener, so
 * billing callbacks for this screen land on this instance.
 */
public class IapActivity  extends BaseMenuActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener  {

    public Button purchaseButton;
    public RadioGroup skuRadioGroup;

    /**
     * Lookup table filled by the static block below. Indices 0 to 9 hold '0' to '9' and indices 10
     * to 35 hold 'a' to 'z', so index 10 is 'a' and index 35 is 'z'.
     */
    public static final char[] BASE36_DIGITS = new char[36];
    static {
        for (int i = 0; i <= 9; i++) {
            BASE36_DIGITS[i] = (char) (i + '0');
        }
        for (int i = 10; i <= 35; i++) {
            BASE36_DIGITS[i] = (char) (i + 'a' - 10);
        }
    }

    /**
     * Created in setupBillingClient only on the online path. It stays null when a VPN is active or
     * the network is down.
     */
    public BillingClient billingClient;

    /**
     * Left empty because the views and listeners of this screen are bound directly in onCreate.
     */
    @Override
    public void bindViews() {

    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void setupOptional() {

    }

    public ProgressBar loadingProgressBar;
    public AppEventsLogger analyticsLogger;

    /**
     * Set by populateSkuRadioButtons and null until product details arrive. It is searched by
     * product id both when launching a purchase and when logging one.
     */
    public List<SkuDetails> skuDetailsList;
    public TextView manageSubscriptionsView;

    /**
     * Passes the restore_purchase string and the menu_iap menu resource up to BaseMenuActivity.
     */
    public IapActivity() {
        super( R.string.restore_purchase, R.menu.menu_iap);
    }

    /**
     * Runs on the main thread via postSkuDetailsToMain. It keeps the list for later lookups, adds
     * one radio button per product and then unlocks the purchase button.
     */
    private void populateSkuRadioButtons(List<SkuDetails> skuDetailsList) {
        this.skuDetailsList = skuDetailsList;
        RadioGroup.LayoutParams layoutParams;
        layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        for (SkuDetails skuDetails : skuDetailsList) {
            Log.d("MEX","for SkuDetails" + skuDetailsList);
            String sku = skuDetails.getSku();
            String title = skuDetails.getTitle();
            String description = skuDetails.getDescription();
            RadioButton radioButton = new RadioButton(this);
            // The tag carries the product id, which the purchase button's click handler reads back
            // to choose which SkuDetails to buy.
            radioButton.setTag(sku);
            radioButton.setText(title + " / " + description);
            skuRadioGroup.addView(radioButton, layoutParams);
        }

        // Preselects the first product so a click without a manual choice still has a checked
        // button. With an empty list nothing is checked.
        if (skuRadioGroup.getChildCount() > 0) {
            RadioButton firstRadioButton = (RadioButton) skuRadioGroup.getChildAt(0);
            firstRadioButton.setChecked(true);
        }

        // On the online path, this is the only place the purchase button is enabled, so it stays
        // disabled until product details have arrived.
        loadingProgressBar.setVisibility(View.GONE);
        purchaseButton.setEnabled(true);
    }
    /**
     * updateToPro(true) runs before the dialog is shown, so it happens whether or not the user
     * confirms. Confirming opens MainActivity.
     */
    private void showSuccessDialog() {
        application myApplication = (application) getApplication();
        myApplication.updateToPro(true);
        new SweetAlertDialog(IapActivity.this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.successTitle))
                .setContentText(getString(R.string.thankPremium) + " \n " + getString(R.string.restartRequired))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        openMainActivity();
                    }
                })
                .show();
    }
    public TextView termsTextView;
    public TextView privacyTextView;
    /**
     * Non-cancelable, so the dialog closes only through its confirm button, which cancels it. It
     * is shown when a purchase cannot be started from the button click.
     */
    public final void showPurchaseErrorDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(IapActivity.this, SweetAlertDialog.NORMAL_TYPE)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                });

        dialog.setTitleText(getString(R.string.error));
        dialog.setContentText(getString(R.string.tryAgainPurchase));

        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Same shape as the purchase error dialog but with the connection texts. It is bound to the
     * purchase button when onCreate finds no network.
     */
    public final void showNetworkErrorDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(IapActivity.this, SweetAlertDialog.NORMAL_TYPE)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                });

        dialog.setTitleText(getString(R.string.retryConnection));
        dialog.setContentText(getString(R.string.retryConnectionError));

        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Starts MainActivity without finishing this activity.
     */
    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Receives purchase results from the billing client built with this listener. Only an OK code
     * with a non-null list is processed; cancellations and errors fall through and show nothing to
     * the user.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
            handlePurchase(purchase);
            }
        } else {
            billingResult.getResponseCode();
        }
        Log.d("MEX", "onPurchasesUpdated " + purchases);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);

        getPackageName();

        skuRadioGroup = findViewById(R.id.skuRadioGroup);
        purchaseButton = findViewById(R.id.purchaseButton);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        loadingProgressBar.setVisibility(View.VISIBLE);
        skuRadioGroup.setVisibility(View.VISIBLE);

        manageSubscriptionsView = findViewById(R.id.ManageSubscriptionsTextView);
        manageSubscriptionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubscriptionsPage();
            }
        });
        termsTextView = findViewById(R.id.termsTextView);
        privacyTextView = findViewById(R.id.privacyTextView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            termsTextView.setVisibility(View.GONE);
            privacyTextView.setVisibility(View.GONE);
        }

        // Disabled up front and re-enabled either by the offline branch below or by
        // populateSkuRadioButtons once details load. This way a click cannot reach
        // launchBillingFlow before any details exist.
        purchaseButton.setEnabled(false);

        // With a VPN active, a blocking dialog is shown whose confirm button goes back. The early
        // return skips billing setup and the screen-view analytics event below.
        if (VpnStatus.isVPNActive()) {
            SweetAlertDialog dialog = new SweetAlertDialog(IapActivity.this, SweetAlertDialog.NORMAL_TYPE)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            IapActivity.super.onBackPressed();
                        }
                    });

            dialog.setTitleText(getString(R.string.iap_error_title));
            dialog.setContentText(getString(R.string.vpnInUseError));

            dialog.setCancelable(false);
            dialog.show();

            return;
        }else {

            Log.d("IapActivity", "step");

            // Offline, the button is enabled only to explain the failure, and billingClient is
            // never created on this path.
            if (!AppUtils.isNetworkAvailable(this)) {
                Log.d("IapActivity", "No network available");
                loadingProgressBar.setVisibility(View.GONE);
                purchaseButton.setEnabled(true);
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNetworkErrorDialog();
                    }
                });
            } else {
                setupBillingClient();
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With nothing checked, getCheckedRadioButtonId returns -1, findViewById
                        // gives null and getTag throws. That exception, or any other thrown by
                        // launchBillingFlow, is caught and shown as the purchase error dialog.
                        RadioButton selectedRadioButton = findViewById(skuRadioGroup.getCheckedRadioButtonId());
                        try {
                            String skuName = selectedRadioButton.getTag().toString();
                            launchBillingFlow(skuName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showPurchaseErrorDialog();
                        }
                    }
                });
            }
        }

        Intent intent = getIntent();
        String origin = intent.getStringExtra("origin");

        String SCREEN_IAP_NAME = "screen_iap_activity";
        Bundle params = new Bundle();
        params.putString("screen", "screen_iap_activity");
        // A missing origin extra is logged as the literal text null, so the parameter is always
        // present.
        params.putString("origin", origin == null ? "null" : origin);

        analyticsLogger = AppEventsLogger.newLogger(this);
        // Logs a screen-view event named screen_iap_activity carrying the screen name and origin.
        analyticsLogger.logEvent(SCREEN_IAP_NAME, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by the billing client after handlePurchase requests acknowledgement. The callback may
     * arrive off the main thread, so the success dialog is posted to the main looper; non-OK
     * results show nothing.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d("MEX", "onAcknowledgePurchaseResponse " + billingResult);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            getMainHandler().post(() -> {
                showSuccessDialog();
            });
        }
    }

    /**
     * Requests details for the three fixed subscription ids in a single call. The listener
     * forwards the list to the main thread whatever the result code, and only exceptions thrown
     * while building or sending the request are caught here.
     */
    public void querySkuDetails() {
        Log.d("MEX","downloadSkuDetails ");
        ArrayList<String> skuList = new ArrayList<>();

        skuList.add("subscription_item_1");
        skuList.add("subscription_item_2");
        skuList.add("subscription_item_3");

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    Log.d("MEX","querySkuDetailsAsync billingResult " + billingResult);
                    Log.d("MEX","querySkuDetailsAsync " + skuDetailsList);
                    postSkuDetailsToMain(skuDetailsList);
                }
            });

        } catch (Exception e) {
            Log.d("MEX","querySkuDetailsAsync error " + e);
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Handler on every call. Each one is bound to the main looper, so posted work
     * runs on the UI thread whatever the caller's thread.
     */
    public final Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Bridges the billing callback to populateSkuRadioButtons, which touches views and therefore
     * must run on the main thread.
     */
    public final void postSkuDetailsToMain(List<SkuDetails> skuDetailsList) {
        getMainHandler().post(() -> {
            populateSkuRadioButtons(skuDetailsList);
        });
    }

    /**
     * Acts only on purchases in the PURCHASED state that are not yet acknowledged. Pending and
     * already-acknowledged purchases are skipped, so they trigger no acknowledgement, no analytics
     * and no success dialog. The purchase event is logged as soon as the acknowledgement request
     * is sent, without waiting for its result.
     */
    public void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                logPurchaseEvent(purchase);

            }
        }
    }

    // BILLING

    public void setupBillingClient() {
        // With this activity as listener, the client reports purchases to onPurchasesUpdated;
        // pending purchases are enabled on the builder.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous, and product details are requested only after an OK setup
        // result. On any other result, the progress bar keeps showing and the purchase button
        // stays disabled.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("MEX","onBillingSetupFinished " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    querySkuDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    /**
     * Reads productId, purchaseTime, developerPayload and purchaseToken from the purchase's
     * original JSON; a missing key throws JSONException, which is caught, and nothing is logged.
     * It then finds the matching product in skuDetailsList and logs its price and currency with
     * those fields as parameters.
     */
    public void logPurchaseEvent(Purchase purchase) {
        String sku;
        Double price;
        String priceCurrencyCode;
        String description;
        String subscriptionPeriod;

        BigDecimal priceAmount;
        Currency currencyCode;

        try {
            // Create a JSON object from the originalJson string
            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());

            // Extract the productId and purchaseTime
            String productId = jsonObject.getString("productId");
            Long purchaseTimestamp = jsonObject.getLong("purchaseTime");

            // Convert the timestamp to a formatted date string
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // purchaseTime is in epoch milliseconds and is formatted in the device's default time
            // zone and locale.
            String purchaseDate = sdf.format(new Date(purchaseTimestamp));
            String developerPayload = jsonObject.getString("developerPayload");
            String purchaseToken = jsonObject.getString("purchaseToken");
                    // Find the price and currency code
            for (SkuDetails details : skuDetailsList) {
                sku = details.getSku();

                // The price comes in micros; for example, 4990000 micros divided by 1000000.0
                // gives 4.99.
                price = details.getPriceAmountMicros() / 1_000_000.0;
                priceCurrencyCode = details.getPriceCurrencyCode();
                description = details.getDescription();
                subscriptionPeriod = details.getSubscriptionPeriod();

                // Fields are read for every product, but only the product whose id equals
                // productId is logged. With no match, nothing is sent.
                if (productId.equals(sku)) {
                    priceAmount = BigDecimal.valueOf(price);
                    currencyCode = Currency.getInstance(priceCurrencyCode);

                        Bundle params = new Bundle();
                        params.putString("sku", productId);
                        params.putString("description", description);
                        params.putString("subscriptionPeriod", subscriptionPeriod);
                        params.putString("date", purchaseDate);
                        params.putString("developerPayload", developerPayload);
                        params.putString("purchaseToken", purchaseToken);

                        Log.d("IapActivity", "Logging price: " + priceAmount + " ; currency: " + currencyCode + " ; parameters: " + params);

                    // Log the purchase to Facebook
                    analyticsLogger.logPurchase(priceAmount, currencyCode, params);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Pro users get the subscriptions page with a fixed package query parameter, and everyone else
     * gets the general subscriptions page. Both open through ACTION_VIEW, handled by whichever app
     * takes the link.
     */
    public void openSubscriptionsPage() {
        application myApplication = (application) getApplication();
        if (myApplication.isPro()) { // If the user is premium
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?package=com.antivirus.cleaner.for.android.vpn.app.lock.bsafe"));
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(intent);
        }
    }
    /**
     * Launches the purchase flow for the first entry in skuDetailsList whose id matches
     * target_sku_name; an unknown id launches nothing. The result code is only logged, and the
     * outcome arrives later through onPurchasesUpdated.
     */
    public final void launchBillingFlow(String target_sku_name){
        String skuName;
        Log.d("IapActivity", "purchaseItem");
        for (SkuDetails details : skuDetailsList) {
        Log.d("MEX","for lastSkuDetailsLists" + skuDetailsList);
            skuName = details.getSku();
            if (skuName.equals(target_sku_name)) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .build();
                BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
                Log.d("MEX","purchaseItem responseCode " + responseCode.getResponseCode());
                break;
            }
        }
    }
}
