package org.ow2.util.maven.plugin.deployment.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * This class is used to decompress zip files.
 */
public final class UnZipper {

    private static final int BUFFER_SIZE = 4096;

    private UnZipper() {
    }

    /**
     * unzip a zip file.
     *
     * @param filePath path of a zip archived file
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(String filePath) throws ZipException, IOException {
        // Extracts into the current working directory, overwriting existing files and keeping any
        // root folder.
        unzip(new File(filePath), new File("."), true, false);
    }

    /**
     * unzip a zip file.
     *
     * @param file a zip archived file
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(File file) throws ZipException, IOException {
        unzip(file, new File("."), true, false);
    }

    /**
     * unzip a zip archived file.
     *
     * @param filePath   zipped file path
     * @param dirPath    destination directory path
     * @param erase      override destination directory files
     * @param stripFolder remove root folder
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(String filePath, String dirPath,
                             boolean erase, boolean stripFolder)
            throws ZipException, IOException {
        final ZipFile zipFile = new ZipFile(filePath);
        try {
            unzip(zipFile, new File(dirPath), erase, stripFolder);
        } finally {
            zipFile.close();
        }
    }

    /**
     * unzip a zip archived file.
     *
     * @param file       zipped file
     * @param dirFile    destination directory file
     * @param erase      override destination directory files
     * @param stripFolder remove root folder
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(File file, File dirFile,
                             boolean erase, boolean stripFolder)
            throws ZipException, IOException {
        final ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ);
        try {
            unzip(zipFile, dirFile, erase, stripFolder);
        } finally {
            zipFile.close();
        }
    }

    /**
     * unzip a zip archived file.
     *
     * @param zipFile     zipped file
     * @param dirFile     destination directory file
     * @param erase       override destination directory files
     * @param stripFolder remove root folder
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(ZipFile zipFile, File dirFile,
                             boolean erase, boolean stripFolder)
            throws ZipException, IOException {
        // The destination is created if missing. If it exists as a plain file, nothing is
        // extracted and no error is raised.
        if (!dirFile.exists())
            dirFile.mkdirs();
        if (dirFile.isDirectory()) {

            // manage directories creation and separation between directory
            // and file entry
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // All directory entries are created in a first pass and files are written in a second,
            // so a file listed before its own directory entry still finds its parent.
            final List<ZipEntry> fileEntries = new LinkedList<ZipEntry>();
            final String dirPath = dirFile.getAbsolutePath() + File.separator;

            // first iteration
            int index = 0;
            // With stripping, index is the length of the common root prefix. For entries all under
            // "app/" it is 4, so "app/lib/x.jar" lands at "lib/x.jar". The root entry "app/"
            // itself maps to the destination directory.
            if (stripFolder) {
                // compute the length of the common root folder prefix
                index = rootFolderLength(zipFile);
            }

            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    final File entryFile = new File(dirPath +
                            entry.getName().substring(index));
                    // Entries whose path resolves outside the destination, for example through
                    // "..", are skipped silently.
                    if (isInsideDirectory(dirFile, entryFile) && !entryFile.exists())
                        entryFile.mkdirs();
                } else {
                    // file
                    fileEntries.add(entry);
                }
            }

            // second iteration (overwrite existing files only if erase is set)
            if (erase) {
                for (ZipEntry zipEntry : fileEntries) {
                    final File entryFile = new File(dirPath +
                            zipEntry.getName().substring(index));
                    // Same containment rule as for directories. Existing files are overwritten
                    // here.
                    if (!isInsideDirectory(dirFile, entryFile))
                        continue;
                    // An archive need not list the folders of its files.
                    entryFile.getParentFile().mkdirs();
                    final InputStream is = zipFile.getInputStream(zipEntry);
                    final OutputStream os = new BufferedOutputStream(
                            new FileOutputStream(entryFile));
                    copyStream(is, os);
                }
            } else {
                for (ZipEntry zipEntry : fileEntries) {
                    final File entryFile = new File(dirPath +
                            zipEntry.getName().substring(index));
                    // Without erase, existing files are kept untouched and only missing ones are
                    // written.
                    if (isInsideDirectory(dirFile, entryFile) && !entryFile.exists()) {
                        entryFile.getParentFile().mkdirs();
                        final InputStream is = zipFile.getInputStream(zipEntry);
                        final OutputStream os = new BufferedOutputStream(
                                new FileOutputStream(entryFile));
                        copyStream(is, os);
                    }
                }
            }
        }
    }

    /**
     * Checks that an extracted entry stays inside the destination directory.
     *
     * @param dirFile   destination directory
     * @param entryFile target of the entry
     * @return true if the entry target is the directory itself or below it
     * @throws IOException
     */
    private static boolean isInsideDirectory(File dirFile, File entryFile) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing.
        final String dirCanonical = dirFile.getCanonicalPath();
        final String entryCanonical = entryFile.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/out2" from matching "/out".
        return entryCanonical.equals(dirCanonical)
                || entryCanonical.startsWith(dirCanonical + File.separator);
    }

    /**
     * Test if every entry of the zipped archive shares the same root folder
     * as the first entry.
     *
     * @param zipFile zip archived file
     * @return the length of the common root folder prefix (including the
     * trailing '/'), or 0 if there is none
     */
    private static int rootFolderLength(ZipFile zipFile) {
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        if (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            final String name = entry.getName();
            // Zip entry names use '/'. Starting the search at 1 skips a leading '/'. For
            // "app/lib/x.jar" the separator is at 3, so the prefix is "app/" and its length is 4.
            int indexRootPath = name.indexOf("/", 1);
            if (indexRootPath != -1) {
                indexRootPath++;
                final String rootPath = name.substring(0, indexRootPath);
                while (entries.hasMoreElements()) {
                    final ZipEntry subEntry = entries.nextElement();
                    // A single entry outside the first entry's root cancels stripping entirely.
                    if (!subEntry.getName().startsWith(rootPath))
                        return 0;
                }
                return indexRootPath;
            }
        }
        // An empty archive, or a first entry with no folder part, also gives 0, meaning nothing is
        // stripped.
        return 0;
    }

    /**
     * Copy an input stream content to an output stream. Close both
     * streams.
     *
     * @param is input stream
     * @param os output stream
     * @throws IOException
     */
    public static void copyStream(InputStream is, OutputStream os)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // Copying stops at end of stream, when read returns -1.
            int length = is.read(buffer);
            while (length > 0) {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }
        } finally {
            // Both streams are closed here even when the copy fails, so callers must not reuse
            // them.
            is.close();
            os.close();
        }
    }
}
