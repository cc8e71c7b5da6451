/*
 * Runs the whole update flow the way a host game does, by hand, with the CDN address and appkey
 * passed as system properties. It sets the app's version, initialises the Unity bridge with an
 * activity, registers listeners on the HotFix singleton and calls init. onLoaded turns each patch
 * into a res_id/file_path JSON object, sends the array to Unity and releases a latch. The test
 * waits up to 30 seconds, prints every file under each patch folder, asks the ad bridge to load
 * ads, and then drains the main looper.
 */
package com.ralvodex.sdk.hotfix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.unity3d.android.CallMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * The host's part of a game, run by hand against the stand-in CDN (see README):
 * mvn test -Dtest=HotFixExample -Dhotfix.url=http://127.0.0.1:8765/res/1/ -Dhotfix.appkey=demo
 */
@RunWith(RobolectricTestRunner.class)
public class HotFixExample {

    @Test
    public void update() throws Exception {
        // Sends Log output to the console so the library's logging shows while it runs.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // the game's manifest gives the app its version name
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge keeps this activity, and OnLoadAds uses it later.
        CallMethod.init(activity);
        final CountDownLatch loaded = new CountDownLatch(1);
        // The latch and the AtomicReference carry the loaded list from the listener to the test
        // thread.
        final AtomicReference<List<Patch>> patches = new AtomicReference<>();

        HotFix.getInstance().setUrl(System.getProperty("hotfix.url")).setOnFixListener(new HotFix.OnFixListener() {
            @Override
            public void onLoadedLocal(List<Patch> patchList) {
                System.out.println("onLoadedLocal " + patchList.size() + " patch(es)");
            }

            @Override
            public void onLoaded(List<Patch> patchList) {
                System.out.println("onLoaded " + patchList.size() + " patch(es)");
                JSONArray json = new JSONArray();
                try {
                    for (Patch patch : patchList) {
                        json.put(new JSONObject().put("res_id", patch.res_id).put("file_path", patch.file_path));
                    }
                } catch (Exception e) {
                    // JSONObject.put throws a checked JSONException, which the listener method
                    // cannot declare.
                    throw new RuntimeException(e);
                }
                CallMethod.CallUnity(json.toString());
                patches.set(patchList);
                loaded.countDown();
            }

            @Override
            public void onProgress(int progress) {
                System.out.println("onProgress " + progress);
            }
        }).init(context, System.getProperty("hotfix.appkey"));

        // Fails the run if the download has not finished within 30 seconds.
        if (!loaded.await(30, SECONDS)) {
            throw new AssertionError("no onLoaded within 30 s");
        }
        for (Patch patch : patches.get()) {
            // try-with-resources closes the directory walk, which holds open directory handles.
            try (Stream<Path> files = Files.walk(new File(patch.file_path).toPath())) {
                // The cast turns the stream's iterator method into an Iterable so a for-each loop
                // can use it.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    System.out.println(patch.res_id + ": " + file + " = " + new String(Files.readAllBytes(file)).trim());
                }
            }
        }
        CallMethod.OnLoadAds();
        // Runs the work posted to the main looper, so the ad request is logged before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
