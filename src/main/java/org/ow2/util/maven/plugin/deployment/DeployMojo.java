package org.ow2.util.maven.plugin.deployment;

import java.util.List;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.repository.RepositorySystem;
import org.ow2.util.maven.plugin.deployment.api.IDeploymentUnboundMojo;
import org.ow2.util.maven.plugin.deployment.api.IPluginServer;
import org.ow2.util.maven.plugin.deployment.core.UnboundDeploymentCore;
import org.ow2.util.maven.plugin.deployment.mapping.Deployables;
import org.ow2.util.maven.plugin.deployment.maven.MavenLog;

/**
 * Deploy the archives of the reactor and the configured deployables to a server, and redeploy
 * them while they change, until the server stops.
 */
@Mojo(name = "deploy", aggregator = true)
public class DeployMojo extends AbstractMojo implements IDeploymentUnboundMojo {

    /**
     * Maven fills this because the goal is an aggregator. It runs once for the whole build and
     * sees every module of the reactor, not just the current one.
     */
    @Parameter(defaultValue = "${reactorProjects}", readonly = true, required = true)
    private List<MavenProject> reactorProjects;

    /**
     * Read-only value from Maven. It is passed to the resolver, and used to locate the copies of
     * the reactor archives.
     */
    @Parameter(defaultValue = "${localRepository}", readonly = true, required = true)
    private ArtifactRepository localRepository;

    /**
     * Only the repositories of the project the goal runs from, not those of each module.
     */
    @Parameter(defaultValue = "${project.remoteArtifactRepositories}", readonly = true, required = true)
    private List<ArtifactRepository> remoteRepositories;

    /** Files, directories, urls and artifacts to deploy beside the reactor projects. */
    @Parameter
    private Deployables deployables;

    /** Interval between two scans, in milliseconds. */
    @Parameter(defaultValue = "1000")
    private long scanInterval = 1000;

    /** Scan automatically; when false, each [ENTER] on the console launches a scan. */
    @Parameter(defaultValue = "true")
    private boolean autoDeployment = true;

    /** Allowed extensions (default ear, war, jar, rar). */
    @Parameter
    private List<String> extensions;

    /** Allowed packagings (default ear, war, ejb, rar). */
    @Parameter
    private List<String> packagings;

    /** Deploy the WARs through the EARs which list them. */
    @Parameter(defaultValue = "false")
    private boolean exploreEAR = false;

    /** Deploy each matching file of a directory; when false, a directory is one entry. */
    @Parameter(defaultValue = "true")
    private boolean exploreDirectories = true;

    /** The server, named with {@code <server implementation="...">}. */
    @Parameter(required = true)
    private IPluginServer server;

    /**
     * Injected by Maven, not configured in the POM.
     */
    @Component
    private RepositorySystem repositorySystem;

    public void execute() throws MojoExecutionException {
        // The shared log is set before the core is built, so messages logged from the constructor
        // on go to this mojo's log instead of the standard streams.
        MavenLog.setLog(getLog());
        // The goal ends only when this call returns. The tests wait for it after stopping the
        // server.
        new UnboundDeploymentCore(this).execute();
    }

    public List<MavenProject> getReactorProjects() {
        return reactorProjects;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public boolean isAutoDeploymentEnabled() {
        return autoDeployment;
    }

    public IPluginServer getServer() {
        return server;
    }

    public Deployables getDeployables() {
        return deployables;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public List<String> getPackagings() {
        return packagings;
    }

    public boolean isExploreEAR() {
        return exploreEAR;
    }

    public boolean isExploreDirectories() {
        return exploreDirectories;
    }

    public ArtifactRepository getLocalRepository() {
        return localRepository;
    }

    public List<ArtifactRepository> getRemoteRepositories() {
        return remoteRepositories;
    }

    public RepositorySystem getRepositorySystem() {
        return repositorySystem;
    }
}
