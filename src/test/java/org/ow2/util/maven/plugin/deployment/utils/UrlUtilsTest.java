/*
 * Serves a known byte array over HTTP and checks that UrlUtils.downloadFile writes it to the
 * destination file byte for byte.
 */
package org.ow2.util.maven.plugin.deployment.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.ow2.util.maven.plugin.deployment.TestSupport.serve;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UrlUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadFileStoresTheWholeBody() throws Exception {
        byte[] body = new byte[5000];
        for (int i = 0; i < body.length; i++) {
            // The cast wraps, so the bytes cycle through 0 to 255 across all 5000 positions.
            body[i] = (byte) i;
        }
        File dest = new File(tmp.getRoot(), "app.war");
        UrlUtils.downloadFile(serve("/app.war", body), dest);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }
}
