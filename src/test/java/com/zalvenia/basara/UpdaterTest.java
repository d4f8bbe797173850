/*
 * Tests the release and Beta checks against a local HTTP server whose answers come from an
 * in-memory map of paths to bodies. Before each test, the server starts on a free loopback port,
 * and Robolectric's system-property overrides point the release and beta-channel URLs at it. The
 * tests then add or remove map entries between calls to see how each check reacts, and the server
 * stops after each test.
 */
package com.zalvenia.basara;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Response bodies keyed by request path; the handler reads this map on every request, so edits
     * between calls change what the next check sees.
     */
    private final Map<String, String> files = new HashMap<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            String body = files.get(x.getRequestURI().getPath());
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing path gets 404 with length -1, meaning no body; a known path gets 200 with
            // its exact UTF-8 byte count.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        ShadowSystemProperties.override("debug.basara.release_url", base + "/release.json");
        ShadowSystemProperties.override("debug.basara.beta_url", base + "/beta-channel.json");
    }

    @After
    public void stop() { server.stop(0); }

    @Test
    public void betaGateFollowsTheReleaseAndTheChannel() throws Exception {
        files.put("/release.json", "{\"version\":\"1.0\",\"apk_url\":\"https://x.example/b.apk\"}");
        assertEquals("Basara 1.0 is out.", BetaGate.check());

        files.put("/release.json", "{\"version\":\"0.9.5\"}");
        assertNull(BetaGate.check());   // channel file absent: the Beta stays open
        files.remove("/release.json");
        assertNull(BetaGate.check());   // no release at all either

        files.put("/beta-channel.json", "{\"enabled\":false,\"message\":\"Thanks, the Beta is over.\"}");
        assertEquals("Thanks, the Beta is over.", BetaGate.check());
        files.put("/beta-channel.json", "{\"min_beta\":51}");
        // The required Beta 51 is above the installed Beta 50 asserted below, so the gate refuses;
        // at 50 it passes.
        assertEquals("This Beta is too old. Ask the developer for the new one.", BetaGate.check());
        files.put("/beta-channel.json", "{\"min_beta\":50}");
        assertNull(BetaGate.check());

        assertEquals("1.2.1", Updater.displayVersion(RuntimeEnvironment.getApplication()));
        assertEquals(50, Updater.installedBeta(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void releaseFileAndVersionRules() throws Exception {
        files.put("/release.json", "{\"version\":\"1.3\",\"apk_url\":\"https://x.example/b.apk\",\"min_version\":\"1.2.2\"}");
        Updater.Release r = Updater.Release.from(Updater.latest().toBundle());
        assertEquals("1.3", r.version);
        assertEquals("https://x.example/b.apk", r.apkUrl);
        // With min_version 1.2.2, version 1.2.1 must update but 1.2.2 need not.
        assertTrue(r.required("1.2.1"));
        assertFalse(r.required("1.2.2"));
        assertNull(Updater.Release.from(null));

        assertTrue(Updater.isNewer("1.10", "1.9"));
        assertTrue(Updater.isNewer("1.2.1", "1.2"));
        // A trailing zero adds nothing, so 1.2.0 is not newer than 1.2, while 1.10 beats 1.9 by
        // number rather than text.
        assertFalse(Updater.isNewer("1.2.0", "1.2"));
        assertFalse(Updater.isNewer("1.2 Beta", "1.2"));
        assertTrue(Updater.isNewer("2", "1.9.9"));
        assertFalse(Updater.isNewer("1.0", "1.0.1"));
    }
}
