package org.ow2.util.maven.plugin.deployment.maven;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.repository.legacy.repository.ArtifactRepositoryFactory;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.repository.legacy.repository.DefaultArtifactRepositoryFactory;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;

/**
 * This class is used to create Maven artifact repositories. The repositories are instances of
 * {@link ArtifactRepository}. There are two types of repositories: <ul> <li>local repositories: used to deploy the
 * projects</li> <li>remote repositories: used to resolve the projects dependencies</li> </ul>
 */
public final class MavenRepositoryFactory {

    // ================= Variables =================

    /**
     * artifact repository factory
     */
    private static final ArtifactRepositoryFactory FACTORY =
            new DefaultArtifactRepositoryFactory();

    /**
     * Default repository layout
     */
    public static final ArtifactRepositoryLayout DEFAULT_LAYOUT =
            new DefaultRepositoryLayout();

    /**
     * Alias for default repository layout
     */
    public static final ArtifactRepositoryLayout LEGACY_LAYOUT =
            new DefaultRepositoryLayout();

    /**
     * Artifacts updates policies
     */
    public static final String UPDATE_POLICY_NEVER = "never";
    /**
     * These values are handed unchanged to ArtifactRepositoryPolicy.
     */
    public static final String UPDATE_POLICY_ALWAYS = "always";
    public static final String UPDATE_POLICY_DAILY = "daily";
    public static final String UPDATE_POLICY_INTERVAL = "interval";

    /**
     * Artifacts checksum policies
     */
    public static final String CHECKSUM_POLICY_FAIL = "fail";
    /**
     * Checksum policy values, passed unchanged to ArtifactRepositoryPolicy.
     */
    public static final String CHECKSUM_POLICY_WARN = "warn";
    public static final String CHECKSUM_POLICY_IGNORE = "ignore";

    // ================= Methods =================

    private MavenRepositoryFactory() {
    }

    /**
     * Creates a local repository.
     *
     * @param id     repository id
     * @param url    repository url
     * @param unique unique or non-unique versions mode activation
     * @return {@link ArtifactRepository}
     */
    public static ArtifactRepository createLocalRepository(
            final String id, final String url, final boolean unique) {
        // Deployment repositories carry no update or checksum policy, only the layout and the
        // unique-version flag.
        return FACTORY.createDeploymentArtifactRepository(id, url, DEFAULT_LAYOUT, unique);
    }

    /**
     * Creates a local repository.
     *
     * @param id     repository id
     * @param url    repository url
     * @param unique unique or non-unique versions mode activation
     * @param layout repository layout
     * @return {@link ArtifactRepository}
     */
    public static ArtifactRepository createLocalRepository(
            final String id, final String url,
            final boolean unique,
            final ArtifactRepositoryLayout layout) {
        return FACTORY.createDeploymentArtifactRepository(id, url, layout, unique);
    }

    /**
     * Creates a remote repository.
     *
     * @param id                 repository id
     * @param url                repository url
     * @param enabledReleases    releases enabling
     * @param updatePolicyReleases releases updates policy
     * @param checksumPolicyReleases  releases checksum policy
     * @param enabledSnapshots   snapshots enabling
     * @param updatePolicySnapshots snapshots updates policy
     * @param checksumPolicySnapshots  snapshots checksum policy
     * @param layout             repository layout
     * @return {@link ArtifactRepository}
     */
    public static ArtifactRepository createRemoteRepository(
            final String id, final String url,
            final boolean enabledReleases,
            final String updatePolicyReleases,
            final String checksumPolicyReleases,
            final boolean enabledSnapshots,
            final String updatePolicySnapshots,
            final String checksumPolicySnapshots,
            final ArtifactRepositoryLayout layout) {
        // Releases and snapshots each get their own policy, so one repository can, for example,
        // refresh snapshots daily while never re-checking releases.
        final ArtifactRepositoryPolicy releases =
                new ArtifactRepositoryPolicy(enabledReleases,
                        updatePolicyReleases,
                        checksumPolicyReleases);
        final ArtifactRepositoryPolicy snapshots =
                new ArtifactRepositoryPolicy(enabledSnapshots,
                        updatePolicySnapshots,
                        checksumPolicySnapshots);

        // The factory takes the snapshot policy before the release policy, the reverse of this
        // method's parameter order. Keep the arguments in this order or the two policies are
        // swapped.
        return FACTORY.createArtifactRepository(id, url, layout,
                snapshots,
                releases);
    }

    /**
     * Creates a remote repository with releases only.
     *
     * @param id      repository id
     * @param url     repository url
     * @param update  releases updates policy
     * @param checksum releases checksum policy
     * @return {@link ArtifactRepository}
     */
    public static ArtifactRepository createReleasesRemoteRepository(
            final String id, final String url,
            final String update, final String checksum) {
        final ArtifactRepositoryPolicy releases =
                new ArtifactRepositoryPolicy(true, update, checksum);

        // A releases-only repository still needs a snapshot policy, so a disabled default one
        // fills that slot.
        return FACTORY.createArtifactRepository(id, url,
                DEFAULT_LAYOUT,
                defaultPolicy(false),
                releases);
    }

    /**
     * Creates a remote repository with snapshots only.
     *
     * @param id      repository id
     * @param url     repository url
     * @param update  snapshots updates policy
     * @param checksum snapshots checksum policy
     * @return {@link ArtifactRepository}
     */
    public static ArtifactRepository createSnapshotsRemoteRepository(
            final String id, final String url,
            final String update, final String checksum) {
        final ArtifactRepositoryPolicy snapshots =
                new ArtifactRepositoryPolicy(true, update, checksum);

        // Mirror of the releases-only case: the release slot gets a disabled default policy.
        return FACTORY.createArtifactRepository(id, url,
                DEFAULT_LAYOUT,
                snapshots,
                defaultPolicy(false));
    }

    /**
     * Shared filler policy for the unused side of a single-purpose repository. It checks daily and
     * only warns on checksum mismatch, but the enabled flag decides whether it is ever consulted.
     */
    private static ArtifactRepositoryPolicy defaultPolicy(final boolean enabled) {
        return new ArtifactRepositoryPolicy(enabled,
                UPDATE_POLICY_DAILY,
                CHECKSUM_POLICY_WARN);
    }
}
