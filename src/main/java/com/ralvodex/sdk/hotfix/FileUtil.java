/*
 * File and network helpers for extracting a zip into a directory, fetching a URL body as a string,
 * downloading a URL to a file, deleting a directory tree and computing a file's SHA-1 as hex. get,
 * downFile and getFileSHA1 catch their failures, print the stack trace and return null or an empty
 * string, while unzipFiles lets IOException propagate. downFile chains getInputStreamFromURL,
 * write2SDFromInput and makeDirs, and it joins path and file name by plain concatenation, so the
 * path must end with a separator.
 */
package com.ralvodex.sdk.hotfix;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    /**
     * 解压.
     *
     * @param fileZip zip文件
     * @param destDir 输出路径
     */
    public static void unzipFiles(File fileZip, String destDir)
            throws IOException {
        // The trailing slash lets entry names be appended directly, so "out" and "a/b.txt" give
        // "out/a/b.txt".
        if (!destDir.endsWith("/")) {
            destDir += "/";
        }

        int readedBytes;
        ZipEntry currentZipEntry = null;

        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(fileZip));
        // Every extracted path must start with this canonical prefix. The added separator keeps a
        // sibling such as "out2" from passing as a match for "out".
        String destPath = new File(destDir).getCanonicalPath() + File.separator;
        while ((currentZipEntry = zipInput.getNextEntry()) != null) {
            String fileName = currentZipEntry.getName();
            File tempFile = new File(destDir + fileName);
            // 跳过解压目录之外的条目
            if (!tempFile.getCanonicalPath().startsWith(destPath)) {
                continue;
            }
            // Parents are created for each entry, so files extract even when their directory
            // entries come later or are absent.
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }

            if (currentZipEntry.isDirectory()) {
                if (!tempFile.exists()) {
                    tempFile.mkdirs();
                }
                continue;
            } else {
                // A file that cannot be created is skipped. An existing file is overwritten
                // because FileOutputStream truncates it.
                if (!tempFile.exists()) {
                    try {
                        tempFile.createNewFile();
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
            FileOutputStream tempOutputStream = new FileOutputStream(tempFile);

            byte[] buffer = new byte[1024];
            // ZipInputStream.read returns data only for the current entry and stops at its end, so
            // each file gets only its own bytes.
            while ((readedBytes = zipInput.read(buffer)) > 0) {
                tempOutputStream.write(buffer, 0, readedBytes);
            }
            tempOutputStream.flush();
            tempOutputStream.close();
        }

        zipInput.close();
    }

    /// GET网络请求
    public static String get(String urlStr) {
        String text = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);//设置读取超时
            conn.setConnectTimeout(5000);//设置超时
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                int len = -1;
                byte[] buf = new byte[128];
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                baos.flush();
                text = baos.toString();

            } else {
                throw new RuntimeException(" responseCode is not 200 ... ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return text;
    }


    /**
     * The existing file is deleted first because write2SDFromInput writes only when createNewFile
     * makes a new file, and otherwise the old content would be kept. Returns the path of the File
     * it gives back, or null if an exception escapes.
     */
    public static String downFile(String urlStr, String path, String fileName) {
        String filePath = null;
        InputStream inputStream = null;
        try {
            // 先判断文件是否存在，存在删除文件
            File file = new File(path + fileName);
            if (file.exists()) {
                file.delete();
            }
            inputStream = getInputStreamFromURL(urlStr);
            file = write2SDFromInput(path, fileName, inputStream);
            if (file != null)
                filePath = file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    //根据URL得到输入流
    private static InputStream getInputStreamFromURL(String urlStr) {
        HttpURLConnection urlConn = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setReadTimeout(5000);//设置读取超时
            urlConn.setConnectTimeout(5000);//设置超时
            inputStream = urlConn.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    // 输入流转换为文件Path,文件名+输入流
    private static File write2SDFromInput(String path, String fileName, InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            makeDirs(path);
            file = new File(path + fileName);
            if (file.createNewFile()) {  // 如果文件不存在，则创建
                output = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 50];
                int length = -1;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
                output.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        return file;
    }

    /**
     * An empty path is ignored. A regular file occupying the path is deleted and replaced by a
     * directory.
     */
    private static void makeDirs(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File folder = new File(filePath);
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (folder.isFile()) {
            if (folder.delete()) {
                folder.mkdirs();
            }
        }
    }

    /**
     * 删除文件夹.
     *
     * @param dir a {@link java.io.File} object.
     * @return a boolean.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();

            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));

                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();

    }

    /**
     * 获取文件SHA1信息.
     *
     * @param file 文件
     * @return 信息.
     */
    public static String getFileSHA1(File file) {
        byte[] SHA1;
        FileInputStream fis = null;
        StringBuilder sha1Str = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            fis = new FileInputStream(file);
            MappedByteBuffer mbb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
                    file.length());
            md.update(mbb);
            SHA1 = md.digest();

            int tmp;
            for (int i = 0; i < SHA1.length; i++) {
                tmp = SHA1[i] & 0xff;
                String shaHex = Integer.toHexString(tmp);
                if (shaHex.length() < 2) {
                    sha1Str.append(0);
                }
                sha1Str.append(shaHex);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
        }
        return sha1Str.toString();
    }
}
