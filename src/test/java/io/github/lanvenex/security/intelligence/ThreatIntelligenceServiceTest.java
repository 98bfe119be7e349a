/*
 * Checks threat enrichment against a local HTTP server that serves NVD-style CVE records and a KEV
 * catalog. The static initializer starts the server and points the service's feed URLs at it
 * through system properties. These are in place before @BeforeAll builds the one service that
 * every test shares, along with its per-CVE cache and the log of NVD queries. Each test uses its
 * own unknown CVE ids, so the query counts do not depend on the order the tests run in.
 */
package io.github.lanvenex.security.intelligence;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.github.lanvenex.security.intelligence.ThreatIntelligenceService.EnrichedVulnerability;
import io.github.lanvenex.security.intelligence.ThreatIntelligenceService.ThreatIntelligenceReport;
import io.github.lanvenex.security.intelligence.ThreatIntelligenceService.ThreatLevel;
import io.github.lanvenex.security.model.Vulnerability;
import io.github.lanvenex.security.patterns.ThreatIntelligenceFactory;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enrichment through the factory's service against an in-process NVD and CISA KEV feed.
 */
class ThreatIntelligenceServiceTest {

    /**
     * The assertions compare exploit details and exploit flags against these reference URLs.
     */
    static final String EXPLOIT = "https://github.com/acme/log4j-exploit";
    static final String POC = "https://example.org/poc/ghostcat";
    /**
     * Canned NVD answers keyed by CVE; a CVE not in this map is answered with zero results.
     */
    static final Map<String, String> NVD = Map.of(
        "CVE-2021-44228", nvd(10.0, EXPLOIT, "https://logging.apache.org/security.html"),
        "CVE-2022-22965", nvd(7.5, "https://spring.io/security/cve-2022-22965"),
        "CVE-2020-1938", nvd(5.3, POC),
        "CVE-2099-0500", nvd(9.9, "https://example.org/exploit/ignored"));
    /**
     * Every CVE id the NVD handler was asked for, in arrival order; a concurrent list, because
     * handlers add to it on the server's thread while the tests read it.
     */
    static final List<String> nvdQueries = new CopyOnWriteArrayList<>();
    /**
     * Counts catalog downloads; createService uses it to show that the feed is read during
     * construction.
     */
    static final AtomicInteger kevFetches = new AtomicInteger();
    static ThreatIntelligenceService service;

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back below; binding to
            // loopback keeps the server local to this machine.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/rest/json/cves/2.0", ex -> {
                // The query is exactly cveId=<id>, so removing the key leaves the bare id.
                String cve = ex.getRequestURI().getQuery().replace("cveId=", "");
                nvdQueries.add(cve);
                // CVE-2099-0500 is answered with an error status, carrying a record that must be ignored
                answer(ex, cve.equals("CVE-2099-0500") ? 500 : 200,
                    NVD.getOrDefault(cve, "{\"totalResults\":0,\"vulnerabilities\":[]}"));
            });
            server.createContext("/kev.json", ex -> {
                kevFetches.incrementAndGet();
                // The catalog lists CVE-2021-44228 and one CVE that no test enriches, so only the
                // first input is actively exploited.
                answer(ex, 200, "{\"catalogVersion\":\"2024.05.01\",\"vulnerabilities\":["
                    + "{\"cveID\":\"CVE-2021-44228\",\"vendorProject\":\"Apache\"},{\"cveID\":\"CVE-2017-5638\"}]}");
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("security.nvd.url", base + "/rest/json/cves/2.0");
            System.setProperty("security.kev.url", base + "/kev.json");
        } catch (IOException e) {
            // A server that cannot start fails class initialisation, so every test errors instead
            // of running without the feeds.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Builds one NVD 2.0-style response holding a single CVE with the given reference URLs and a
     * CVSS v3.1 base score; nvd(5.3, POC) gives one reference and baseScore 5.3.
     */
    static String nvd(double score, String... urls) {
        String refs = java.util.Arrays.stream(urls).map(u -> "{\"url\":\"" + u + "\"}").collect(Collectors.joining(","));
        return "{\"totalResults\":1,\"vulnerabilities\":[{\"cve\":{\"references\":[" + refs
            + "],\"metrics\":{\"cvssMetricV31\":[{\"cvssData\":{\"baseScore\":" + score + "}}]}}}]}";
    }

    /**
     * Sends the status with the exact byte length, then the body; closing the stream in
     * try-with-resources ends the exchange.
     */
    static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An input vulnerability with fixed severity and component; a null score exercises the path
     * without a CVSS score.
     */
    static Vulnerability vuln(String cve, Double score) {
        Vulnerability v = new Vulnerability();
        v.setCveId(cve);
        v.setCvssV3Score(score);
        v.setSeverity("HIGH");
        v.setAffectedComponent("g:a:1.0");
        return v;
    }

    @BeforeAll
    static void createService() {
        service = ThreatIntelligenceFactory.createByType(ThreatIntelligenceFactory.ServiceType.FULL_FEATURED);
        // The KEV feed is read while the service is built
        assertTrue(kevFetches.get() >= 1);
    }

    @Test
    void enrichesFromNvdAndKev() {
        // Results are checked by index, so this test relies on enrichment keeping the input order.
        List<EnrichedVulnerability> out = service.enrichVulnerabilities(List.of(
            vuln("CVE-2021-44228", 10.0), vuln("CVE-2022-22965", 7.5), vuln("CVE-2020-1938", null)));

        EnrichedVulnerability log4j = out.get(0);
        assertEquals("CVE-2021-44228", log4j.getCveId());
        assertEquals("g:a:1.0", log4j.getAffectedComponent());
        assertTrue(log4j.isExploitAvailable());
        assertTrue(log4j.isActivelyExploited());
        assertEquals(ThreatLevel.CRITICAL, log4j.getThreatIntelligence().getThreatLevel());
        assertEquals(List.of("Exploit reference: " + EXPLOIT, "Listed in CISA Known Exploited Vulnerabilities catalog"),
            log4j.getThreatIntelligence().getExploitDetails());
        assertEquals(List.of("T1068"), log4j.getMitreAttackTechniques());
        // Risk 10.0 for CVSS 10.0 with an exploit reference and a catalog listing; the next two
        // give 8.0 for CVSS 7.5 with neither, and 6.7 for no score with an exploit reference.
        assertEquals(10.0, log4j.getRiskScore(), 1e-9);

        EnrichedVulnerability spring = out.get(1);
        assertFalse(spring.isExploitAvailable());
        assertFalse(spring.isActivelyExploited());
        assertEquals(ThreatLevel.HIGH, spring.getThreatIntelligence().getThreatLevel());
        assertEquals(8.0, spring.getRiskScore(), 1e-9);

        // A "poc" reference marks an exploit; without a CVSS score the base is 5.0
        EnrichedVulnerability tomcat = out.get(2);
        assertTrue(tomcat.isExploitAvailable());
        assertFalse(tomcat.isActivelyExploited());
        assertEquals(ThreatLevel.MEDIUM, tomcat.getThreatIntelligence().getThreatLevel());
        assertEquals(6.7, tomcat.getRiskScore(), 1e-9);
    }

    @Test
    void unknownCveAndNvdErrorAddOnlyTheFixedTechnique() {
        List<EnrichedVulnerability> out = service.enrichVulnerabilities(List.of(
            vuln("CVE-2099-0001", 3.1), vuln("CVE-2099-0500", 6.0)));
        for (EnrichedVulnerability v : out) {
            assertFalse(v.isExploitAvailable(), v.getCveId());
            assertFalse(v.isActivelyExploited(), v.getCveId());
            assertEquals(ThreatLevel.UNKNOWN, v.getThreatIntelligence().getThreatLevel());
            assertTrue(v.getThreatIntelligence().getExploitDetails().isEmpty());
            assertEquals(List.of("T1068"), v.getMitreAttackTechniques());
        }
        assertEquals(3.1, out.get(0).getRiskScore(), 1e-9);
        assertEquals(6.0, out.get(1).getRiskScore(), 1e-9);
        assertTrue(nvdQueries.containsAll(List.of("CVE-2099-0001", "CVE-2099-0500")));

        // The failed lookup is not cached: only that CVE is asked again
        service.enrichVulnerabilities(List.of(vuln("CVE-2099-0001", 3.1), vuln("CVE-2099-0500", 6.0)));
        assertEquals(1, Collections.frequency(nvdQueries, "CVE-2099-0001"));
        assertEquals(2, Collections.frequency(nvdQueries, "CVE-2099-0500"));
    }

    @Test
    void reportCountsAndOrdersTopRisk() {
        // Mixes every outcome in no particular order; CVE-2099-0002 and CVE-2099-0501 are unknown
        // ids used only here.
        List<Vulnerability> input = List.of(vuln("CVE-2099-0002", 3.1), vuln("CVE-2020-1938", null),
            vuln("CVE-2021-44228", 10.0), vuln("CVE-2099-0501", 6.0), vuln("CVE-2022-22965", 7.5));
        ThreatIntelligenceReport report = service.generateThreatReport(input);
        // Taken after the first report, so the second report's lookups are measured against it.
        int queries = nvdQueries.size();

        assertEquals(5, report.getTotalVulnerabilities());
        assertEquals(1, report.getActivelyExploitedCount());
        // Exploits count the two CVEs whose references mark an exploit; active exploitation counts
        // only the one in the catalog.
        assertEquals(2, report.getExploitsAvailableCount());
        assertEquals(List.of("T1068"), report.getMitreAttackTechniques());
        assertTrue(report.getUniqueThreatActors().isEmpty());
        // The top-risk list is sorted by descending risk score: 10.0, 8.0, 6.7, then 6.0 and 3.1,
        // the unknown ids keeping their input CVSS.
        assertEquals(List.of("CVE-2021-44228", "CVE-2022-22965", "CVE-2020-1938", "CVE-2099-0501", "CVE-2099-0002"),
            report.getTopRiskVulnerabilities().stream().map(Vulnerability::getCveId).collect(Collectors.toList()));

        // Intelligence is cached per CVE: a second report asks NVD nothing
        service.generateThreatReport(input);
        assertEquals(queries, nvdQueries.size());
    }
}
