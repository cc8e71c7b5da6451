/*
 * Checks that FileUtil.unzipFiles writes ordinary entries under the target folder and drops an
 * entry whose name climbs out of it with "../".
 */
package com.ralvodex.sdk.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipSkipsEntriesOutsideTheTarget() throws Exception {
        File zip = tmp.newFile("patch.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Resolved against tmp/out, this entry would land in the temporary root, next to out.
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write("bad".getBytes());
        out.putNextEntry(new ZipEntry("ui/a.txt"));
        out.write("good".getBytes());
        out.close();
        File dest = tmp.newFolder("out");

        FileUtil.unzipFiles(zip, dest.getPath());

        assertEquals("good", new String(Files.readAllBytes(new File(dest, "ui/a.txt").toPath())));
        // The escaped entry would have been written here if it had not been skipped.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
