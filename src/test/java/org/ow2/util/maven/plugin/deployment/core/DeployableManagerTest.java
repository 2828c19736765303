/*
 * Drives DeployableManager through Maven reactor projects, configured files, folders and URLs, and
 * its duplicate filter, then asserts which archive paths it lists. setUp places the build
 * directory and a local repository inside a fresh temporary folder, and every manager built by the
 * helper resolves against that repository. One manager accepts only one reactor, so a test that
 * needs a second reactor builds a second manager instead of reusing the first.
 */
package org.ow2.util.maven.plugin.deployment.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ow2.util.maven.plugin.deployment.TestSupport.project;
import static org.ow2.util.maven.plugin.deployment.TestSupport.serve;
import static org.ow2.util.maven.plugin.deployment.TestSupport.set;
import static org.ow2.util.maven.plugin.deployment.TestSupport.write;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.util.maven.plugin.deployment.mapping.Deployables;
import org.ow2.util.maven.plugin.deployment.maven.MavenRepositoryFactory;

public class DeployableManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File target;

    private ArtifactRepository repository;

    @Before
    public void setUp() throws Exception {
        target = tmp.newFolder("target");
        // The local repository is a file URI under the same temporary folder, so any path the
        // manager lists from the repository falls outside target, which is what mainArchives
        // relies on to tell the two apart.
        repository = MavenRepositoryFactory.createLocalRepository(
                "local", tmp.newFolder("repo").toURI().toString(), true);
    }

    private DeployableManager manager(boolean exploreEAR, boolean exploreDirectories) {
        // The first argument and the first two Configuration arguments stay null; only the two
        // explore flags vary between tests.
        return new DeployableManager(null,
                new Configuration(null, null, exploreEAR, exploreDirectories), repository);
    }

    /** The main archives among the deployables: those in the build directory. */
    private Set<String> mainArchives(DeployableManager manager) throws Exception {
        Set<String> names = new HashSet<String>();
        for (String path : manager.listDeployablesPathes()) {
            // Listed paths are canonical, as the file and URL test shows, so target is compared in
            // canonical form too; a listed target/app.ear is kept as app.ear.
            if (path.startsWith(target.getCanonicalPath())) {
                names.add(new File(path).getName());
            }
        }
        return names;
    }

    @Test
    public void defaultModeDeploysTheEarInsteadOfTheWarItLists() throws Exception {
        MavenProject war = project(target, "web", "war");
        MavenProject ejb = project(target, "beans", "ejb");
        MavenProject ear = project(target, "app", "ear", war);
        // exploreEAR is false here: the EAR is deployed in place of the WAR it lists, the EJB
        // project counts as beans.jar, and neither the pom parent nor the plain jar shows up under
        // target.
        DeployableManager manager = manager(false, true);
        manager.addResources(Arrays.asList(project(target, "parent", "pom"), ear, war, ejb,
                project(target, "lib", "jar")));

        assertEquals(new HashSet<String>(Arrays.asList("app.ear", "beans.jar")), mainArchives(manager));
        // Four paths in all: the two main archives plus two listed from outside target.
        assertEquals(4, manager.listDeployablesPathes().size());
        try {
            manager.addResources(Collections.singletonList(war));
            fail();
        } catch (MojoExecutionException e) {
            // a second reactor is refused
        }
    }

    @Test
    public void earModeDeploysEarsOfRelatedWarsAndUnrelatedWarsAlone() throws Exception {
        // WAR A is listed by EAR E1, WAR B by EAR E2, and B depends on A: E1 and E2 are deployed.
        MavenProject a = project(target, "a", "war");
        MavenProject b = project(target, "b", "war", a);
        // exploreEAR is true, so whether an EAR is deployed depends on how the WARs it lists
        // relate to each other.
        DeployableManager manager = manager(true, true);
        manager.addResources(Arrays.asList(project(target, "e1", "ear", a),
                project(target, "e2", "ear", b), a, b));
        assertEquals(new HashSet<String>(Arrays.asList("e1.ear", "e2.ear")), mainArchives(manager));

        // A and B unrelated: no EAR is deployed, A and B are deployed alone.
        b = project(target, "b", "war");
        // A new manager is needed because one manager takes a single reactor, and b has just been
        // rebuilt with no dependency on a.
        manager = manager(true, true);
        manager.addResources(Arrays.asList(project(target, "e1", "ear", a),
                project(target, "e2", "ear", b), a, b));
        assertEquals(new HashSet<String>(Arrays.asList("a.war", "b.war")), mainArchives(manager));
    }

    @Test
    public void configuredDeployablesAreFilesDirectoriesAndUrls() throws Exception {
        // The inputs are one configured file, a folder holding a RAR one level down next to a text
        // file, and a served EAR whose body is the three bytes of "ear".
        File file = write(tmp.newFile("one.war"), "1");
        File dir = tmp.newFolder("apps");
        File inner = write(new File(dir, "sub/two.rar"), "2");
        write(new File(dir, "notes.txt"), "-");
        String url = serve("/lib/app.ear", "ear".getBytes("UTF-8"));

        Deployables deployables = new Deployables();
        set(deployables, "files", Collections.singletonList(file.getPath()));
        set(deployables, "directories", Collections.singletonList(dir.getPath()));
        // a url with no extension is logged and skipped
        set(deployables, "urls", Arrays.asList(url, serve("/lib/tool", new byte[1])));

        // With folder exploration on, the folder is walked into its subfolder: two.rar is listed,
        // notes.txt is not, and the folder itself is not listed either.
        DeployableManager explored = manager(false, true);
        explored.addResources(deployables);
        Set<String> paths = new HashSet<String>(explored.listDeployablesPathes());
        assertTrue(paths.remove(file.getCanonicalPath()));
        assertTrue(paths.remove(inner.getCanonicalPath()));
        // What remains must be the single download, named with the URL's .ear extension and
        // holding all three bytes; the URL without an extension adds nothing.
        assertEquals(1, paths.size());
        File downloaded = new File(paths.iterator().next());
        assertTrue(downloaded.getName().endsWith(".ear"));
        assertEquals(3, downloaded.length());

        // With exploration off and URLs emptied, the folder is listed as one path; comparing
        // against a HashSet passes only if the manager returns a Set of exactly these two
        // canonical paths.
        DeployableManager unexplored = manager(false, false);
        set(deployables, "urls", Collections.emptyList());
        unexplored.addResources(deployables);
        assertEquals(new HashSet<String>(Arrays.asList(file.getCanonicalPath(), dir.getCanonicalPath())),
                unexplored.listDeployablesPathes());

        // A lone file with an extension the manager does not deploy is refused by returning false
        // rather than by an exception.
        assertFalse(explored.addResource(write(tmp.newFile("readme.txt"), "-")));
        set(deployables, "files", Collections.singletonList(dir.getPath()));
        try {
            explored.addResources(deployables);
            fail();
        } catch (MojoExecutionException e) {
            // a directory listed as a file
        }
    }

    @Test
    public void filterKeepsTheMainArchiveOfAPairWhateverTheOrder() throws Exception {
        // The pair here is the archive in target and the same project's archive in the repository,
        // at g/web/1/web-1.war.
        DeployableManager manager = manager(false, true);
        manager.addResources(Collections.singletonList(project(target, "web", "war")));
        String main = new File(target, "web.war").getCanonicalPath();
        String secondary = new File(repository.getBasedir(), "g/web/1/web-1.war").getCanonicalPath();

        // A LinkedList, because filterDeployableList edits the given list in place; the repository
        // entry is dropped whichever of the two comes first.
        List<String> list = new LinkedList<String>(Arrays.asList(main, secondary));
        manager.filterDeployableList(list);
        assertEquals(Collections.singletonList(main), list);

        list = new LinkedList<String>(Arrays.asList(secondary, main));
        manager.filterDeployableList(list);
        assertEquals(Collections.singletonList(main), list);

        // On its own, the repository archive has no main counterpart, so it stays.
        list = new LinkedList<String>(Collections.singletonList(secondary));
        manager.filterDeployableList(list);
        assertEquals(Collections.singletonList(secondary), list);
    }
}
