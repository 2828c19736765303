package org.ow2.util.maven.plugin.deployment.mapping;

import java.io.File;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.ow2.util.maven.plugin.deployment.maven.MavenArtifactResolver;
import org.ow2.util.maven.plugin.deployment.utils.Couple;

/**
 * Maven coordinates of a deployable artifact, as the POM's {@code <artifact>} lists them.
 */
public class Artifact {

    /**
     * Used when a configured artifact gives no type.
     */
    private static final String DEFAULT_TYPE = "jar";

    private String groupId;

    private String artifactId;

    private String version;

    private String type;

    private String classifier;

    /**
     * Create the artifact of a project; its type is the project's packaging.
     * @param project the project.
     * @return the artifact.
     */
    public static Artifact create(MavenProject project) {
        Artifact artifact = new Artifact();
        artifact.groupId = project.getGroupId();
        artifact.artifactId = project.getArtifactId();
        artifact.version = project.getVersion();
        // The packaging is taken as the type, for example "ejb". resolve(project, ...) maps that
        // to a .jar file.
        artifact.type = project.getPackaging();
        return artifact;
    }

    /**
     * Create the artifact of a dependency.
     * @param dependency the dependency.
     * @return the artifact.
     */
    public static Artifact create(Dependency dependency) {
        Artifact artifact = new Artifact();
        artifact.groupId = dependency.getGroupId();
        artifact.artifactId = dependency.getArtifactId();
        artifact.version = dependency.getVersion();
        artifact.type = dependency.getType();
        // Only dependencies carry a classifier; a project's artifact has none.
        artifact.classifier = dependency.getClassifier();
        return artifact;
    }

    public String getType() {
        return type;
    }

    public String getArtifactId() {
        return artifactId;
    }

    /**
     * Resolve the artifact from the repositories.
     * @param resolver the resolver.
     * @return the file of the artifact.
     * @throws MojoExecutionException iff the artifact can not be resolved.
     */
    public File resolve(MavenArtifactResolver resolver) throws MojoExecutionException {
        // A null type is resolved as a jar.
        return resolver.resolve(groupId, artifactId, version,
                type == null ? DEFAULT_TYPE : type, classifier);
    }

    /**
     * Locate the archives of a project.
     * @param project the project which builds the artifact.
     * @param localRepository the local repository.
     * @return the archive in the build directory of the project (main) and its copy in the
     *         local repository (secondary), whether they exist yet or not.
     */
    public Couple<File, File> resolve(MavenProject project, ArtifactRepository localRepository) {
        DefaultArtifactHandler handler = new DefaultArtifactHandler(type);
        // An EJB is packaged as a jar.
        handler.setExtension("ejb".equals(type) ? DEFAULT_TYPE : type);

        // The build output, for example target/app.war for final name "app" and type "war", or
        // target/app.jar for type "ejb".
        File main = new File(project.getBuild().getDirectory(),
                project.getBuild().getFinalName() + "." + handler.getExtension());
        // The repository layout gives the path inside the local repository. The file is not
        // required to exist.
        File secondary = new File(localRepository.getBasedir(), localRepository.pathOf(
                new DefaultArtifact(groupId, artifactId, version, null, type, classifier, handler)));
        return new Couple<File, File>(main, secondary);
    }

    /**
     * The key which matches a project with the dependencies upon it.
     */
    @Override
    public String toString() {
        // Example: "g:app:war:1", or "g:app:jar:tests:1" with classifier "tests". Keys match only
        // if every part is equal. A dependency of type "jar" therefore does not match a project
        // packaged as "ejb".
        return groupId + ":" + artifactId + ":" + type
                + (classifier == null ? "" : ":" + classifier) + ":" + version;
    }
}
