package org.ow2.util.maven.plugin.deployment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;

import com.sun.net.httpserver.HttpServer;

/**
 * What the tests share: projects and files to deploy, and values set as Maven sets them.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Sets a field by reflection, as Maven configures a mojo or a mapped object. */
    public static void set(Object target, String field, Object value) throws Exception {
        // Only fields declared by the target's own class are found, not inherited ones.
        Field f = target.getClass().getDeclaredField(field);
        // Needed because the mojo and mapping fields are private.
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A project of group g, version 1, building {@code <artifactId>.<ext>} into {@code target}. */
    public static MavenProject project(File target, String artifactId, String packaging,
            MavenProject... dependencies) {
        MavenProject project = new MavenProject();
        project.setGroupId("g");
        project.setArtifactId(artifactId);
        project.setVersion("1");
        project.setPackaging(packaging);
        // With the final name set below, Artifact.resolve locates the archive as
        // target/<artifactId>.<packaging>, for example app.war.
        project.getBuild().setDirectory(target.getPath());
        project.getBuild().setFinalName(artifactId);
        for (MavenProject dependency : dependencies) {
            Dependency dep = new Dependency();
            dep.setGroupId("g");
            dep.setArtifactId(dependency.getArtifactId());
            dep.setVersion("1");
            // The type copies the packaging so the dependency's key equals the key of the project
            // it names.
            dep.setType(dependency.getPackaging());
            project.getDependencies().add(dep);
        }
        return project;
    }

    public static File write(File file, String content) throws IOException {
        // Creates target and any missing parents first.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** Serves {@code body} at {@code path} on 127.0.0.1; returns the url. */
    public static String serve(final String path, final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // Sends the exact length, so the client reads the whole body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Uses the port actually bound, not the 0 that was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
