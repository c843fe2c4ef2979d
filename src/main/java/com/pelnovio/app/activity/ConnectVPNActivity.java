/*
 * Lets the user pick a VPN profile from a spinner and connect to it, showing one of six layouts
 * for the downloading, ready, connecting, connected, waiting and no-connection states. Profiles
 * come from ProfileStore; they load in onCreate, are reloaded every 500 ms by refreshTask, and are
 * reloaded again when DownloadVpnFilesService broadcasts its result. The connect button runs a
 * chain: selectProfile, then the battery-optimization prompt, then the background-data prompt,
 * then startVpnConnection, with each prompt moving on from its dismiss listener. VPN state changes
 * arrive through updateState only between onResume and onPause, and a not-connected level starts a
 * fresh download.
 */
package com.pelnovio.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnovio.app.R;
import com.pelnovio.app.service.DownloadVpnFilesService;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.activities.DisconnectVPNB;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

import vpn.VpnProfile;
import app.util.DeviceStatus;
import profiles.ProfileStore;

public class ConnectVPNActivity extends Activity implements VpnStatus.StateListener {

    private Spinner profileSpinner;
    private VpnProfile selectedProfile;
    /**
     * Runs connectCheckTask on the main looper, so the check can read and change views.
     */
    private Handler mainHandler;
    /**
     * Created in onCreate on the main thread, so refreshTask also runs on the main thread.
     */
    private Handler refreshHandler;
    /**
     * Time the current connect check started, in milliseconds; connectCheckTask compares the
     * elapsed time with 30000.
     */
    private long lastCheckTime;
    private SweetAlertDialog warningDialog;

    private Button buttonConnect, buttonStop, buttonCancel, buttonDownload;
    private RelativeLayout layoutReady, layoutConnected, layoutConnecting, layoutWaiting, layoutNoConnection, layoutDownloading;
    /**
     * Saved to the CONNECTION_STATUS preferences in onPause and read back once in onCreate;
     * updateState sets it to true on a not-connected level.
     */
    private boolean isConnectedStatus;

    /**
     * Last level passed to updateState; connectCheckTask polls it to see whether the connection
     * came up.
     */
    private ConnectionStatus connectionLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private ProfileStore getVpnManager() {
        return ProfileStore.getInstance(this);
    }

    /**
     * Each show method calls this first, so only the one layout it then makes visible is shown.
     */
    private void hideAllLayouts() {
        layoutDownloading.setVisibility(View.GONE);
        layoutConnecting.setVisibility(View.GONE);
        layoutReady.setVisibility(View.GONE);
        layoutConnected.setVisibility(View.GONE);
        layoutWaiting.setVisibility(View.GONE);
        layoutNoConnection.setVisibility(View.GONE);
    }

    private void initViews() {
        layoutDownloading = findViewById(R.id.layout_downloading);
        layoutReady = findViewById(R.id.layout_ready);
        layoutConnecting = findViewById(R.id.layout_connecting);
        layoutConnected = findViewById(R.id.layout_connected);
        layoutWaiting = findViewById(R.id.layout_disconnected);
        layoutNoConnection = findViewById(R.id.layout_no_connection);
        // 返回按钮点击事件
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttonConnect = findViewById(R.id.rocket_button);
        buttonStop = findViewById(R.id.btn_stop_connected);
        buttonCancel = findViewById(R.id.btn_stop_connecting);
        buttonDownload = findViewById(R.id.Download_again);

        // Reads the spinner's item at click time; clicks can only arrive after onCreate has run
        // setupSpinner, so profileSpinner is set by then.
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnProfile profile = (VpnProfile) profileSpinner.getSelectedItem();
                selectProfile(profile);
            }
        });

        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVpn();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVpn();
            }
        });
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
    }

    /**
     * startVpnConnection reads selectedProfile at the end of the prompt chain, after any dialogs
     * are dismissed.
     */
    private void selectProfile(VpnProfile profile) {
        selectedProfile = profile;
        startBatteryCheck();
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, final ConnectionStatus level, Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionLevel = level;
                boolean isActiveVPN = VpnStatus.isVPNActive();
                Log.d("MEX","ConnectVpnActivity updateState "+state+" logmessage "+logmessage+" level "+level);
                if (isActiveVPN && level == ConnectionStatus.LEVEL_CONNECTED) {
                    showActiveProfile();
                } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    startDownload();
                    isConnectedStatus=true;
                } else if (level == ConnectionStatus.LEVEL_NONETWORK) {
                    // no network: the current layout stays
                } else if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
                    Log.d("ConnectVPNActivity", "LEVEL_AUTH_FAILED");
                    // appContext is set in onCreate, and this listener is only added in onResume,
                    // so it is set here.
                    Toast.makeText(appContext, R.string.network_err, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    private void startBatteryCheck() {
        showBatteryOptimizationDialog();
    }

    /**
     * Builds the adapter only on the first call, then refills it sorted by title; the TreeSet
     * keeps one profile for each set of titles that compare equal, while a null title compares as
     * -1 and is kept.
     */
    private void setupSpinner(Context context) {
        if (profileAdapter == null) {
            profileAdapter = new ProfileAdapter(context, R.layout.profile_list_item);
        }
        Collection<VpnProfile> allProfiles = getVpnManager().getAll();
        TreeSet<VpnProfile> sorted = new TreeSet<>(new ProfileComparator(SortMode.TITLE));
        sorted.addAll(allProfiles);
        profileAdapter.clear();
        profileAdapter.addAll(sorted);
        profileSpinner = findViewById(R.id.spinner_profile_list);
        profileSpinner.setAdapter(profileAdapter);
        profileAdapter.notifyDataSetChanged();
    }

    /**
     * Polls every 500 ms after a connect starts. It stops once the level is connected; otherwise,
     * on the first run more than 30000 ms after lastCheckTime, it shows the waiting layout and
     * stops, so with no connection that happens about 30 to 30.5 s after the start.
     */
    private Runnable connectCheckTask = new Runnable() {
        @Override
        public void run() {
            ProfileStore.getActiveProfile();
            if (connectionLevel == ConnectionStatus.LEVEL_CONNECTED) {
                stopConnectCheck();
            } else {
                if (System.currentTimeMillis() - lastCheckTime > 30000) {
                    lastCheckTime = System.currentTimeMillis();
                    showWaitingLayout();
                    stopConnectCheck();
                } else {
                    mainHandler.postDelayed(connectCheckTask, 500);
                }
            }
        }
    };

    /**
     * The start time is reset before the first run so the timeout counts from this connect
     * attempt; that first run is synchronous and later runs are posted.
     */
    private void startConnectCheck() {
        lastCheckTime = System.currentTimeMillis();
        connectCheckTask.run();
    }

    /**
     * Removes only pending posts; a run already in progress still completes.
     */
    private void stopConnectCheck() {
        mainHandler.removeCallbacks(connectCheckTask);
    }

    private AlertDialog dialog = null;
    /**
     * Bundle.getInt returns 0 for a missing key, which equals RESULT_CANCELED, so a result without
     * a code shows the no-connection layout. RESULT_OK reloads the sorted profiles and shows the
     * ready layout; any other code changes nothing.
     */
    private BroadcastReceiver downloadResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                int resultCode = extras.getInt("download_result");
                Log.d("MEX", "ConnectVPNActivity DownloadVpnFilesService.RESULT" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    Collection<VpnProfile> allProfiles = getVpnManager().getAll();
                    TreeSet<VpnProfile> sorted = new TreeSet<>(new ProfileComparator(SortMode.TITLE));
                    sorted.addAll(allProfiles);
                    profileAdapter.clear();
                    profileAdapter.addAll(sorted);
                    profileAdapter.notifyDataSetChanged();
                    showReadyLayout();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d("MEX","ConnectVPNActivity toggleNoConnection");
                    showNoConnectionLayout();

                }

            }
        }
    };

    /**
     * Shows the downloading layout, which also stops any connect check, registers for the
     * service's finish broadcast, then starts the service; the outcome arrives in
     * downloadResultReceiver.
     */
    public void startDownload() {
        showDownloadingLayout();
        Intent intent = new Intent(this, DownloadVpnFilesService.class);
        registerReceiver(downloadResultReceiver, new IntentFilter("com.pelnovio.app.finishreceiver"));
        startService(intent);
    }

    /**
     * The profile is saved first so LaunchVPN can find it by the UUID passed in the extra.
     */
    private void launchVpn(VpnProfile profile) {
        getVpnManager().saveProfile(this, profile);
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra("com.pelnovio.app.vpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Reloads profiles every 500 ms until stopRefreshTask runs in onDestroy. The adapter is only
     * refilled when the count differs, so a change that keeps the count the same is not shown. The
     * finally block reschedules the task even if loading throws.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                Collection<VpnProfile> allProfiles = getVpnManager().getAll();
                Log.d("MEX"," refreshTask run() "+allProfiles);
                Log.d("ConnectVPNActivity", " allvpn " + allProfiles);
                TreeSet<VpnProfile> sorted = new TreeSet<>(new ProfileComparator(SortMode.TITLE));
                sorted.addAll(allProfiles);
                if (profileAdapter.getCount() != sorted.size()) {
                    profileAdapter.clear();
                    profileAdapter.addAll(sorted);
                    profileAdapter.notifyDataSetChanged();
                }
            } finally {
                refreshHandler.postDelayed(refreshTask, 500);
            }
        }
    };

    private void stopRefreshTask() {
        refreshHandler.removeCallbacks(refreshTask);
    }

    /**
     * Does nothing unless a VPN is active; otherwise it opens the disconnect screen with request
     * code 131, which onActivityResult handles.
     */
    private void stopVpn() {
        Log.d("MEX", "ConnectVPNActivity stopVPN");
        if (VpnStatus.isVPNActive()) {
            Log.d("MEX", "ConnectVPNActivity VpnStatus.isVPNActive()");
            Intent intent = new Intent(this, DisconnectVPNB.class);
            startActivityForResult(intent, 131);
        }
    }

    private void showReadyLayout() {
        hideAllLayouts();
        layoutReady.setVisibility(View.VISIBLE);
    }

    /**
     * Fills in the country name and flag from the active profile; when there is none, the
     * connected layout keeps whatever those views held before.
     */
    private void showActiveProfile() {
        hideAllLayouts();
        layoutConnected.setVisibility(View.VISIBLE);
        VpnProfile activeVpnProfile = ProfileStore.getActiveProfile();
        if (activeVpnProfile != null) {
            String countryCode = activeVpnProfile.getCountry();
            TextView countryTextView = findViewById(R.id.tv_country_connected);
            countryTextView.setText(getCountryName(countryCode));
            ImageView flagImageView = findViewById(R.id.activity_connected_img);
            flagImageView.setImageResource(getCountryFlagResId(this, countryCode));
            Log.d("ConnectVPNActivity", "activeVpnProfile country: " + getCountryName(countryCode));
        }
    }

    private void showConnectingLayout() {
        hideAllLayouts();
        layoutConnecting.setVisibility(View.VISIBLE);
    }

    private void showWaitingLayout() {
        hideAllLayouts();
        layoutWaiting.setVisibility(View.VISIBLE);
    }

    private void showNoConnectionLayout() {
        hideAllLayouts();
        layoutNoConnection.setVisibility(View.VISIBLE);
    }

    // A drop or a cancel ends the connect check, so it can't switch to the waiting layout later.
    private void showDownloadingLayout() {
        stopConnectCheck();
        hideAllLayouts();
        layoutDownloading.setVisibility(View.VISIBLE);
    }

    /**
     * End of the prompt chain. Without a selected profile it returns silently. Without a network
     * it shows an error dialog and the layout does not change. Otherwise it launches the VPN,
     * shows the connecting layout and starts the 30 s check.
     */
    private void startVpnConnection() {
        if (selectedProfile == null) {
            return;
        }
        Resources res = getResources();
        if (!DeviceStatus.isNetworkConnected(this)) {
            warningDialog = new SweetAlertDialog(ConnectVPNActivity.this, SweetAlertDialog.ERROR_TYPE);
            warningDialog.setTitleText(res.getString(R.string.connect_alert_no_connection));
            warningDialog.setContentText(res.getString(R.string.connect_alert_make_sure_network_connection));
            warningDialog.show();
        } else {
            launchVpn(selectedProfile);
            showConnectingLayout();
            startConnectCheck();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MEX", "ConnectVPNActivity onActivityResult requestCode " + requestCode + " resultcode " + resultCode);
        // Any result for request 131 switches to the downloading layout, whatever the result code
        // is.
        if (requestCode == 131) {
            showDownloadingLayout();
            Log.d("ConnectVPNActivity", "disconnect request code");

        }
    }

    private Context appContext;
    private ArrayAdapter<VpnProfile> profileAdapter;

    /**
     * initViews must run before setupSpinner, which looks up the spinner view. The posted
     * refreshTask only runs after onCreate returns, by which time refreshHandler exists.
     * CONNECTED_FLAG is read once and then removed, and it defaults to true when absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        initViews();
        setupSpinner(this);
        mainHandler = new Handler(Looper.getMainLooper());
        refreshHandler = new Handler();
        refreshHandler.post(refreshTask);
        appContext = this;
        SharedPreferences prefs = getSharedPreferences("CONNECTION_STATUS", Context.MODE_PRIVATE);
        if (prefs.contains("CONNECTED_FLAG")) {
            isConnectedStatus = prefs.getBoolean("CONNECTED_FLAG", true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("CONNECTED_FLAG"); // Clear the status
            editor.apply();
        }else {
            isConnectedStatus = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopConnectCheck();
        stopRefreshTask();
    }

    /**
     * Mirrors onResume: the state listener and the download receiver are both removed here, so
     * neither fires while the activity is paused.
     */
    @Override
    protected void onPause() {
        SharedPreferences prefs = getSharedPreferences("CONNECTION_STATUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CONNECTED_FLAG", isConnectedStatus);
        editor.apply();
        super.onPause();
        VpnStatus.removeStateListener(this);
        unregisterReceiver(downloadResultReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VpnStatus.addStateListener(this);
        registerReceiver(downloadResultReceiver, new IntentFilter("com.pelnovio.app.finishreceiver"));
    }

    /**
     * Integer constants for ProfileComparator; this activity only sorts by TITLE.
     */
    static class SortMode {
        static final int ID = 1;
        static final int TITLE = 2;
        static final int COUNTRY = 3;
    }

    /**
     * A TreeSet treats a zero result as a duplicate and drops it. Zero comes back only for the
     * same reference, or for equal ids or titles in those modes. The country mode turns equal
     * names into 1 so that same-country profiles are all kept.
     */
    static class ProfileComparator implements Comparator<VpnProfile> {

        int sortMode;

        public ProfileComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        @Override
        public int compare(VpnProfile lhs, VpnProfile rhs) {
            if (lhs == rhs) return 0;
            if (lhs == null || rhs == null) return -1;
            if (sortMode == SortMode.COUNTRY) {
                if (lhs.country == null || rhs.country == null) return -1;
                String compareLhs = getCountryName(lhs.country);
                String compareRhs = getCountryName(rhs.country);
                // never report equal, so profiles of the same country all stay in the set
                if (compareLhs.compareTo(compareRhs) == 0) return 1;
                return compareLhs.compareTo(compareRhs);
            } else if (sortMode == SortMode.ID) {
                if (lhs.id == null || rhs.id == null) return -1;
                return lhs.id.compareTo(rhs.id);
            } else if (sortMode == SortMode.TITLE) {
                if (lhs.title == null || rhs.title == null) return -1;
                return lhs.title.compareTo(rhs.title);
            }
            return -1;
        }
    }

    /**
     * An invalid code gives "unknown". A valid code gives the region name in the device's default
     * locale, for example "DE" gives "Germany" under an English locale.
     */
    public static String getCountryName(String input) {
        if (!DeviceStatus.isValidCountryCode(input)) {
            return "unknown";
        } else {
            Locale locale = new Locale("", input);
            return locale.getDisplayCountry();
        }
    }

    /**
     * The closed spinner and its drop-down rows are built by the same method, so both show the
     * country name and flag rather than the profile title.
     */
    private class ProfileAdapter extends ArrayAdapter<VpnProfile> {
        private Context context;

        public ProfileAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        public View getRowView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call, and convertView is not reused.
            View rowView = inflater.inflate(R.layout.profile_list_item, parent, false);
            VpnProfile item = getItem(position);
            String countryCode = item.getCountry();

            TextView countryText = rowView.findViewById(R.id.profile_title);
            String countryName = getCountryName(countryCode);
            countryText.setText(countryName);
            ImageView imageView = rowView.findViewById(R.id.profile_flag);
            imageView.setImageResource(getCountryFlagResId(context, countryCode));
            return rowView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }
    }

    /**
     * Looks up a drawable named country_ plus the code, so "fr" becomes drawable/country_fr and an
     * invalid code becomes drawable/country_unknown. getIdentifier returns 0 when no drawable has
     * that name.
     */
    public int getCountryFlagResId(Context context, String countryCode) {
        if (!DeviceStatus.isValidCountryCode(countryCode)) {
            countryCode = "unknown";
        }
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("drawable/country_" + countryCode, null, context.getPackageName());
        return resId;
    }

    /**
     * Below API 23 it connects at once. Otherwise the dialog is shown only when
     * DeviceStatus.isBatteryOptimizationIgnored returns true, the settings screen resolves, and
     * "nodoze" is not yet set. Every other path goes straight to showBackgroundDataDialog.
     */
    private void showBatteryOptimizationDialog() {
        if (Build.VERSION.SDK_INT >= 23) {
            final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            if (DeviceStatus.isBatteryOptimizationIgnored(this) && this.getPackageManager().resolveActivity(intent, 0) != null) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                if (!pref.getBoolean("nodoze", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    final View checkboxLayout = LayoutInflater.from(this).inflate(R.layout.dont_ask_again_battery, null, false);
                    final CheckBox checkBox = checkboxLayout.findViewById(R.id.checkbox);
                    // Both buttons store the checkbox as "nodoze", so a checked box stops future
                    // prompts. The dismiss listener follows either button or a cancel, so the
                    // chain moves on once per shown dialog.
                    dialog = builder.setView(checkboxLayout).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit().putBoolean("nodoze", checkBox.isChecked()).apply();
                            startActivity(intent);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit().putBoolean("nodoze", checkBox.isChecked()).apply();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ConnectVPNActivity.this.dialog = null;
                            showBackgroundDataDialog();
                        }
                    }).create();
                    dialog.show();
                } else
                {
                    showBackgroundDataDialog();
                }

            } else {
                showBackgroundDataDialog();
            }
        } else {
            startVpnConnection();
        }
    }


    /**
     * Same pattern as the battery prompt, for API 24 and up, keyed on "nodata"; every path ends in
     * startVpnConnection.
     */
    private void showBackgroundDataDialog() {

        if (Build.VERSION.SDK_INT >= 24) {
            // The package: URI points the settings screen at this app's own entry.
            final Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
            if (DeviceStatus.isBackgroundDataRestricted(this) && this.getPackageManager().resolveActivity(intent, 0) != null) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                if (!pref.getBoolean("nodata", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final View checkboxLayout = LayoutInflater.from(this).inflate(R.layout.dont_ask_again, null, false);
                    final CheckBox checkBox = checkboxLayout.findViewById(R.id.checkbox);
                    dialog = builder.setView(checkboxLayout).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit().putBoolean("nodata", checkBox.isChecked()).apply();
                            startActivity(intent);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit().putBoolean("nodata", checkBox.isChecked()).apply();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ConnectVPNActivity.this.dialog = null;
                            startVpnConnection();
                        }
                    }).create();
                    dialog.show();
                } else
                {
                    startVpnConnection();
                }
            } else {
                startVpnConnection();
            }
        } else {
            startVpnConnection();
        }
    }
}
