package org.ow2.util.maven.plugin.deployment.core;

import org.apache.maven.plugin.MojoExecutionException;
import org.ow2.util.maven.plugin.deployment.api.IDeploymentUnboundMojo;
import org.ow2.util.maven.plugin.deployment.api.IPluginServer;
import org.ow2.util.maven.plugin.deployment.maven.MavenArtifactResolver;

/**
 * Base of the deployment cores: builds the parts of the deployment from the mojo.
 */
public abstract class AbstractDeploymentCore {

    private IDeploymentUnboundMojo mojo;

    private Configuration configuration;

    private DeployableManager deployableManager;

    /**
     * Constructor
     * @param mojo the maven plugin for the management of the deployment.
     * @throws MojoExecutionException
     */
    public AbstractDeploymentCore(IDeploymentUnboundMojo mojo) throws MojoExecutionException {
        this.mojo = mojo;
        // Configuration turns a null list of extensions or packagings into its defaults.
        configuration = new Configuration(mojo.getExtensions(), mojo.getPackagings(),
                mojo.isExploreEAR(), mojo.isExploreDirectories());
        // The resolver and the manager share the mojo's local repository.
        MavenArtifactResolver resolver = new MavenArtifactResolver(mojo.getRepositorySystem(),
                mojo.getLocalRepository(), mojo.getRemoteRepositories());
        deployableManager = new DeployableManager(resolver, configuration, mojo.getLocalRepository());
    }

    /**
     * Add the configured deployables, then manage the deployment.
     * @throws MojoExecutionException
     */
    public void execute() throws MojoExecutionException {
        // Configured resources are added before manageDeployment runs, so subclasses find them in
        // the manager. The value is null when the POM has no deployables element, because the
        // parameter has no default.
        deployableManager.addResources(mojo.getDeployables());
        manageDeployment();
    }

    /**
     * Deploy the deployables to the server.
     * @throws MojoExecutionException
     */
    protected abstract void manageDeployment() throws MojoExecutionException;

    public IPluginServer getServer() {
        return mojo.getServer();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public DeployableManager getDeployableManager() {
        return deployableManager;
    }

    /**
     * @param type the type of the mojo.
     * @return the mojo as that type.
     */
    public <T> T getMojo(Class<T> type) {
        // Class.cast throws ClassCastException when the mojo is not of the requested type.
        return type.cast(mojo);
    }
}
