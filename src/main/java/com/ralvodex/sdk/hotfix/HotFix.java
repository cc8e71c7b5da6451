/*
 * Fetches a remote index of resource patches for the app key, keeps those whose res_id version
 * equals the app's version name and whose condition passes, and then downloads each zip, checks it
 * against its SHA-1 and unpacks it under a folder in the cache directory. A single shared instance
 * is set up through chained setters; init then fills Constant with device and app details,
 * prepares the patch folder and calls patch. patch reports the cached list of patches unpacked
 * earlier, then on a background thread fetches and decodes the index, parses it into patchs and
 * filters it. The filtered list goes to the filter listener if one is set, and otherwise straight
 * to downloadPatch, which reports newly unpacked patches and appends them to the cached list.
 */
package com.ralvodex.sdk.hotfix;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotFix {

    private static final String TAG = "hotfix";

    /**
     * Key under which ACache keeps the list of patches unpacked so far; patch reads it and a
     * download run that unpacks anything writes it.
     */
    private static final String HOTFIX_PATCHS = "hotfix_patchs";

    /**
     * Created eagerly; every setter returns this same instance, so calls can be chained.
     */
    private static HotFix hotFix = new HotFix();

    private OnFilterListener mOnFilterListener;

    private OnFixListener mOnFixListener;

    private Context context = null;

    /**
     * Patches unpacked in earlier runs, read from the cache in patch and extended after each
     * download run; downloadPatch skips any res_id already listed here.
     */
    private ArrayList<Patch> oldPatchs = null;

    /**
     * Full list from the latest parsed index; it is replaced only when the index has a "res"
     * array.
     */
    private ArrayList<Patch> patchs = null;

    /**
     * Base address; init appends the app key, and both the index and every zip are fetched from
     * under the result.
     */
    private String url = "https://cdn.example/res/1/";

    /**
     * Folder name under the cache directory; patchDir is built from it in init, so setPatch only
     * takes effect when called before init.
     */
    private String patchName = "patch";

    private String pkgName = "com.yifans.test.device";

    private File patchDir;

    /**
     * Turns on debug logging and makes patch fetch "index_test" instead of "index".
     */
    private boolean isTestMode = false;

    private ACache aCache = null;

    public static HotFix getInstance() {
        return hotFix;
    }

    private HotFix() {

    }

    public HotFix setPatch(String patch) {
        this.patchName = patch;
        return hotFix;
    }

    public HotFix setUrl(String url) {
        this.url = url;
        return hotFix;
    }

    public HotFix setTestMode(boolean testMode) {
        this.isTestMode = testMode;
        return hotFix;
    }

    /**
     * A resId of the form version_name_resversion maps to the nested folder that downloadPatch
     * unpacks into, for example "1.2_skin_3" maps to patchDir/1.2/skin/3; any other form is taken
     * as a folder name directly under patchDir. patchDir is set in init, so this needs init first.
     */
    public HotFix removeLocalResources(String resId) {
        String filePath;
        String[] array = resId.split("_");
        if (array != null && array.length == 3) {
            String version = array[0];
            String name = array[1];
            String res_version = array[2];
            filePath = patchDir.getAbsolutePath() + "/" + version + "/" + name + "/" + res_version;
        } else {
            filePath = patchDir.getAbsolutePath() + "/" + resId;
        }
        File file = new File(filePath);
        FileUtil.deleteDir(file);
        return hotFix;
    }

    /**
     * Removes everything unpacked for one app version, which is the top level of the nested
     * layout.
     */
    public HotFix removeLocalResourcesOfVersion(String version) {
        String filePath = patchDir.getAbsolutePath() + "/" + version;
        File file = new File(filePath);
        FileUtil.deleteDir(file);
        return hotFix;
    }

    /**
     * Passes the patch folder itself to FileUtil.deleteDir.
     */
    public HotFix removeAllLocalResources() {
        String filePath = patchDir.getAbsolutePath() + "/";
        File file = new File(filePath);
        FileUtil.deleteDir(file);
        return hotFix;
    }


    public HotFix setOnFixListener(OnFixListener onFixListener) {
        this.mOnFixListener = onFixListener;
        return hotFix;
    }

    public HotFix setOnFilterListener(OnFilterListener onFilterListener) {
        this.mOnFilterListener = onFilterListener;
        return hotFix;
    }

    /**
     * A non-empty key stored here means init skips the manifest meta-data fallback.
     */
    public HotFix init(Context context, String appkey) {
        Constant.appkey = appkey;
        init(context);
        return hotFix;
    }

    /**
     * The order matters: aCache and patchDir must be set before patch runs, because patch reads
     * the cache and downloads write into the folder.
     */
    public HotFix init(Context context) {
        if (isTestMode) {
            Log.d(TAG, "init");
        }
        this.context = context;
        aCache = ACache.get(context, TAG);
        Constant.oscode = Build.VERSION.SDK_INT;
        Constant.devicemodel = Build.MODEL;
        Constant.language = Locale.getDefault().getLanguage();
        Constant.net = DeviceUtil.getNetType(context);
        Constant.vcode = DeviceUtil.getVersionCode(context);
        Constant.vname = DeviceUtil.getVersionName(context);
        if (TextUtils.isEmpty(Constant.appkey)) {
            Constant.appkey = DeviceUtil.getMetaDataInApp(context, "APP_KEY");
        }
        patchDir = new File(context.getCacheDir(), patchName);
        if (!patchDir.exists())
            patchDir.mkdirs();
        // Test mode is also switched on when the package named by pkgName is installed and the
        // stream volume reported by DeviceUtil is exactly 3.
        int currentVolume = DeviceUtil.getStreamVolume(context);
        boolean isInstall = DeviceUtil.isInstallPackage(context, pkgName);
        if (isInstall && (currentVolume == 3)) {
            this.isTestMode = true;
        }
        url += Constant.appkey;
        patch();
        return hotFix;
    }


    /**
     * The cached list is reported synchronously on the caller's thread before any network work;
     * the index fetch runs on a new thread. Any exception from fetching, decoding, parsing or
     * filtering is caught and printed, and that run stops there.
     */
    private void patch() {
        if (isTestMode) {
            Log.d(TAG, "patch");
        }
        oldPatchs = (ArrayList<Patch>) aCache.getSerializable(HOTFIX_PATCHS);
        if (oldPatchs != null && mOnFixListener != null) {
            if (isTestMode) {
                Log.d(TAG, "onLoadedLocal");
            }
            mOnFixListener.onLoadedLocal(oldPatchs);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resp = null;
                String jsonUrl;
                if (isTestMode) {
                    jsonUrl = url + "/index_test";
                } else {
                    jsonUrl = url + "/index";
                }
                resp = FileUtil.get(jsonUrl);
                try {
                    // decode returns null when the response is "-1".
                    resp = LocalUtils.decode(resp, Constant.appkey);
                    if (isTestMode) {
                        Log.d(TAG, "resp=" + resp);
                    }
                    parsePatch(resp);
                    filterPatch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each entry in the "res" array becomes a Patch; optString turns missing fields into empty
     * strings. The fields res_name, res_v, file_path and result are left for later steps.
     */
    private void parsePatch(String json) {
        if (isTestMode) {
            Log.d(TAG, "parsePatch");
        }
        JSONObject root = null;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray res = root.optJSONArray("res");
        if (res != null) {
            ArrayList<Patch> patchArrayList = new ArrayList<Patch>();
            for (int i = 0; i < res.length(); i++) {
                JSONObject item = res.optJSONObject(i);
                Patch patch = new Patch();
                patch.res_id = item.optString("res_id");
                patch.condition = item.optString("condition");
                patch.app_condition = item.optString("app_condition");
                patch.file_sha1 = item.optString("file_sha1");
                patchArrayList.add(patch);
            }
            this.patchs = patchArrayList;
            if (isTestMode) {
                Log.d(TAG, "parsePatch  size=" + patchs.size());
            }

        }
    }


    /**
     * Each res_id is split into app version, resource name and numeric resource version. Only
     * entries whose first part equals the app's version name are kept, and for each name the
     * highest res_v wins, with the first one kept on a tie. For example, with version name "2.0",
     * "2.0_font_1" and "2.0_font_3" leave font at 3, while "1.9_font_5" is dropped.
     */
    private void filterPatch() {
        if (patchs != null) {
            if (isTestMode) {
                Log.d(TAG, "filterPatch");
            }
            HashMap<String, Patch> patchMap = new HashMap<String, Patch>();
            for (Patch item : patchs) {
                String app_v = "";
                String[] array = item.res_id.split("_");
                if (array != null && array.length == 3) {
                    app_v = array[0];
                    item.res_name = array[1];
                    item.res_v = Double.parseDouble(array[2]);
                }
                //验证app_v,拿到与自身 相同的版本进行更新
                if (Constant.vname.equals(app_v)) {
                    if (patchMap.containsKey(item.res_name)) {
                        Patch tempPatch = patchMap.get(item.res_name);
                        if (item.res_v > tempPatch.res_v) {
                            patchMap.put(item.res_name, item);
                        } else {
                            continue;
                        }
                    } else {
                        patchMap.put(item.res_name, item);
                    }

                }
            }
            if (isTestMode) {
                Log.d(TAG, "filterPatch  map size=" + patchMap.size());
            }
            ArrayList<Patch> patchList = new ArrayList<Patch>(patchMap.values());
            // The index only moves on when nothing was removed, because remove shifts the later
            // items left.
            for (int i = 0; i < patchList.size(); ) {
                Patch patch = patchList.get(i);
                if (!ConditionUtil.check(patch.condition)) {
                    patchList.remove(i);
                } else {
                    i++;
                }
            }
            if (isTestMode) {
                Log.d(TAG, "filterPatch  size=" + patchList.size());
            }
            // A filter listener takes over here: nothing is downloaded unless it passes a list on
            // to downloadPatch.
            if (mOnFilterListener != null) {
                mOnFilterListener.onFilter(patchList);
            } else {
                downloadPatch(patchList);
            }
        }

    }


    /**
     * Does nothing unless a fix listener is set. Entries already marked result true, or whose
     * res_id is in oldPatchs, are skipped. Each remaining zip must stay inside patchDir and pass
     * its SHA-1 check before it is unpacked, and an IOException for one entry only skips that
     * entry.
     */
    public void downloadPatch(final List<Patch> patchs) {
        if (patchs != null && mOnFixListener != null) {
            if (isTestMode) {
                Log.d(TAG, "downloadPatch size=" + patchs.size());
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isTestMode) {
                        Log.d(TAG, "downloadPatch thread size=" + patchs.size());
                    }
                    //下载成功的文件
                    final ArrayList<Patch> tempPatchs = new ArrayList<Patch>();
                    for (int i = 0; i < patchs.size(); i++) {
                        final Patch patch = patchs.get(i);
                        if (!patch.result) {
                            boolean next = false;
                            if (oldPatchs != null) {
                                for (Patch item : oldPatchs) {
                                    if (item.res_id.equals(patch.res_id)) {
                                        next = true;
                                        break;
                                    }
                                }
                                if (next) {
                                    continue;
                                }
                            }
                            if (isTestMode) {
                                Log.d(TAG, "downloadPatch id=" + patch.res_id);
                            }
                            try {
                                String fileName = patch.res_id + ".zip";
                                // A res_id whose path parts lead outside patchDir is skipped
                                // before anything is fetched.
                                if (!isInPatchDir(new File(patchDir, fileName))) {
                                    continue;
                                }
                                String urlPatch = url + "/" + fileName;
                                String zipPath = FileUtil.downFile(urlPatch, patchDir.getAbsolutePath() + "/", fileName);
                                File zipFile = new File(zipPath);
                                // If the zip is missing or its hash differs, the entry is left
                                // unmarked and adds no progress.
                                if (zipFile.exists() && matchesSha1(zipFile, patch.file_sha1)) {
                                    String filePath;
                                    String[] array = patch.res_id.split("_");
                                    if (array != null && array.length == 3) {
                                        String version = array[0];
                                        String name = array[1];
                                        String res_version = array[2];
                                        // This is the same nested layout that removeLocalResources
                                        // computes, ending with a separator.
                                        filePath = patchDir.getAbsolutePath() + "/" + version + "/" + name + "/" + res_version + "/";
                                    } else {
                                        filePath = patchDir.getAbsolutePath() + "/" + patch.res_id + "/";
                                    }
                                    File destFile = new File(filePath);
                                    if (!isInPatchDir(destFile)) {
                                        continue;
                                    }
                                    // Clearing an existing target first keeps files from an older
                                    // unpack from mixing with the new ones.
                                    if (destFile.exists()) {
                                        FileUtil.deleteDir(destFile);
                                    }
                                    destFile.mkdirs();
                                    if (isTestMode) {
                                        Log.d(TAG, "downloadPatch zip=" + filePath);
                                    }
                                    FileUtil.unzipFiles(zipFile, filePath);
                                    patch.file_path = filePath;
                                    patch.result = true;
                                    tempPatchs.add(patch);
                                    //下载处理成功
                                    int count = patchs.size();
                                    int results = 0;
                                    for (Patch item : patchs) {
                                        if (item.result) {
                                            results++;
                                        }
                                    }
                                    // 计算百分比
                                    int progress = (int) (results * 1.0 / count * 100);
                                    if (mOnFixListener != null) {
                                        if (isTestMode) {
                                            Log.d(TAG, "onProgress");
                                        }
                                        mOnFixListener.onProgress(progress);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only runs when this pass unpacked at least one patch. The saved list is the
                    // old entries plus the new ones, so the next start reports them through
                    // onLoadedLocal and skips their res_ids.
                    if (mOnFixListener != null && tempPatchs.size()>0) {
                        if (isTestMode) {
                            Log.d(TAG, "onLoaded");
                        }
                        mOnFixListener.onLoaded(tempPatchs);
                        ArrayList<Patch> storedPatchs = new ArrayList<Patch>();
                        if (oldPatchs != null) {
                            storedPatchs.addAll(oldPatchs);
                        }
                        storedPatchs.addAll(tempPatchs);
                        oldPatchs = storedPatchs;
                        aCache.putSerializable(HOTFIX_PATCHS, storedPatchs);
                    }

                }
            }).start();

        }

    }

    /**
     * Canonical paths resolve ".." parts and links, and the required trailing separator means
     * patchDir itself and a sibling such as "patch2" do not count as inside.
     */
    private boolean isInPatchDir(File file) throws IOException {
        return file.getCanonicalPath().startsWith(patchDir.getCanonicalPath() + File.separator);
    }

    /**
     * An empty expected hash always fails, so entries without a file_sha1 are never unpacked. The
     * digest is written as two lowercase hex digits per byte and compared, ignoring case, with the
     * trimmed expected value. A missing SHA-1 algorithm is rethrown as an IOException, so it is
     * handled like a download error.
     */
    private static boolean matchesSha1(File file, String expected) throws IOException {
        if (TextUtils.isEmpty(expected)) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString().equalsIgnoreCase(expected.trim());
    }

    /**
     * onLoadedLocal runs on the thread that called init; onLoaded and onProgress run on the
     * download thread.
     */
    public interface OnFixListener {

        /**
         * 补丁读取完毕
         */
        void onLoadedLocal(List<Patch> patchList);

        /**
         * 补丁更新完毕
         */
        void onLoaded(List<Patch> patchList);

        /**
         * 进度更新
         */
        void onProgress(int progress);
    }

    /**
     * onFilter is called on the background thread with the filtered list; calling downloadPatch
     * with some or all of it continues the update.
     */
    public interface OnFilterListener {

        void onFilter(List<Patch> patchList);
    }
}
