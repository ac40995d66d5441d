package net.calvotro.common;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.server.handlers.resource.ResourceHandler;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.calvotro.common.filters.etag.EtagFilter;
import net.calvotro.common.filters.xss.XssFilter;

/**
 * Does the host's part, as WildFly does: serves ${jboss.home.dir}/welcome-content, and /download from its files
 * folder, with both filters in front.
 */
public class Example {

    public static void main(String[] args) {
        start(8080);
    }

    /**
     * Starts the chain on localhost at the given port (0 takes a free one).
     */
    public static Undertow start(int port) {
        Path root = Paths.get(System.getProperty("jboss.home.dir"), "welcome-content");
        HttpHandler next = Handlers.path(new ResourceHandler(new PathResourceManager(root)))
                .addPrefixPath("/download", new ResourceHandler(new PathResourceManager(root.resolve("files"))));
        Undertow server = Undertow.builder()
                .addHttpListener(port, "localhost")
                .setHandler(new EtagFilter(new XssFilter(next)))
                .build();
        server.start();
        return server;
    }
}
