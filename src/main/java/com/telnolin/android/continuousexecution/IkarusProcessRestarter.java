/*
 * The activity calls finish in onCreate without showing anything, so starting it only brings the
 * app's process up. The nested service offers no binding because onBind returns null. It logs when
 * it is created and when it is destroyed, and leaves all start handling to the base Service.
 */
package com.telnolin.android.continuousexecution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.telnolin.android.internal.utils.Log;

public final class IkarusProcessRestarter extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static final class Service extends android.app.Service {

        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Log.i("Process protection service created");
        }

        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            // Delegating keeps whatever start mode the base Service returns by default.
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            Log.i("Process protection service about to be destroyed");
            super.onDestroy();
        }
    }
}
