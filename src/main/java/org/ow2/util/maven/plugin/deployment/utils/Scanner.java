package org.ow2.util.maven.plugin.deployment.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to observe files and directories. Each execution of the task is one scan,
 * which reports the files added, modified or removed since the previous scan to their listeners.
 */
public class Scanner extends RepeatedTask {

    /**
     * Interface used to receive the changes found by a scan.
     */
    public interface Listener {
        /**
         * @param canonicalPath canonical path of the changed file.
         * @param typeAction 0 added, 1 modified, 2 removed.
         */
        void reportAction(String canonicalPath, int typeAction);
    }

    // ================= Constants =================

    private static final int ADDED = 0;
    /**
     * These action codes are the values passed to Listener.reportAction.
     */
    private static final int MODIFIED = 1;
    public static final int REMOVED = 2;

    // ================= Variables =================

    /**
     * Files observed by themselves, with their listener.
     */
    private final Map<String, Listener> files = new LinkedHashMap<String, Listener>();

    /**
     * Directories observed.
     */
    private final List<ScanDirectory> directories = new LinkedList<ScanDirectory>();

    /**
     * State of the files found by the last scan.
     */
    private Map<String, ScanEntry> entries = new LinkedHashMap<String, ScanEntry>();

    /**
     * If true, the first scan reports the existing files as added. (default false)
     */
    private boolean reportFilesOnStartup = false;

    /**
     * 0: a file observed by itself and in a directory is reported to its own listener only.
     * Other values: it is reported to both listeners.
     */
    private int listenersInheritanceMode = 0;

    /**
     * The first scan only records a baseline of existing files. Whether they are reported as added
     * depends on reportFilesOnStartup.
     */
    private boolean firstScan = true;

    /**
     * Set when the last scan reported a change.
     */
    private boolean changed = false;

    // ================= Methods =================

    /**
     * Observe a file, even while it does not exist.
     *
     * @param path path of the file
     * @param listener listener of its changes
     */
    public void addScanFile(String path, Listener listener) {
        // The file is keyed by its canonical path, so two paths to the same file share one key.
        // Adding the same file again replaces the earlier listener.
        files.put(canonicalPath(new File(path)), listener);
    }

    /**
     * Observe the files of a directory.
     *
     * @param path path of the directory
     * @param listener listener of the changes
     * @param recursive observe the sub-directories too
     * @param reportDirectories report the sub-directories as entries too
     * @param filter selects the observed files
     */
    public void addScanDirectory(String path, Listener listener, boolean recursive,
                                 boolean reportDirectories, FileFilter filter) {
        // The directory may be missing. A scan then finds no files in it.
        directories.add(new ScanDirectory(new File(path), listener, recursive, reportDirectories, filter));
    }

    public void setReportFilesOnStartup(boolean report) {
        this.reportFilesOnStartup = report;
    }

    public void setListenersInheritanceMode(int mode) {
        this.listenersInheritanceMode = mode;
    }

    /**
     * @return <code>true</code> if the last scan reported a change
     */
    public synchronized boolean hasChanged() {
        // True iff the last scan reported at least one added, modified or removed file.
        return changed;
    }

    /**
     * One scan of the observed files and directories.
     */
    @Override
    protected void executeTask() {
        // A fresh map for each scan, which replaces entries at the end. Insertion order is kept:
        // directories in the order added, sorted files within each, then the files observed by
        // themselves. Reports follow that order.
        final Map<String, ScanEntry> scanned = new LinkedHashMap<String, ScanEntry>();
        for (ScanDirectory directory : directories) {
            final List<File> list = new ArrayList<File>();
            collect(directory.file, directory.recursive, directory.reportDirectories,
                    directory.filter, list);
            for (File file : list) {
                // A file found under two observed directories keeps both listeners.
                record(scanned, file, directory.listener, false);
            }
        }
        for (Map.Entry<String, Listener> file : files.entrySet()) {
            final File f = new File(file.getKey());
            // A missing observed file is not recorded. If it existed before, it is reported
            // removed; when it appears later, it is reported added.
            if (f.exists()) {
                // The observed files must be recorded after the directories. Otherwise the clear
                // in record could not drop the directory listeners of a file with its own
                // listener.
                record(scanned, f, file.getValue(), listenersInheritanceMode == 0);
            }
        }

        // Reset before comparing, so the flag reflects this scan only.
        changed = false;
        for (Map.Entry<String, ScanEntry> entry : scanned.entrySet()) {
            final ScanEntry previous = entries.get(entry.getKey());
            if (previous == null) {
                if (!firstScan || reportFilesOnStartup) {
                    report(entry.getKey(), entry.getValue(), ADDED);
                }
            } else if (previous.lastModified != entry.getValue().lastModified
                    || previous.length != entry.getValue().length) {
                report(entry.getKey(), entry.getValue(), MODIFIED);
            }
        }
        // Removed files are reported to the listeners they had in the previous scan.
        for (Map.Entry<String, ScanEntry> entry : entries.entrySet()) {
            if (!scanned.containsKey(entry.getKey())) {
                report(entry.getKey(), entry.getValue(), REMOVED);
            }
        }
        // This scan becomes the baseline for the next one.
        entries = scanned;
        firstScan = false;
    }

    /**
     * Record the state of a file and a listener of its changes.
     *
     * @param own the listener replaces those of the directories
     */
    private static void record(Map<String, ScanEntry> scanned, File file, Listener listener, boolean own) {
        final String path = canonicalPath(file);
        ScanEntry entry = scanned.get(path);
        if (entry == null) {
            entry = new ScanEntry(file);
            scanned.put(path, entry);
        }
        if (own) {
            // Drops the directory listeners already attached, leaving the file's own listener
            // only.
            entry.listeners.clear();
        }
        // A listener is never attached twice to one entry.
        if (!entry.listeners.contains(listener)) {
            entry.listeners.add(listener);
        }
    }

    private void report(String path, ScanEntry entry, int typeAction) {
        changed = true;
        // Listeners run synchronously on the scanning thread, in the order they were attached.
        for (Listener listener : entry.listeners) {
            listener.reportAction(path, typeAction);
        }
    }

    /**
     * List the files of a directory.
     *
     * @param path path of the directory
     * @param recursive list the files of the sub-directories too
     * @param filter selects the listed files
     * @return the files (not the directories) that the filter takes, or null if path is no directory
     */
    public static List<File> listFiles(String path, boolean recursive, FileFilter filter) {
        final File directory = new File(path);
        if (!directory.isDirectory()) {
            // Null, not an empty list, tells a missing path apart from an empty directory.
            return null;
        }
        final List<File> list = new ArrayList<File>();
        collect(directory, recursive, false, filter, list);
        return list;
    }

    private static void collect(File directory, boolean recursive, boolean reportDirectories,
                                FileFilter filter, List<File> list) {
        // listFiles returns null for a non-directory or on an I/O error. That directory then adds
        // nothing, and its files from the last scan are reported removed.
        final File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        // Sorting keeps the order of entries and reports the same from one scan to the next.
        Arrays.sort(children);
        for (File child : children) {
            if (!child.isDirectory()) {
                if (filter.accept(child)) {
                    list.add(child);
                }
            } else {
                // The filter applies to a directory only when directories are reported. Recursion
                // below does not depend on the filter.
                if (reportDirectories && filter.accept(child)) {
                    list.add(child);
                }
                if (recursive) {
                    collect(child, true, reportDirectories, filter, list);
                }
            }
        }
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // If the canonical path cannot be read, the absolute path becomes the key.
            return file.getAbsolutePath();
        }
    }

    /**
     * A directory observed with its options.
     */
    private static class ScanDirectory {
        private final File file;
        private final Listener listener;
        private final boolean recursive;
        private final boolean reportDirectories;
        private final FileFilter filter;

        ScanDirectory(File file, Listener listener, boolean recursive,
                      boolean reportDirectories, FileFilter filter) {
            this.file = file;
            this.listener = listener;
            this.recursive = recursive;
            this.reportDirectories = reportDirectories;
            this.filter = filter;
        }
    }

    /**
     * State of a file at a scan, with the listeners of its changes.
     */
    private static class ScanEntry {
        private final long lastModified;
        private final long length;
        private final List<Listener> listeners = new LinkedList<Listener>();

        /**
         * The state is read once, when the scan records the file.
         */
        ScanEntry(File file) {
            lastModified = file.lastModified();
            length = file.length();
        }
    }
}
