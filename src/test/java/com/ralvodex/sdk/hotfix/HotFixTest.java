/*
 * Drives the HotFix singleton end to end against an in-process HTTP server on 127.0.0.1. The
 * server answers from a map of byte arrays and records every path it is asked for. Helpers build
 * the encoded index the library reads (JSON under "res", Base64, then LocalUtils.encrypt with the
 * appkey), and build a zip holding one a.txt per patch together with its SHA-1. Each test
 * publishes files, calls init, and then waits on the Recorder's latches or polls the request log.
 * Together the tests cover version and condition filtering, choice of the newest revision, hash
 * checks, filtering before download, the stored patch list, local removal, the test index and the
 * manifest appkey.
 */
package com.ralvodex.sdk.hotfix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each HotFix job as a game runs it, against a CDN on 127.0.0.1 that serves the appkey "demo".
 */
@RunWith(RobolectricTestRunner.class)
public class HotFixTest {

    /**
     * The URL path prefix for appkey "demo": base plus the key and a slash.
     */
    private static final String CDN = "/res/1/demo/";

    /**
     * Served bodies keyed by URL path; a path missing from the map gets a 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The server thread appends to this list while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            // A length of -1 sends headers with no body, which the 404 case needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/res/1/";
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        // HotFix is a singleton, so settings left by an earlier test are cleared: the appkey, test
        // mode and any filter listener that would hold back downloads.
        Constant.appkey = "";
        HotFix.getInstance().setTestMode(false).setOnFilterListener(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void updateDownloadsTheNewestPassingPatchesOfTheAppVersion() throws Exception {
        // The zip is served, but its index entry below carries a different hash, so it must be
        // fetched yet never unpacked.
        zip("1.0_map_1", "map");
        // The expected outcome: ui_2 replaces ui_1 as the newer revision, font's condition holds
        // and sound's fails on this device, and 2.0_ui_3 belongs to another app version.
        publish("index", entry("1.0_ui_1", "", zip("1.0_ui_1", "old")),
                entry("1.0_ui_2", "", zip("1.0_ui_2", "new")),
                entry("1.0_font_1", "oscode_in:21-99", zip("1.0_font_1", "font")),
                entry("1.0_sound_1", "oscode_in:1-20", zip("1.0_sound_1", "sound")),
                entry("1.0_map_1", "", "da39a3ee5e6b4b0d3255bfef95601890afd80709"),
                entry("2.0_ui_3", "", zip("2.0_ui_3", "other")));
        Recorder recorder = new Recorder();

        HotFix.getInstance().setUrl(base).setOnFixListener(recorder).init(context, "demo");

        assertTrue(recorder.loaded.await(10, SECONDS));
        // Nothing has been stored yet, so the test expects no onLoadedLocal call.
        assertNull(recorder.local);
        assertEquals(List.of("1.0_font_1", "1.0_ui_2"), ids(recorder.loadedList));
        // res_id "1.0_ui_2" maps to the folder patch/1.0/ui/2 under the cache directory.
        File ui = new File(context.getCacheDir(), "patch/1.0/ui/2/");
        assertEquals("new", read(new File(ui, "a.txt")));
        assertEquals("font", read(new File(context.getCacheDir(), "patch/1.0/font/1/a.txt")));
        // file_path is the absolute folder path with a trailing slash.
        assertTrue(recorder.loadedList.stream().anyMatch(p -> (ui.getAbsolutePath() + "/").equals(p.file_path)));
        // Three archives are fetched (ui_2, font_1, map_1); the expected list is 100*1/3 and
        // 100*2/3 truncated, 33 and 66, with no 100.
        assertEquals(List.of(33, 66), recorder.progress);
        assertTrue(requests.contains(CDN + "1.0_map_1.zip"));
        assertFalse(new File(context.getCacheDir(), "patch/1.0/map").exists());
        // Superseded, failing and other-version patches must never be requested.
        for (String skipped : new String[]{"1.0_ui_1", "1.0_sound_1", "2.0_ui_3"}) {
            assertFalse(skipped, requests.contains(CDN + skipped + ".zip"));
        }
    }

    @Test
    public void filterListenerChoosesBeforeDownload() throws Exception {
        publish("index", entry("1.0_ui_2", "", zip("1.0_ui_2", "new")));
        Recorder recorder = new Recorder();

        HotFix.getInstance().setUrl(base).setOnFixListener(recorder).setOnFilterListener(recorder).init(context, "demo");

        // With a filter listener set, the passing list goes to onFilter and no archive is fetched
        // until downloadPatch is called with the chosen patches.
        assertTrue(recorder.filtered.await(10, SECONDS));
        assertEquals(List.of("1.0_ui_2"), ids(recorder.filteredList));
        assertFalse(requests.contains(CDN + "1.0_ui_2.zip"));
        HotFix.getInstance().downloadPatch(recorder.filteredList);
        assertTrue(recorder.loaded.await(10, SECONDS));
        assertEquals("new", read(new File(context.getCacheDir(), "patch/1.0/ui/2/a.txt")));
    }

    @Test
    public void storedPatchesGoToOnLoadedLocalAndAreNotFetchedAgain() throws Exception {
        String ui = entry("1.0_ui_2", "", zip("1.0_ui_2", "new"));
        publish("index", ui);
        Recorder first = new Recorder();
        HotFix.getInstance().setUrl(base).setOnFixListener(first).init(context, "demo");
        assertTrue(first.loaded.await(10, SECONDS));
        // The stored list can appear after onLoaded, so the test polls the "hotfix" cache for the
        // key "hotfix_patchs".
        await("the patch list stored", () -> ACache.get(context, "hotfix").getSerializable("hotfix_patchs") != null);
        publish("index", ui, entry("1.0_fx_1", "", zip("1.0_fx_1", "fx")));
        Recorder second = new Recorder();

        HotFix.getInstance().setUrl(base).setOnFixListener(second).init(context, "demo");

        // This is checked without waiting, so the stored patches are expected to reach
        // onLoadedLocal during init.
        assertEquals(List.of("1.0_ui_2"), ids(second.local));
        assertTrue(second.loaded.await(10, SECONDS));
        // Only the new fx_1 is downloaded; ui_2 is not downloaded again.
        assertEquals(List.of("1.0_fx_1"), ids(second.loadedList));
        // Across both runs, the ui_2 archive is requested only once.
        assertEquals(1, Collections.frequency(requests, CDN + "1.0_ui_2.zip"));
        await("both updates' patches stored", () -> ((List<?>) ACache.get(context, "hotfix").getSerializable("hotfix_patchs")).size() == 2);
        Recorder third = new Recorder();
        HotFix.getInstance().setUrl(base).setOnFixListener(third).init(context, "demo");
        // The stored list now holds the patches of both updates.
        assertEquals(List.of("1.0_fx_1", "1.0_ui_2"), ids(third.local));
    }

    @Test
    public void removalDeletesWhatItNamesAndNothingElse() {
        // An empty index leaves init's background work nothing to fetch while the folders are
        // changed.
        publish("index");
        HotFix hotFix = HotFix.getInstance().setUrl(base).setOnFixListener(new Recorder()).init(context, "demo");
        File patch = new File(context.getCacheDir(), "patch");
        for (String dir : new String[]{"1.0/ui/1", "1.0/ui/2", "2.0/ui/1"}) {
            new File(patch, dir).mkdirs();
        }

        // The res_id names exactly one revision folder, 1.0/ui/2.
        hotFix.removeLocalResources("1.0_ui_2");
        assertFalse(new File(patch, "1.0/ui/2").exists());
        assertTrue(new File(patch, "1.0/ui/1").exists());
        hotFix.removeLocalResourcesOfVersion("2.0");
        assertFalse(new File(patch, "2.0").exists());
        assertTrue(new File(patch, "1.0/ui/1").exists());
        hotFix.removeAllLocalResources();
        assertFalse(patch.exists());
        // Removing everything deletes the patch tree but keeps the "hotfix" cache folder.
        assertTrue(new File(context.getCacheDir(), "hotfix").exists());
    }

    @Test
    public void testDeviceWithMusicVolumeThreeReadsIndexTest() throws Exception {
        publish("index");
        publish("index_test");
        // Installs a package with this name, which the test-index path looks for.
        PackageInfo device = new PackageInfo();
        device.packageName = "com.yifans.test.device";
        shadowOf(context.getPackageManager()).installPackage(device);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        HotFix.getInstance().setUrl(base).setOnFixListener(new Recorder()).init(context, "demo");
        awaitRequest(CDN + "index");
        // At volume 5, the normal index is read and nothing is logged under "hotfix".
        assertTrue(ShadowLog.getLogsForTag("hotfix").isEmpty());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // No listener is passed, so the singleton keeps the one from the earlier init.
        HotFix.getInstance().setUrl(base).init(context, "demo");

        // With the package present and music volume 3, the test index is read instead and logging
        // under "hotfix" is turned on.
        awaitRequest(CDN + "index_test");
        assertFalse(ShadowLog.getLogsForTag("hotfix").isEmpty());
    }

    @Test
    public void initWithoutKeyTakesTheManifestAppKey() throws Exception {
        // With no key passed to init, the APP_KEY meta-data supplies "demo", which appears in the
        // requested path.
        Bundle metaData = new Bundle();
        metaData.putString("APP_KEY", "demo");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        publish("index");

        HotFix.getInstance().setUrl(base).setOnFixListener(new Recorder()).init(context);

        awaitRequest(CDN + "index");
    }

    private void awaitRequest(String path) throws InterruptedException {
        await(path + " requested", () -> requests.contains(path));
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, then fails with a message naming what was awaited.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("not " + what + " within 10 s", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private void publish(String index, String... entries) {
        String json = "{\"res\":[" + String.join(",", entries) + "]}";
        // The encoding that LocalUtilsTest round-trips: Base64 without line breaks, then encrypt
        // keyed by the appkey.
        String body = LocalUtils.encrypt(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP), "demo");
        files.put(CDN + index, body.getBytes());
    }

    private static String entry(String resId, String condition, String sha1) {
        // Values go in without escaping, so they must not contain quotes or backslashes.
        return "{\"res_id\":\"" + resId + "\",\"condition\":\"" + condition + "\",\"file_sha1\":\"" + sha1 + "\"}";
    }

    /** Serves a zip holding a.txt with the text, and gives its SHA-1. */
    private String zip(String resId, String text) throws Exception {
        // Publishes the archive at CDN + resId + ".zip" and hashes the whole archive's bytes, not
        // a.txt alone.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry("a.txt"));
        out.write(text.getBytes());
        out.close();
        files.put(CDN + resId + ".zip", bytes.toByteArray());
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes.toByteArray())) {
            // Two lowercase hex digits per byte give the 40-character text form of the SHA-1.
            sha1.append(String.format("%02x", b));
        }
        return sha1.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static List<String> ids(List<Patch> patches) {
        List<String> ids = new ArrayList<>();
        for (Patch patch : patches) {
            ids.add(patch.res_id);
        }
        // Sorting makes assertions independent of the order the library returns patches in.
        Collections.sort(ids);
        return ids;
    }

    /**
     * Records each callback for the test thread. Each latch opens on its first call, and the list
     * fields are volatile because the callbacks may run on other threads.
     */
    private static class Recorder implements HotFix.OnFixListener, HotFix.OnFilterListener {
        final CountDownLatch loaded = new CountDownLatch(1);
        final CountDownLatch filtered = new CountDownLatch(1);
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile List<Patch> local;
        volatile List<Patch> loadedList;
        volatile List<Patch> filteredList;

        @Override
        public void onLoadedLocal(List<Patch> patchList) {
            local = patchList;
        }

        @Override
        public void onLoaded(List<Patch> patchList) {
            loadedList = patchList;
            loaded.countDown();
        }

        @Override
        public void onProgress(int progress) {
            this.progress.add(progress);
        }

        @Override
        public void onFilter(List<Patch> patchList) {
            filteredList = patchList;
            filtered.countDown();
        }
    }
}
