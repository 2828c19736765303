/*
 * Checks UnZipper.unzip on small zips built by the zip helper, once with both flags set and once
 * with both cleared. Every entry holds its own name as content, so reading an extracted file shows
 * which entry ended up at which path.
 */
package org.ow2.util.maven.plugin.deployment.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.ow2.util.maven.plugin.deployment.TestSupport.write;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnZipperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of the given entries, each holding its own name; a name ending with '/' is a folder. */
    private File zip(String... names) throws Exception {
        File file = tmp.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            // Folder entries get no data.
            if (!name.endsWith("/")) {
                out.write(name.getBytes("UTF-8"));
            }
        }
        out.close();
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void unzipStripsTheRootFolderMakesFoldersKeepsEntriesInsideAndKeepsFilesWithoutErase() throws Exception {
        File dest = tmp.newFolder("dest");
        File archive = zip("app/", "app/lib/", "app/lib/x.jar", "app/doc/y.txt");
        // With both flags true, the shared root app/ is dropped: app/lib/x.jar lands at
        // dest/lib/x.jar.
        UnZipper.unzip(archive, dest, true, true);
        assertEquals("app/lib/x.jar", read(new File(dest, "lib/x.jar")));
        assertEquals("app/doc/y.txt", read(new File(dest, "doc/y.txt")));
        // Once unzip returns, no open descriptor of this process may still point at the archive.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(archive.getCanonicalPath().equals(fd.getCanonicalPath()));
        }

        write(new File(dest, "a.txt"), "old");
        // With both flags false: a.txt already in dest keeps its old content, c/d.txt gets its
        // folder created with no folder entry for it, and ../evil.txt must not be written into
        // dest's parent.
        UnZipper.unzip(zip("a.txt", "b.txt", "c/d.txt", "../evil.txt"), dest, false, false);
        assertEquals("old", read(new File(dest, "a.txt")));
        assertEquals("b.txt", read(new File(dest, "b.txt")));
        assertEquals("c/d.txt", read(new File(dest, "c/d.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
