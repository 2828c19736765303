/*
 * Runs the deploy goal against a recording server and a temporary war, checking that it redeploys
 * changed archives and returns once the server reports itself stopped. Each test starts the goal
 * on its own thread, polls the server's list until enough deployments have arrived, changes the
 * archive, and then sets the stop flag so that the blocked goal can finish. The automatic test
 * relies on periodic scans. The manual test feeds newlines through a pipe standing in for the
 * console.
 */
package org.ow2.util.maven.plugin.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ow2.util.maven.plugin.deployment.TestSupport.project;
import static org.ow2.util.maven.plugin.deployment.TestSupport.set;
import static org.ow2.util.maven.plugin.deployment.TestSupport.write;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.util.maven.plugin.deployment.api.IPluginServer;
import org.ow2.util.maven.plugin.deployment.maven.MavenRepositoryFactory;

public class DeployMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the deployments; stops when the test says. */
    static class RecordingServer implements IPluginServer {
        /**
         * Written by the goal's thread while the test thread polls its size, so a concurrent list
         * is used.
         */
        final List<String> deployed = new CopyOnWriteArrayList<String>();
        /**
         * Volatile so the goal's thread sees the flag the test thread sets.
         */
        volatile boolean stopped;

        public boolean isRemoteInstance() {
            return false;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void deployArchive(String path) {
            deployed.add(path);
        }
    }

    private final RecordingServer server = new RecordingServer();

    /**
     * Receives the mojo's info messages; execute hands this log to MavenLog, so all plugin output
     * lands here.
     */
    private final List<String> infos = new CopyOnWriteArrayList<String>();

    /**
     * The goal blocks until the server stops, so it runs here while the test drives it; get()
     * rethrows any failure.
     */
    private final ExecutorService goal = Executors.newSingleThreadExecutor();

    private Future<Object> start(File war, boolean autoDeployment) throws Exception {
        DeployMojo mojo = new DeployMojo();
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void info(CharSequence content) {
                infos.add(content.toString());
            }
        });
        set(mojo, "reactorProjects",
                Collections.singletonList(project(war.getParentFile(), "app", "war")));
        set(mojo, "localRepository", MavenRepositoryFactory.createLocalRepository(
                "local", tmp.newFolder("repo").toURI().toString(), true));
        set(mojo, "server", server);
        set(mojo, "scanInterval", 50L);
        set(mojo, "autoDeployment", autoDeployment);
        // Returning null makes this a Callable, which may throw execute's checked exception.
        return goal.submit(() -> {
            mojo.execute();
            return null;
        });
    }

    private void await(int deployments) throws InterruptedException {
        while (server.deployed.size() < deployments) {
            Thread.sleep(20);
        }
    }

    @Test(timeout = 20000)
    public void automaticModeRedeploysChangedArchivesUntilTheServerStops() throws Exception {
        // The project's build directory is target with final name app and packaging war, so its
        // archive is exactly this file.
        File war = write(new File(tmp.getRoot(), "target/app.war"), "v1");
        Future<Object> run = start(war, true);
        await(1);
        // Nine bytes instead of two, so the size differs even if the timestamp does not.
        write(war, "version 2");
        await(2);
        // The expected list below stays at two entries, so removing the archive must not deploy
        // anything.
        war.delete();
        Thread.sleep(200);
        server.stopped = true;
        run.get();
        // Deployments are expected as canonical paths.
        String path = war.getCanonicalPath();
        assertEquals(Arrays.asList(path, path), server.deployed);
    }

    @Test(timeout = 20000)
    public void manualModeRedeploysOnEnter() throws Exception {
        InputStream stdin = System.in;
        PipedOutputStream console = new PipedOutputStream();
        System.setIn(new PipedInputStream(console));
        try {
            File war = write(new File(tmp.getRoot(), "target/app.war"), "v1");
            Future<Object> run = start(war, false);
            await(1);
            write(war, "version 2");
            // No newline has been sent yet, so the change alone must not trigger a deployment.
            Thread.sleep(200);
            assertEquals(1, server.deployed.size());
            console.write('\n');
            console.flush();
            await(2);
            console.write('\n');
            console.flush();
            // Waits until the second scan has run and found nothing, so stopping cannot cut it
            // short.
            while (!infos.contains("Deployment : No changes detected.")) {
                Thread.sleep(20);
            }
            server.stopped = true;
            run.get();
            assertEquals(2, server.deployed.size());
        } finally {
            System.setIn(stdin);
        }
    }
}
