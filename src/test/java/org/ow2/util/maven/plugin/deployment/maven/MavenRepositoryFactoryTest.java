/*
 * Checks that MavenRepositoryFactory passes each argument to the right part of the
 * ArtifactRepository it builds: release and snapshot policies for remote repositories, and id, URL
 * and layout for a local one.
 */
package org.ow2.util.maven.plugin.deployment.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.junit.Test;

public class MavenRepositoryFactoryTest {

    @Test
    public void remoteRepositoriesGetEachPolicyInItsSlot() {
        // The release and snapshot groups get different enabled flags, update policies and
        // checksum policies, so a swap between the groups or within a group fails one of the
        // assertions below.
        ArtifactRepository repo = MavenRepositoryFactory.createRemoteRepository("r", "http://127.0.0.1/repo",
                true, MavenRepositoryFactory.UPDATE_POLICY_NEVER, MavenRepositoryFactory.CHECKSUM_POLICY_FAIL,
                false, MavenRepositoryFactory.UPDATE_POLICY_ALWAYS, MavenRepositoryFactory.CHECKSUM_POLICY_IGNORE,
                MavenRepositoryFactory.DEFAULT_LAYOUT);
        assertTrue(repo.getReleases().isEnabled());
        assertEquals("never", repo.getReleases().getUpdatePolicy());
        assertEquals("fail", repo.getReleases().getChecksumPolicy());
        assertFalse(repo.getSnapshots().isEnabled());
        assertEquals("always", repo.getSnapshots().getUpdatePolicy());
        assertEquals("ignore", repo.getSnapshots().getChecksumPolicy());

        // The releases-only variant, given daily and warn here, must enable releases and disable
        // snapshots.
        repo = MavenRepositoryFactory.createReleasesRemoteRepository("r", "http://127.0.0.1/repo", "daily", "warn");
        assertTrue(repo.getReleases().isEnabled());
        assertFalse(repo.getSnapshots().isEnabled());
    }

    @Test
    public void localRepositoryHasTheGivenIdUrlAndLayout() {
        ArtifactRepository repo = MavenRepositoryFactory.createLocalRepository("local", "file:///tmp/repo", true,
                MavenRepositoryFactory.LEGACY_LAYOUT);
        assertEquals("local", repo.getId());
        assertEquals("file:///tmp/repo", repo.getUrl());
        // assertSame: the layout object passed in is stored as is, not replaced by an equal one.
        assertSame(MavenRepositoryFactory.LEGACY_LAYOUT, repo.getLayout());
    }
}
