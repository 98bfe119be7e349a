/*
 * Exercises the licence manager against a local HTTP server that the static block starts once per
 * class. The server records every request and answers each one with a 404 refusal body. Its base
 * URL reaches the manager through the system property security.licensing.url, which is set before
 * any test runs. The shared requests list is emptied before each test, so a test can assert
 * exactly which calls its own manager made: one validation per distinct non-blank key, none for
 * blank keys, and never an activation.
 */
package io.github.lanvenex.security.licensing;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import io.github.lanvenex.security.licensing.LemonSqueezyLicenseManager.BastionEdition;
import io.github.lanvenex.security.licensing.LemonSqueezyLicenseManager.BastionFeature;
import io.github.lanvenex.security.licensing.LemonSqueezyLicenseManager.LicenseValidationResult;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence check against an in-process licence server that refuses every key.
 */
class LemonSqueezyLicenseManagerTest {

    /** Each request as "METHOD path body". */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        try {
            // Binding to port 0 lets the system pick a free port; the chosen port is read back
            // when the licensing URL property is built.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/v1/licenses/", ex -> {
                // The handler runs on the server's thread while the test thread reads the list,
                // which is why requests is a CopyOnWriteArrayList.
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Every key is refused the same way, whatever the request body says.
                byte[] body = "{\"valid\":false,\"error\":\"license_key not found.\"}".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            // Because this runs in the static initializer, the property is in place before any
            // test method creates a manager.
            System.setProperty("security.licensing.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        } catch (IOException e) {
            // A static initializer cannot throw a checked IOException, so it is wrapped; the class
            // then fails to load and no test runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeEach
    void clear() {
        // Without this, requests from the other test would leak into the exact list comparisons.
        requests.clear();
    }

    @Test
    void refusedKeyKeepsTheOpenSourceEdition() {
        LemonSqueezyLicenseManager manager = new LemonSqueezyLicenseManager();

        assertEquals(BastionEdition.OPEN_SOURCE, manager.getCurrentEdition("LS-KEY-1"));
        // The first lookup makes exactly one POST to the validate endpoint, with the key as a JSON
        // body.
        assertEquals(List.of("POST /v1/licenses/validate {\"license_key\":\"LS-KEY-1\"}"), requests);

        LicenseValidationResult result = manager.validateLicense("LS-KEY-1");
        assertFalse(result.isValid());
        // The server's error text "license_key not found." reaches the caller as "License not
        // found".
        assertEquals("License not found", result.getErrorMessage());
        for (BastionFeature commercial : List.of(BastionFeature.PDF_REPORTS, BastionFeature.PREDICTIVE_ANALYSIS)) {
            assertFalse(manager.isFeatureAllowed("LS-KEY-1", commercial));
            assertFalse(manager.hasFeature("LS-KEY-1", commercial));
        }
        // Non-commercial features stay allowed even though the key was refused.
        assertTrue(manager.isFeatureAllowed("LS-KEY-1", BastionFeature.HTML_REPORTS));
        assertTrue(manager.hasFeature("LS-KEY-1", BastionFeature.OWASP_SCANNER));
        // The refusal is cached for its key; another key asks the server again
        assertEquals(1, requests.size());
        assertFalse(manager.isCommercialEditionAllowed("LS-KEY-2"));
        // The second key adds exactly one request, bringing the count from 1 to 2.
        assertEquals(2, requests.size());
        // Only validate is ever called; no request path contains /activate.
        assertTrue(requests.stream().noneMatch(r -> r.contains("/activate")));
    }

    @Test
    void blankKeyNeverCallsTheServer() {
        LemonSqueezyLicenseManager manager = new LemonSqueezyLicenseManager();

        // Null and whitespace-only keys are treated as blank.
        assertFalse(manager.isCommercialEditionAllowed(null));
        assertFalse(manager.isCommercialEditionAllowed("   "));
        assertEquals(BastionEdition.OPEN_SOURCE, manager.getCurrentEdition(""));
        assertFalse(manager.isFeatureAllowed(" ", BastionFeature.EMAIL_NOTIFICATIONS));
        // Basic scanning is allowed even with a null key.
        assertTrue(manager.isFeatureAllowed(null, BastionFeature.BASIC_SCANNING));
        // None of the blank-key calls reached the server.
        assertEquals(List.of(), requests);
    }
}
