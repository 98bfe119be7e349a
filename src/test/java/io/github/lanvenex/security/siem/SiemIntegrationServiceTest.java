/*
 * Starts one in-process HTTP server that plays both Splunk HEC and Elasticsearch, records every
 * request, and answers the way each service would. Each test builds a SiemIntegrationService aimed
 * at that server and checks the request bodies, Authorization headers and per-connector results.
 * Requests arrive on the server's thread, so they pass through a blocking queue. take() matches
 * them by path, because Splunk and Elasticsearch requests may arrive in either order. Both
 * collections are static and emptied before each test.
 */
package io.github.lanvenex.security.siem;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import io.github.lanvenex.security.license.LicenseInfo;
import io.github.lanvenex.security.license.LicensePolicyEngine.LicenseAnalysisResult;
import io.github.lanvenex.security.license.LicenseViolation;
import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;
import io.github.lanvenex.security.patterns.EnterpriseEventPublisher;
import io.github.lanvenex.security.patterns.SiemEventAdapter;
import io.github.lanvenex.security.siem.SiemIntegrationService.*;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Scan results and alerts sent to an in-process Splunk HEC and Elasticsearch receiver, directly
 * and through the SIEM adapter on the event publisher.
 */
class SiemIntegrationServiceTest {

    /** What the receiver got: path, Authorization header, parsed body. */
    record Received(String path, String auth, JsonNode body) {}

    /**
     * Parses every request body into a tree so the tests can read fields by name or by JSON
     * pointer.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The server's handler adds to this queue and the test thread polls it, so a blocking queue
     * carries requests between the two threads.
     */
    static final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    /**
     * Holds requests already polled from the queue but not yet claimed by a take() for their path;
     * only the test thread uses it.
     */
    static final List<Received> seen = new ArrayList<>();
    /**
     * Set once the server has started, since the port is known only then.
     */
    static String base;

    @BeforeAll
    static void startReceiver() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The single "/" context catches every path, both the Splunk collector and any
        // Elasticsearch index.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // The request is recorded before the reply, so a test sees it even when the status
            // returned is 401.
            received.add(new Received(path, auth, JSON.readTree(ex.getRequestBody())));
            boolean splunk = path.equals("/services/collector/event");
            // The Splunk path accepts only the header "Splunk hec-token" and answers 401 to
            // anything else. Every other path is treated as an Elasticsearch index and answers
            // 201.
            int code = splunk ? ("Splunk hec-token".equals(auth) ? 200 : 401) : 201;
            byte[] body = (code == 401 ? "{\"text\":\"Invalid token\",\"code\":4}"
                : splunk ? "{\"text\":\"Success\",\"code\":0}" : "{\"result\":\"created\"}").getBytes(StandardCharsets.UTF_8);
            // The body length is sent in advance, so the response is sent with a fixed length.
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @BeforeEach
    void clear() {
        // Clearing both collections stops requests from an earlier test from matching in this one.
        received.clear();
        seen.clear();
    }

    /**
     * Splunk is always enabled and Elasticsearch only when asked. Both point at the same server
     * and are told apart by path: /services/collector/event for Splunk and /<index>/_doc for
     * Elasticsearch.
     */
    static SiemIntegrationService service(String hecToken, boolean elastic) {
        SiemConfiguration config = new SiemConfiguration();
        SplunkConfiguration splunk = new SplunkConfiguration();
        splunk.setEnabled(true);
        splunk.setBaseUrl(base);
        splunk.setHecToken(hecToken);
        splunk.setIndex("security");
        config.setSplunkConfig(splunk);
        ElasticConfiguration es = new ElasticConfiguration();
        es.setEnabled(elastic);
        es.setBaseUrl(base);
        // These credentials are what the Basic Authorization header checked in the tests is built
        // from.
        es.setUsername("u");
        es.setPassword("p");
        es.setVulnerabilityIndex("scans");
        es.setAlertIndex("alerts");
        config.setElasticConfig(es);
        return new SiemIntegrationService(config);
    }

    /** Waits for the next request to path; requests to other paths are kept for later takes. */
    static Received take(String path) throws InterruptedException {
        // Checks the requests already held back first, then waits up to 10 s for another one. Each
        // request that arrives is held until its path is asked for, and a null poll fails the
        // test.
        while (true) {
            for (Received r : seen) {
                if (r.path().equals(path)) {
                    // Returning straight after the removal means the loop never goes on over the
                    // changed list.
                    seen.remove(r);
                    return r;
                }
            }
            Received r = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(r, "nothing received at " + path);
            seen.add(r);
        }
    }

    @Test
    void scanResultsReachSplunkAndElasticsearch() throws Exception {
        ScanResult scan = new ScanResult();
        scan.setProjectName("shop");
        scan.setProjectGroupId("com.acme");
        scan.setProjectArtifactId("shop-api");
        scan.setStartTime(LocalDateTime.of(2024, 5, 1, 10, 0, 30));
        scan.setTotalVulnerabilities(2);
        ScanResult.DependencyResult dep = new ScanResult.DependencyResult();
        dep.setGroupId("org.apache.logging.log4j");
        dep.setArtifactId("log4j-core");
        dep.setVersion("2.14.1");
        dep.getVulnerabilityIds().addAll(List.of("CVE-2021-44228", "CVE-2021-45046"));
        // The empty second dependency has no ids, so only two vulnerabilities are sent (see the
        // size check below).
        scan.getDependencies().addAll(List.of(dep, new ScanResult.DependencyResult()));

        // Both connectors are enabled, so two requests are expected, one per path.
        SiemIntegrationResult result = service("hec-token", true).sendScanResults(scan).join();

        assertTrue(result.isSuccess());
        // The scan id is the project name, a dash and the start time in ISO form.
        assertEquals("shop-2024-05-01T10:00:30", result.getScanId());
        assertTrue(result.getConnectorResults().get("splunk").isSuccess());
        assertTrue(result.getConnectorResults().get("elastic").isSuccess());

        Received splunk = take("/services/collector/event");
        assertEquals("Splunk hec-token", splunk.auth());
        assertEquals("security", splunk.body().get("index").asText());
        JsonNode event = splunk.body().get("event");
        assertEquals("vulnerability_scan_completed", event.get("event_type").asText());
        assertEquals("shop", event.get("project_name").asText());
        // The version was never set; Splunk sends it as JSON null while Elasticsearch sends an
        // empty string.
        assertTrue(event.get("project_version").isNull());
        assertEquals(2, event.get("total_vulnerabilities").asInt());
        // The severity breakdown counts both CVEs under medium.
        assertEquals(2, event.at("/severity_breakdown/medium").asInt());
        // The dependencies' ids are flattened in order into vulnerability entries.
        assertEquals("CVE-2021-45046", event.at("/vulnerabilities/1/cve_id").asText());
        // The affected component is group:artifact:version of the dependency that lists the CVE.
        assertEquals("org.apache.logging.log4j:log4j-core:2.14.1", event.at("/vulnerabilities/0/affected_component").asText());

        Received es = take("/scans/_doc");
        assertEquals("Basic dTpw", es.auth());
        // @timestamp is the start time in ISO form without an offset.
        assertEquals("2024-05-01T10:00:30", es.body().get("@timestamp").asText());
        assertEquals("com.acme", es.body().get("project_group_id").asText());
        assertEquals("", es.body().get("project_version").asText());
        assertEquals(2, es.body().get("vulnerabilities").size());
        assertEquals("CVE-2021-44228", es.body().at("/vulnerabilities/0/cve_id").asText());
    }

    @Test
    void alertReachesBothAndRefusedTokenFailsOnlySplunk() throws Exception {
        Vulnerability v = new Vulnerability();
        v.setCveId("CVE-2022-22965");
        v.setSeverity("CRITICAL");
        v.setCvssV3Score(9.8);
        v.setAffectedComponent("org.springframework:spring-beans:5.3.17");

        SiemIntegrationResult ok = service("hec-token", true).sendVulnerabilityAlert(v, "shop", AlertSeverity.HIGH).join();
        assertTrue(ok.isSuccess());
        // An alert's id is the CVE id, a dash and the project name.
        assertEquals("CVE-2022-22965-shop", ok.getScanId());
        JsonNode event = take("/services/collector/event").body().get("event");
        // "severity" is the alert severity passed in, while "vulnerability_severity" is the
        // vulnerability's own rating.
        assertEquals("HIGH", event.get("severity").asText());
        assertEquals("CRITICAL", event.get("vulnerability_severity").asText());
        assertEquals(9.8, event.get("cvss_score").asDouble());
        // The discovered date was never set and arrives as an empty string.
        assertEquals("", event.get("discovered_date").asText());
        Received es = take("/alerts/_doc");
        assertEquals("Basic dTpw", es.auth());
        assertEquals("CVE-2022-22965", es.body().get("cve_id").asText());
        assertEquals("org.springframework:spring-beans:5.3.17", es.body().get("affected_component").asText());

        // A refused token fails the Splunk connector; Elasticsearch alone keeps the result a success
        SiemIntegrationResult refused = service("wrong", true).sendVulnerabilityAlert(v, "shop", AlertSeverity.HIGH).join();
        assertEquals("Splunk wrong", take("/services/collector/event").auth());
        assertFalse(refused.getConnectorResults().get("splunk").isSuccess());
        // The connector result reports the status code, not the response body.
        assertEquals("HTTP 401", refused.getConnectorResults().get("splunk").getErrorMessage());
        // The overall result is a success when at least one connector succeeded, here
        // Elasticsearch.
        assertTrue(refused.isSuccess());
        SiemIntegrationResult alone = service("wrong", false).sendVulnerabilityAlert(v, "shop", AlertSeverity.HIGH).join();
        // With Elasticsearch disabled it has no entry in the results, and the failed Splunk
        // connector alone makes the overall result a failure.
        assertFalse(alone.isSuccess());
        assertEquals(List.of("splunk"), List.copyOf(alone.getConnectorResults().keySet()));
    }

    @Test
    void adapterSendsCriticalViolationAsAlertAndCompletedAnalysisAsScan() throws Exception {
        EnterpriseEventPublisher publisher = EnterpriseEventPublisher.getInstance();
        // Only Splunk is enabled, so every request the adapter causes arrives at the collector
        // path.
        publisher.addListener(new SiemEventAdapter(service("hec-token", false)));
        publisher.publishLicenseAnalysisStarted("shop", 40);
        publisher.publishLicenseViolationFound(violation("MPL-2.0", LicenseViolation.ViolationSeverity.HIGH));
        publisher.publishLicenseViolationFound(violation("AGPL-3.0", LicenseViolation.ViolationSeverity.CRITICAL));
        LicenseAnalysisResult analysis = new LicenseAnalysisResult();
        analysis.setViolationCount(2);
        analysis.setCriticalViolations(1);
        analysis.setHighViolations(1);
        publisher.publishLicenseAnalysisCompleted(analysis);

        JsonNode alert = null, scan = null;
        // Exactly two Splunk requests are expected, in no fixed order; sourcetype tells the alert
        // from the scan.
        for (int i = 0; i < 2; i++) {
            JsonNode body = take("/services/collector/event").body();
            if ("vulnerability_alert".equals(body.get("sourcetype").asText())) {
                alert = body.get("event");
            } else {
                scan = body.get("event");
            }
        }
        // A license violation becomes an alert: the cve_id is "LICENSE-" plus the license id, and
        // the project name comes from the started event. The component and the reason fill
        // affected_component and description.
        assertEquals("LICENSE-AGPL-3.0", alert.get("cve_id").asText());
        assertEquals("CRITICAL", alert.get("severity").asText());
        assertEquals("shop", alert.get("project_name").asText());
        assertEquals("com.acme:lib:1.0", alert.get("affected_component").asText());
        assertEquals("AGPL-3.0 is blocked", alert.get("description").asText());
        assertEquals("vulnerability_scan_completed", scan.get("event_type").asText());
        assertEquals("shop", scan.get("project_artifact_id").asText());
        // The project name from the started event fills the artifact id, and the violation count
        // becomes total_vulnerabilities.
        assertEquals(2, scan.get("total_vulnerabilities").asInt());
        // The HIGH violation is not sent on its own
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        // Every request taken from the queue was claimed, so no extra request came in before the
        // two that were expected.
        assertTrue(seen.isEmpty());
    }

    /**
     * Uses the license id as both license id and name, and gives a reason the tests can match as
     * the alert description.
     */
    static LicenseViolation violation(String licenseId, LicenseViolation.ViolationSeverity severity) {
        LicenseViolation v = new LicenseViolation();
        v.setLicense(new LicenseInfo(licenseId, licenseId));
        v.setSeverity(severity);
        v.setComponent("com.acme:lib:1.0");
        v.setReason(licenseId + " is blocked");
        return v;
    }
}
