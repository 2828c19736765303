package org.ow2.util.maven.plugin.deployment.maven;

import java.io.File;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolutionRequest;
import org.apache.maven.artifact.resolver.ArtifactResolutionResult;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.repository.RepositorySystem;

/**
 * Resolve artifacts against the local repository and the remote repositories of the project.
 */
public class MavenArtifactResolver {

    private RepositorySystem repositorySystem;

    private ArtifactRepository localRepository;

    private List<ArtifactRepository> remoteRepositories;

    /**
     * Constructor
     * @param repositorySystem Maven's repository system.
     * @param localRepository the local repository.
     * @param remoteRepositories the remote repositories.
     */
    public MavenArtifactResolver(RepositorySystem repositorySystem,
            ArtifactRepository localRepository, List<ArtifactRepository> remoteRepositories) {
        this.repositorySystem = repositorySystem;
        this.localRepository = localRepository;
        this.remoteRepositories = remoteRepositories;
    }

    /**
     * Resolve an artifact.
     * @return the file of the artifact.
     * @throws MojoExecutionException iff the artifact can not be resolved.
     */
    public File resolve(String groupId, String artifactId, String version,
            String type, String classifier) throws MojoExecutionException {

        // The classifier may be null for an artifact without one.
        Artifact artifact = repositorySystem.createArtifactWithClassifier(
                groupId, artifactId, version, type, classifier);

        // Only this artifact is set on the request; no dependency list is given.
        ArtifactResolutionRequest request = new ArtifactResolutionRequest();
        request.setArtifact(artifact);
        request.setLocalRepository(localRepository);
        request.setRemoteRepositories(remoteRepositories);

        // A failed resolution is reported through the result rather than always by an exception,
        // so the result is checked next.
        ArtifactResolutionResult result = repositorySystem.resolve(request);
        // A successful result can still leave the file unset. Both conditions must hold before the
        // file is returned.
        if ( !result.isSuccess() || artifact.getFile() == null ) {
            throw new MojoExecutionException("Artifact " + artifact + " can not be resolved.");
        }
        return artifact.getFile();
    }
}
