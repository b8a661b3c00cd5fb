// Stand-in for the Rave Social SDK (co.ravesocial.sdk.RaveSocial), a sign-in service that is not
// rebuilt here. onStart starts a session with a guest Rave id kept on the device; onStop ends it.
package co.ravesocial.sdk;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.UUID;

public class RaveSocial {
    private static String sCurrentUserRaveId;
    private static boolean sInitialized;

    public static synchronized void onStart(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("rave_stand_in", Activity.MODE_PRIVATE);
        sCurrentUserRaveId = prefs.getString("rave_id", null);
        if (sCurrentUserRaveId == null) {
            sCurrentUserRaveId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("rave_id", sCurrentUserRaveId).apply();
        }
        sInitialized = true;
    }

    public static synchronized void onStop(Activity activity) {
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized String getCurrentUserRaveId() {
        return sCurrentUserRaveId;
    }
}
