/*
 * Checks the three paths of the Unity bridge through the logging UnityPlayer and SDKAgent classes.
 * CallUnity delivers a message to AndroidSDKManager.OnSDKMessage. OnLoadAds reaches SDKAgent with
 * the activity given to init. UnityLogI writes at INFO under the tag UnityLog.
 */
package com.unity3d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallMethodTest {

    @Test
    public void bridgeReachesUnityTheAdSdkAndTheLog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallMethod.init(activity);

        CallMethod.CallUnity("{\"event\":\"loaded\"}");
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("UnityPlayer");
        assertEquals(1, unity.size());
        assertEquals("UnitySendMessage AndroidSDKManager.OnSDKMessage: {\"event\":\"loaded\"}", unity.get(0).msg);

        CallMethod.OnLoadAds();
        // Runs anything posted to the main looper before the SDKAgent log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("SDKAgent");
        assertEquals(1, ads.size());
        // The log ends with the activity's class name, which shows the activity from init was
        // passed on.
        assertTrue(ads.get(0).msg.endsWith(activity.getClass().getName()));

        CallMethod.UnityLogI("hello from C#");
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("UnityLog");
        assertEquals(1, log.size());
        assertEquals(Log.INFO, log.get(0).type);
        assertEquals("hello from C#", log.get(0).msg);
    }
}
