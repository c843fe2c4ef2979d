/*
 * Exercises app locking end to end under Robolectric: setting the password, locking an app from
 * the list, the service starting the lock screen when usage stats show a locked app in front, and
 * unlocking and relocking. Usage stats are faked per interval with rising last-used times. The
 * service's static flags are reset after each test so polling can't leak into the next.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.blocklist.LockManager;
import model.AppInfo;
import app.util.PrefsUtils;
import applist.AppListFragment;

import com.pelnovio.app.R;
import com.pelnovio.app.service.AppLockService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    static final String CHAT = "com.example.chat";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on every foreground call, so the latest call always has the newest last-used
     * time.
     */
    long lastUsed = System.currentTimeMillis();

    @After
    public void stopPolling() {
        // These flags are static and outlive the service instance, so each test resets them.
        AppLockService.polling = false;
        AppLockService.reloadPending = false;
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Makes packageName the most recently used app for the given usage stats interval. */
    void foreground(int interval, String packageName) {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        // The stats window runs from half a second before now to a minute after, and the
        // pre-increment makes each call the most recent use.
        usage.addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 500).setLastTimeStamp(now + 60000)
                .setLastTimeUsed(++lastUsed).build());
    }

    void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AppLockService startService() throws InterruptedException {
        AppLockService service = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1).get();
        // The static flag is cleared right after start, and the 150 ms sleep gives the first check
        // time to run before callers look at started activities.
        AppLockService.polling = false;
        Thread.sleep(150);
        return service;
    }

    @Test
    public void lockedAppAsksForThePasswordAndTheRightOneUnlocksIt() throws Exception {
        install(CHAT);

        AppLockSettingPasswordActivity setting = Robolectric.buildActivity(AppLockSettingPasswordActivity.class).setup().get();
        ((EditText) setting.findViewById(R.id.singleInputScreenInputField)).setText("1234");
        ((EditText) setting.findViewById(R.id.dualInputScreenSecondInputField)).setText("1234");
        click(setting, R.id.singleInputScreenConfirmButton);
        assertTrue(setting.isFinishing());
        // The default is the typed password, so this passes only if something was stored and it
        // differs from the plain text.
        assertFalse("1234".equals(PrefsUtils.getPref(app, "app_lock_password", "1234")));

        Intent open = shadowOf(app).getNextStartedActivity();
        AppLockActivity appLock = Robolectric.buildActivity(AppLockActivity.class, open).setup().get();
        AppListFragment unlocked = (AppListFragment) appLock.getSupportFragmentManager().findFragmentById(R.id.app_list_container);
        // The list loads on its own thread, and joining then idling lets the posted update land
        // before rows are read.
        unlocked.loadThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        int row = -1;
        for (int i = 0; i < unlocked.apps.size(); i++) {
            if (CHAT.equals(unlocked.apps.get(i).getPackageName())) row = i;
        }
        ListView list = unlocked.listView;
        // Builds a view for CHAT's row and clicks its badge, which must add the lock to
        // LockManager.
        unlocked.adapter.getView(row, null, list).findViewById(R.id.badgeView).performClick();
        assertTrue(new LockManager(app).isLocked(CHAT));

        foreground(UsageStatsManager.INTERVAL_DAILY, CHAT);
        AppLockService service = startService();
        Intent lockScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(LockedActivity.class.getName(), lockScreen.getComponent().getClassName());
        assertEquals(CHAT, lockScreen.getStringExtra("extra_locked_app_package_name"));

        LockedActivity locked = Robolectric.buildActivity(LockedActivity.class, lockScreen).setup().get();
        ((EditText) locked.findViewById(R.id.et_password)).setText("4321");
        // This click submits the typed password; a wrong one leaves the screen open and CHAT still
        // locked in the service's map.
        click(locked, R.id.tv_forgot_password);
        assertEquals(app.getString(R.string.password_is_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(locked.isFinishing());
        assertTrue(service.lockedApps.get(CHAT));

        ((EditText) locked.findViewById(R.id.et_password)).setText("1234");
        // The right password finishes the lock screen and marks CHAT unlocked in the running
        // service.
        click(locked, R.id.tv_forgot_password);
        assertTrue(locked.isFinishing());
        assertFalse(service.lockedApps.get(CHAT));
    }

    @Test
    public void leavingAnUnlockedAppLocksItAgain() throws Exception {
        new LockManager(app).addLock(CHAT);
        AppLockService service = startService();
        service.unlockPackage(CHAT);

        foreground(UsageStatsManager.INTERVAL_BEST, CHAT);
        // Unlocked CHAT in front starts no lock screen.
        AppLockService.checkUsagePackage(service);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Another app in front relocks CHAT, so its return starts the lock screen again.
        foreground(UsageStatsManager.INTERVAL_BEST, "com.example.mail");
        AppLockService.checkUsagePackage(service);
        foreground(UsageStatsManager.INTERVAL_BEST, CHAT);
        AppLockService.checkUsagePackage(service);
        assertEquals(CHAT, shadowOf(app).getNextStartedActivity().getStringExtra("extra_locked_app_package_name"));
    }

    @Test
    public void repeatedStartsKeepOnePollerAndDestroyReleasesItAndTheUnlockReceiver() throws Exception {
        // Threads alive before the start are excluded, so only threads the service creates are
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        Set<Thread> pollers = new HashSet<>(Thread.getAllStackTraces().keySet());
        pollers.removeAll(before);
        // Threads from the Executors default factory are named pool-N-thread-M, which singles out
        // the pollers; two start commands must leave exactly one.
        pollers.removeIf(thread -> !thread.getName().startsWith("pool-"));
        assertEquals(1, pollers.size());

        service.destroy();
        Thread poller = pollers.iterator().next();
        // Waits up to one second for the poller to end after destroy.
        poller.join(1000);
        assertFalse(poller.isAlive());
        // No receiver may remain for the unlock broadcast once the service is destroyed.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.lockdev.provider.UNLOCKED_APP")).isEmpty());
    }

    @Test
    public void lockingTwoAppsWithinOneSlideTakesBothOffTheList() throws Exception {
        install("com.example.a");
        install("com.example.b");
        AppLockActivity appLock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        AppListFragment unlocked = (AppListFragment) appLock.getSupportFragmentManager().findFragmentById(R.id.app_list_container);
        unlocked.loadThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected remainder is every row after the first two, copied before the clicks change
        // the list.
        List<AppInfo> kept = new ArrayList<>(unlocked.apps.subList(2, unlocked.apps.size()));
        unlocked.listView.getChildAt(0).findViewById(R.id.badgeView).performClick();
        unlocked.listView.getChildAt(1).findViewById(R.id.badgeView).performClick();
        // Ten 50 ms steps advance the looper 500 ms, so work the clicks scheduled runs before the
        // list is compared.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(kept, unlocked.apps);
    }

    @Test
    public void mismatchedPasswordsAreNotStored() {
        AppLockSettingPasswordActivity setting = Robolectric.buildActivity(AppLockSettingPasswordActivity.class).setup().get();
        ((EditText) setting.findViewById(R.id.singleInputScreenInputField)).setText("1234");
        ((EditText) setting.findViewById(R.id.dualInputScreenSecondInputField)).setText("1235");
        click(setting, R.id.singleInputScreenConfirmButton);
        assertEquals(app.getString(R.string.error_passwords_dont_match), ShadowToast.getTextOfLatestToast());
        // Mismatched entries leave the pref unset, so the null default comes back.
        assertNull(PrefsUtils.getPref(app, "app_lock_password", null));
        assertFalse(setting.isFinishing());
    }
}
