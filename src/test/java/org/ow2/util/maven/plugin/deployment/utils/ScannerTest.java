/*
 * Exercises Scanner's polling of single files and of a filtered folder tree, reading its reports
 * through Recorder listeners. Each launchNow call runs one scan before returning, and the
 * assertions fix the action codes: 0 for a file found at startup or newly present, 1 for a
 * modified one, 2 for a removed one. take drains a recorder between scans, so each assertion sees
 * only one scan's reports.
 */
package org.ow2.util.maven.plugin.deployment.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ow2.util.maven.plugin.deployment.TestSupport.write;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only names ending in .war pass, which keeps notes.txt out of the folder's reports.
     */
    private static final FileFilter WARS = new FileFilter() {
        public boolean accept(File file) {
            return file.getName().endsWith(".war");
        }
    };

    /** Records "type name" for each report. */
    static class Recorder implements Scanner.Listener {
        final List<String> actions = new ArrayList<String>();

        /**
         * Entries read like "1 other.war": the action code, a space, then the bare file name.
         */
        public void reportAction(String canonicalPath, int typeAction) {
            actions.add(typeAction + " " + new File(canonicalPath).getName());
        }

        List<String> take() {
            List<String> taken = new ArrayList<String>(actions);
            actions.clear();
            return taken;
        }
    }

    @Test
    public void scansReportAddedModifiedAndRemovedFilesOnceToTheirOwnListener() throws Exception {
        File dir = tmp.newFolder("apps");
        File own = write(new File(dir, "own.war"), "1");
        File other = write(new File(dir, "sub/other.war"), "1");
        write(new File(dir, "notes.txt"), "1");
        Recorder files = new Recorder();
        Recorder directory = new Recorder();
        Scanner scanner = new Scanner();
        // With inheritance mode 0, own.war is reported only to the listener given for it as a
        // single file, even though it sits in the scanned folder and passes the filter.
        scanner.setListenersInheritanceMode(0);
        scanner.setReportFilesOnStartup(true);
        scanner.addScanDirectory(dir.getPath(), directory, true, false, WARS);
        scanner.addScanFile(own.getPath(), files);

        // Startup reporting is on, so this first scan reports each existing file with code 0.
        scanner.launchNow();
        assertEquals(Collections.singletonList("0 own.war"), files.take());
        assertEquals(Collections.singletonList("0 other.war"), directory.take());

        // The new content is two bytes instead of one, so the file's length changes along with its
        // content.
        write(other, "22");
        own.delete();
        scanner.launchNow();
        assertTrue(scanner.hasChanged());
        assertEquals(Collections.singletonList("2 own.war"), files.take());
        assertEquals(Collections.singletonList("1 other.war"), directory.take());

        // Nothing changed since the previous scan, so hasChanged is false again; it reflects the
        // latest scan only.
        scanner.launchNow();
        assertFalse(scanner.hasChanged());
    }

    @Test
    public void withoutStartupReportingTheFirstScanOnlyRecords() throws Exception {
        File existing = write(tmp.newFile("existing.war"), "1");
        File missing = new File(tmp.getRoot(), "later.war");
        Recorder files = new Recorder();
        Scanner scanner = new Scanner();
        scanner.addScanFile(existing.getPath(), files);
        scanner.addScanFile(missing.getPath(), files);

        // Without startup reporting, this scan only records that existing.war is there and
        // later.war is not; existing.war is never reported afterwards.
        scanner.launchNow();
        assertFalse(scanner.hasChanged());
        write(missing, "1");
        scanner.launchNow();
        // Only the file that appeared after the first scan is reported, with the code for an
        // addition.
        assertEquals(Arrays.asList("0 later.war"), files.take());
    }
}
