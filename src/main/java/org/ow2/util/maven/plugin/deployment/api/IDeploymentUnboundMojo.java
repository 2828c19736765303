package org.ow2.util.maven.plugin.deployment.api;

import java.util.List;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.project.MavenProject;
import org.apache.maven.repository.RepositorySystem;
import org.ow2.util.maven.plugin.deployment.mapping.Deployables;

/**
 * Values that the deployment mojo hands on to the deployment core.
 */
public interface IDeploymentUnboundMojo {

    /**
     * @return the projects of the reactor.
     */
    List<MavenProject> getReactorProjects();

    /**
     * @return the interval between two scans, in milliseconds.
     */
    long getScanInterval();

    /**
     * @return {@code true} iff the archives are scanned automatically,
     *         {@code false} when the user launches each scan from the console.
     */
    boolean isAutoDeploymentEnabled();

    /**
     * @return the server which receives the archives.
     */
    IPluginServer getServer();

    /**
     * @return the files, directories, urls and artifacts to deploy beside the reactor projects.
     */
    Deployables getDeployables();

    /**
     * @return the allowed extensions, or {@code null} for the defaults.
     */
    List<String> getExtensions();

    /**
     * @return the allowed packagings, or {@code null} for the defaults.
     */
    List<String> getPackagings();

    /**
     * @return {@code true} iff the WARs are deployed through the EARs which list them.
     */
    boolean isExploreEAR();

    /**
     * @return {@code true} iff each matching file of a directory is one deployable.
     */
    boolean isExploreDirectories();

    /**
     * @return the local repository.
     */
    ArtifactRepository getLocalRepository();

    /**
     * @return the remote repositories of the project.
     */
    List<ArtifactRepository> getRemoteRepositories();

    /**
     * @return Maven's repository system, which resolves the artifacts.
     */
    RepositorySystem getRepositorySystem();
}
