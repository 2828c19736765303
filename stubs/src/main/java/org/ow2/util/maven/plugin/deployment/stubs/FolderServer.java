/*
 * Stand-in for an application server, so that the deploy goal can be tried where no server runs:
 * deploying an archive copies it into a folder, and a file named "stop" in that folder stops it.
 */
package org.ow2.util.maven.plugin.deployment.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.ow2.util.maven.plugin.deployment.api.IPluginServer;

public class FolderServer implements IPluginServer {

    /** Folder which receives the deployed archives; set in the POM. */
    private File deployDirectory;

    /** Set in the POM. */
    private boolean remote = false;

    private boolean stopped = false;

    public boolean isRemoteInstance() {
        return remote;
    }

    public boolean isStopped() {
        if (new File(deployDirectory, "stop").delete()) {
            stopped = true;
        }
        return stopped;
    }

    public void deployArchive(String path) {
        File archive = new File(path);
        File copy = new File(deployDirectory, archive.getName());
        try {
            deployDirectory.mkdirs();
            Files.copy(archive.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[stub server] deployed " + copy);
        } catch (IOException e) {
            System.out.println("[stub server] can not deploy " + path + ": " + e);
        }
    }
}
