/*
 * Runs EtagFilter and XssFilter end to end by starting the Example chain over a temporary
 * welcome-content folder and sending real HTTP requests with the JDK client. Each test gets a
 * fresh folder and server from start and stop. The property jboss.home.dir must be set before
 * Example.start, which reads it to find the content root. The expected ETags are computed here as
 * the quoted MD5 hex of length plus lastModified, with the file name in front for downloads.
 */
package net.calvotro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import io.undertow.Undertow;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both filters through the Example's chain, over a welcome-content filled by the test.
 */
public class FiltersTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private File content;
    private Undertow server;
    private final HttpClient client = HttpClient.newHttpClient();

    @Before
    public void start() throws Exception {
        // The folder must be named welcome-content because Example resolves that name under
        // jboss.home.dir, and its files subfolder backs /download.
        content = home.newFolder("welcome-content");
        new File(content, "files").mkdir();
        write("index.html", "<p>index</p>");
        write("app.js", "var app;");
        write("notes.txt", "notes");
        write("files/report.html", "<p>report</p>");
        System.setProperty("jboss.home.dir", home.getRoot().getPath());
        // Port 0 lets the listener take any free port, so get reads the real one back from the
        // listener.
        server = Example.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(content, name).toPath(), text);
    }

    private HttpResponse<String> get(String path, String ifNoneMatch) throws Exception {
        // The first listener is the only one Example adds.
        int port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (ifNoneMatch != null) {
            request.header("If-None-Match", ifNoneMatch);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String header(HttpResponse<?> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    @Test
    public void resourceIsTaggedAndNotModifiedOnMatch() throws Exception {
        File index = new File(content, "index.html");
        HttpResponse<String> first = get("/index.html", null);
        // For a top-level resource the digest input has no name: index.html holds 12 bytes, so the
        // input is "12" followed by the lastModified milliseconds.
        String tag = "\"" + DigestUtils.md5Hex("" + index.length() + index.lastModified()) + "\"";
        assertEquals(200, first.statusCode());
        assertEquals(tag, header(first, "ETag"));
        assertEquals("no-cache", header(first, "Cache-Control"));

        HttpResponse<String> quoted = get("/index.html", tag);
        assertEquals(304, quoted.statusCode());
        assertEquals(tag, header(quoted, "ETag"));
        // The test expects an unquoted If-None-Match value to match as well.
        assertEquals(304, get("/index.html", tag.replace("\"", "")).statusCode());

        // The new text is longer, so the length changes, the old tag no longer matches and a full
        // 200 comes back.
        write("index.html", "<p>index changed</p>");
        HttpResponse<String> changed = get("/index.html", tag);
        assertEquals(200, changed.statusCode());
        assertNotEquals(tag, header(changed, "ETag"));
    }

    @Test
    public void downloadIsTaggedFromFilesByName() throws Exception {
        File report = new File(content, "files/report.html");
        HttpResponse<String> response = get("/download/report.html", null);
        // Unlike top-level resources, a download tag puts the bare file name in front of length
        // and lastModified.
        String tag = "\"" + DigestUtils.md5Hex("report.html" + report.length() + report.lastModified()) + "\"";
        assertEquals("<p>report</p>", response.body());
        assertEquals(tag, header(response, "ETag"));
        assertEquals(304, get("/download/report.html", tag).statusCode());
    }

    @Test
    public void otherPathsPassUntouched() throws Exception {
        HttpResponse<String> response = get("/notes.txt", null);
        assertEquals("notes", response.body());
        // A .txt file is neither HTML nor JavaScript, so neither filter adds headers.
        assertNull(header(response, "ETag"));
        assertNull(header(response, "Content-Security-Policy"));
    }

    @Test
    public void jsAndHtmlGetXssHeadersAndOnlyHtmlDownloadsBecomeText() throws Exception {
        // HTML under /download is expected as text/plain, while top-level HTML keeps text/html.
        String[][] expected = {
            {"/index.html", "text/html"}, {"/app.js", "application/javascript"}, {"/download/report.html", "text/plain"}};
        for (String[] pathAndType : expected) {
            HttpResponse<String> response = get(pathAndType[0], null);
            assertEquals("default-src 'self'; script-src 'self'", header(response, "Content-Security-Policy"));
            assertEquals("1; mode=block", header(response, "X-XSS-Protection"));
            assertEquals(pathAndType[1], header(response, "Content-Type"));
        }
    }
}
