package org.ow2.util.maven.plugin.deployment.maven;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugin.logging.SystemStreamLog;

/**
 * Gives the whole plugin access to the log of the running mojo.
 */
public final class MavenLog {

    /**
     * The mojo's log once set, the standard streams until then.
     */
    private static Log log = new SystemStreamLog();

    /**
     * Static access only; no instances.
     */
    private MavenLog() {
    }

    /**
     * @return the current log.
     */
    public static Log getLog() {
        return log;
    }

    /**
     * Set the log used by the plugin.
     * @param log the mojo's log.
     */
    public static void setLog(Log log) {
        // The log is shared by every user in the JVM, and the last call wins.
        MavenLog.log = log;
    }
}
