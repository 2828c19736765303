package org.ow2.util.maven.plugin.deployment.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources to deploy beside the reactor projects, as the POM's {@code <deployables>} lists them.
 */
public class Deployables {

    /**
     * These lists start empty, so a list the POM leaves out reads as empty rather than null.
     */
    private List<String> urls = new ArrayList<String>();

    private List<Artifact> artifacts = new ArrayList<Artifact>();

    private List<String> files = new ArrayList<String>();

    private List<String> directories = new ArrayList<String>();

    public List<String> getUrls() {
        return urls;
    }

    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    public List<String> getFiles() {
        return files;
    }

    public List<String> getDirectories() {
        return directories;
    }
}
