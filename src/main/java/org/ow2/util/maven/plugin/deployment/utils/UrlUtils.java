package org.ow2.util.maven.plugin.deployment.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helpful URL tasks.
 * -> downloadFile() : allow to download a file and store it to a given location.
 */
public final class UrlUtils {

    // ================= Constants =================

    private static final int ARRAY_LENGTH = 1024;

    private UrlUtils() {
    }

    // ================= Methods =================

    /**
     * download a file given by an url.
     *
     * @param spec file url (ex : http://www.host.example/directory/bla/foo.txt)
     * @return a file pointer of the downloaded file (named after the last part of the url path)
     * @throws IOException
     */
    public static File downloadFile(final String spec) throws IOException {
        final URL url = new URL(spec);
        return downloadFile(url);
    }

    /**
     * download a file given by an url.
     *
     * @param url file url
     * @return a file pointer of the downloaded file (named after the last part of the url path)
     * @throws IOException
     */
    public static File downloadFile(final URL url) throws IOException {
        // get the file name from the URL object
        final File file = getFile(url);

        // download !
        downloadFile(url, file);

        return file;
    }

    /**
     * download a file given by an url to a specified location.
     *
     * @param spec file url (ex : http://www.host.example/directory/bla/foo.txt)
     * @param dest destination file
     * @throws IOException
     */
    public static void downloadFile(final String spec,
                                    final File dest) throws IOException {
        final URL url = new URL(spec);
        downloadFile(url, dest);
    }

    /**
     * download a file given by an url to a specified location.
     *
     * @param url  file url (ex : http://www.host.example/directory/bla/foo.txt)
     * @param dest destination file
     * @throws IOException
     */
    public static void downloadFile(final URL url,
                                    final File dest) throws IOException {
        FileOutputStream fos = null;
        InputStream in = null;

        // url connexion
        final URLConnection connection = url.openConnection();
        // A response with no declared content length is rejected before anything is read or any
        // file is created.
        if (connection.getContentLength() == -1)
            throw new IOException("Connection error.");

        // input
        in = connection.getInputStream();

        try {
            // An existing destination file is truncated and overwritten.
            fos = new FileOutputStream(dest);

            // read bytes and write
            final byte[] buff = new byte[ARRAY_LENGTH];
            for (int l = in.read(buff); l > 0; l = in.read(buff))
                fos.write(buff, 0, l);
        } finally {
            in.close();
            if (fos != null) {
                // Only reached if the file was opened; the input stream is closed either way.
                fos.flush();
                fos.close();
            }
        }
    }

    /**
     * The name is taken from the last path segment and is relative to the working directory:
     * "/directory/bla/foo.txt" gives "foo.txt".
     */
    private static File getFile(final URL url) {
        // path part of the url
        String fileName = url.getPath();
        // keep what follows the last separator
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

        return new File(fileName);
    }
}
