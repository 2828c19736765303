package org.ow2.util.maven.plugin.deployment.api;

/**
 * Application server which receives the deployed archives.
 * The user's POM names its implementation with {@code <server implementation="...">}.
 */
public interface IPluginServer {

    /**
     * @return {@code true} iff the server runs in another process or on another host.
     */
    boolean isRemoteInstance();

    /**
     * @return {@code true} iff the server has been stopped.
     */
    boolean isStopped();

    /**
     * Deploy an archive to the server.
     * @param path path of the archive to deploy.
     */
    void deployArchive(String path);
}
