/*
 * Runs the predictive update analysis end to end against a local HTTP server that imitates the
 * Maven Central search API, and against an in-memory H2 vulnerability database. The server answers
 * each group:artifact query with canned version documents from DOCS. The database holds a stored
 * scan saying which CVEs earlier scans found in particular candidate versions. The analyse helper
 * builds an engine through the factory for a current scan with CVE-2019-0001 to 0004, then always
 * shuts the engine down and closes the client. The tests then check the recommendations, risk and
 * confidence scores, version filtering and ordering, and the HTML, JSON and PDF reports.
 */
package io.github.lanvenex.security.predictive;

import static io.github.lanvenex.security.predictive.RecommendationType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;
import io.github.lanvenex.security.database.VulnerabilityDatabase;
import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;
import io.github.lanvenex.security.patterns.PredictiveAnalysisFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PredictiveAnalysisTest {

    static final long OLD = 1609459200000L; // 2021-01-01
    /**
     * Milliseconds in one day; offsets from OLD and from now are built from it.
     */
    static final long DAY = 86400000L;
    /**
     * Maps "group:artifact" to a comma-separated list of JSON docs, which the handler wraps in a
     * response array.
     */
    static final Map<String, String> DOCS = new HashMap<>();
    static HttpServer server;
    static VulnerabilityDatabase db;

    /**
     * Builds one search-result doc with group, artifact, version and a release timestamp in
     * milliseconds.
     */
    static String doc(String gav, long ts) {
        String[] p = gav.split(":");
        return String.format("{\"g\":\"%s\",\"a\":\"%s\",\"v\":\"%s\",\"timestamp\":%d,\"ec\":[\".jar\"]}", p[0], p[1], p[2], ts);
    }

    @BeforeAll
    static void start() throws Exception {
        long now = System.currentTimeMillis();
        // 1.0.0 is dated 900 days before OLD, so 1.1.0 is the only newer version.
        DOCS.put("org.a:safe", doc("org.a:safe:1.0.0", OLD - 900 * DAY) + "," + doc("org.a:safe:1.1.0", OLD));
        DOCS.put("org.b:risky", doc("org.b:risky:2.0.0", OLD));
        DOCS.put("org.c:latest", doc("org.c:latest:2.0.0", OLD) + "," + doc("org.c:latest:3.0.0", OLD));
        // The org.x doc has a different group and 9.0.0 never appears in the client results. RC1
        // and M1 are the pre-releases.
        DOCS.put("org.d:multi", String.join(",", doc("org.d:multi:1.9.0", OLD), doc("org.d:multi:2.0.0-RC1", OLD),
            doc("org.d:multi:1.10.0", OLD), doc("org.x:multi:9.0.0", OLD), doc("org.d:multi:1.0.0", OLD),
            doc("org.d:multi:1.10.0-M1", OLD)));
        // 1.1.0 and 1.2.0 are dated 31 and 29 days before now and have no stored CVEs, so age
        // alone separates their scores (LOW 0.90 against MEDIUM 0.80).
        DOCS.put("org.e:rules", String.join(",", doc("org.e:rules:1.1.0", now - 31 * DAY),
            doc("org.e:rules:1.2.0", now - 29 * DAY), doc("org.e:rules:1.3.0", OLD), doc("org.e:rules:1.4.0", OLD),
            doc("org.e:rules:1.5.0-rc1", OLD)));
        DOCS.put("org.e:caps", String.join(",", doc("org.e:caps:1.1.0", OLD - 900 * DAY),
            doc("org.e:caps:2.0.0", OLD), doc("org.e:caps:3.0.0", OLD)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/solrsearch/select", ex -> {
            // Takes the group and artifact from the decoded query. An unknown pair gets an empty
            // docs array.
            Matcher m = Pattern.compile("g:(\\S+) AND a:([^&]+)&")
                .matcher(URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            m.find();
            byte[] body = ("{\"response\":{\"docs\":[" + DOCS.getOrDefault(m.group(1) + ":" + m.group(2), "") + "]}}")
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The system property points MavenCentralClient at the local server instead of the real
        // search endpoint.
        System.setProperty("security.central.url",
            "http://127.0.0.1:" + server.getAddress().getPort() + "/solrsearch/select");

        // Each stored dependency lists CVE-2019-0001 up to its count. risky 2.0.0 has 1, rules
        // 1.3.0 has 2, rules 1.4.0 has 3 and caps 3.0.0 has all 6, so those versions would bring
        // CVEs the current scan lacks.
        db = new VulnerabilityDatabase("jdbc:h2:mem:pred");
        ScanResult stored = new ScanResult();
        for (int i = 1; i <= 6; i++) {
            stored.getVulnerabilities().add(vuln("CVE-2019-000" + i));
        }
        stored.getDependencies().addAll(List.of(dep("org.b:risky:2.0.0", 1), dep("org.e:rules:1.3.0", 2),
            dep("org.e:rules:1.4.0", 3), dep("org.e:caps:3.0.0", 6)));
        db.storeScanResult(stored);
    }

    @AfterAll
    static void stop() throws Exception {
        db.close();
        server.stop(0);
    }

    static Vulnerability vuln(String cve) {
        Vulnerability v = new Vulnerability();
        v.setId(cve);
        v.setCveId(cve);
        v.setSeverity("HIGH");
        v.setPublishedDate(LocalDateTime.of(2019, 1, 1, 0, 0));
        return v;
    }

    /** A dependency whose scan found CVE-2019-0001 to CVE-2019-000n. */
    static ScanResult.DependencyResult dep(String gav, int n) {
        String[] p = gav.split(":");
        ScanResult.DependencyResult d = new ScanResult.DependencyResult();
        d.setGroupId(p[0]);
        d.setArtifactId(p[1]);
        d.setVersion(p[2]);
        d.setDirect(true);
        for (int i = 1; i <= n; i++) {
            d.getVulnerabilityIds().add("CVE-2019-000" + i);
        }
        return d;
    }

    /**
     * The current scan holds CVE-2019-0001 to 0004; which of them each dependency carries is set
     * by deps.
     */
    static PredictiveAnalysisReport analyse(MavenCentralClient client, ScanResult.DependencyResult... deps)
            throws Exception {
        ScanResult scan = new ScanResult();
        for (int i = 1; i <= 4; i++) {
            scan.getVulnerabilities().add(vuln("CVE-2019-000" + i));
        }
        MavenProject project = new MavenProject();
        project.setGroupId("com.example");
        project.setArtifactId("app");
        project.setVersion("1.0");
        PredictiveAnalysisEngine engine = PredictiveAnalysisFactory.create(db, null, client);
        try {
            return engine.analyzeDependencyUpdates(List.of(deps), scan, project);
        } finally {
            engine.shutdown();
            client.close();
        }
    }

    /**
     * Only the first page is read, which holds the text these tests look for.
     */
    static String pdfText(Path pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.toString());
        try {
            return new PdfTextExtractor(reader).getTextFromPage(1);
        } finally {
            reader.close();
        }
    }

    @Test
    void analysesUpdatesAndWritesReports(@TempDir Path dir) throws Exception {
        // safe has CVE-0001, and 1.1.0 has no stored CVEs, giving SAFE_UPDATE. risky has none, and
        // 2.0.0 brings 1, giving RISKY_UPDATE. latest is already on the newest version, giving
        // NO_SAFE_UPDATE.
        PredictiveAnalysisReport report = analyse(new MavenCentralClient(), dep("org.a:safe:1.0.0", 1),
            dep("org.b:risky:1.0.0", 0), dep("org.c:latest:3.0.0", 0));

        assertEquals(List.of(SAFE_UPDATE, RISKY_UPDATE, NO_SAFE_UPDATE), report.getRecommendations().stream()
            .map(DependencyUpdateRecommendation::getRecommendationType).collect(Collectors.toList()));
        // Three dependencies analysed, one of each type, and one resolvable CVE (CVE-0001 through
        // safe 1.1.0). The report-level potential new CVE count is 0, while the risky
        // recommendation itself carries 1.
        assertEquals(List.of(3, 1, 1, 1, 1, 0), List.of(report.getTotalDependenciesAnalyzed(),
            report.getSafeUpdatesCount(), report.getRiskyUpdatesCount(), report.getNoSafeUpdatesCount(),
            report.getTotalResolvableCves(), report.getPotentialNewCves()));
        DependencyUpdateRecommendation risky = report.getRecommendations().get(1);
        assertEquals("2.0.0", risky.getRecommendedVersion());
        assertEquals(1, risky.getPotentialNewCves());
        // Only the safe update is listed among the top recommendations.
        assertEquals(1, report.getTopRecommendations().size());
        DependencyUpdateRecommendation top = report.getTopRecommendations().get(0);
        assertEquals("org.a:safe 1.0.0 -> 1.1.0 LOW",
            top.getDependencyName() + " " + top.getCurrentVersion() + " -> " + top.getRecommendedVersion() + " "
                + top.getRiskLevel());
        // Special characters in a reason are escaped in the HTML and appear literally in the PDF.
        report.getRecommendations().get(2).setReason("a < b & c");

        PredictiveReportGenerator generator = PredictiveAnalysisFactory.createReportGenerator();
        Path html = dir.resolve("r.html");
        Path json = dir.resolve("r.json");
        Path pdf = dir.resolve("r.pdf");
        generator.generateHtmlReport(report, html.toString());
        generator.generateJsonReport(report, json.toString());
        generator.generatePdfReport(report, pdf.toString());

        String page = Files.readString(html);
        assertTrue(page.contains("com.example:app:1.0") && page.contains("org.b:risky")
            && page.contains("a &lt; b &amp; c") && page.contains("class=\"danger\""), page);
        JsonNode tree = new ObjectMapper().readTree(json.toFile());
        assertEquals(1, tree.get("safeUpdatesCount").asInt());
        assertEquals("1.1.0", tree.get("topRecommendations").get(0).get("recommendedVersion").asText());
        String text = pdfText(pdf);
        assertTrue(text.contains("com.example:app:1.0") && text.contains("org.c:latest")
            && text.contains("a < b & c") && text.contains("RISKY_UPDATE"), text);
    }

    static List<String> analyses(DependencyUpdateRecommendation rec) {
        return rec.getVersionAnalyses().stream().map(a -> String.format(Locale.ROOT, "%s %s %.2f",
            a.getVersion(), a.getRiskLevel(), a.getConfidenceScore())).collect(Collectors.toList());
    }

    @Test
    void riskAndConfidenceFollowPreReleaseNewCvesAgeAndResolvedCves() throws Exception {
        MavenCentralClient client = new MavenCentralClient();
        client.setIncludePreReleases(true);
        // Including pre-releases puts 1.5.0-rc1 among the analysed versions of rules.
        PredictiveAnalysisReport report = analyse(client, dep("org.e:rules:1.0.0", 1), dep("org.e:caps:1.0.0", 4));

        DependencyUpdateRecommendation rules = report.getRecommendations().get(0);
        assertEquals(List.of("1.5.0-rc1 HIGH 0.70", "1.4.0 HIGH 0.60", "1.3.0 MEDIUM 0.70", "1.2.0 MEDIUM 0.80",
            "1.1.0 LOW 0.90"), analyses(rules));
        assertEquals("1.1.0", rules.getRecommendedVersion());
        // Resolved CVEs add at most 0.3, new ones take off at most 0.4, and the score stops at 1.0.
        DependencyUpdateRecommendation caps = report.getRecommendations().get(1);
        assertEquals(List.of("3.0.0 HIGH 0.70", "2.0.0 LOW 1.00", "1.1.0 MEDIUM 0.80"), analyses(caps));
        // caps 1.0.0 carried CVE-0001 to 0004, and all four are resolved by the recommended
        // update.
        assertEquals(4, caps.getCvesResolved());
        assertEquals(SAFE_UPDATE, caps.getRecommendationType());
    }

    static List<String> versions(List<MavenCentralClient.VersionInfo> infos) {
        return infos.stream().map(MavenCentralClient.VersionInfo::getVersion).collect(Collectors.toList());
    }

    @Test
    void clientFiltersPreReleasesAndOrdersVersionsNumerically() throws Exception {
        MavenCentralClient releases = new MavenCentralClient();
        MavenCentralClient all = new MavenCentralClient();
        all.setIncludePreReleases(true);
        try {
            // Without pre-releases, RC1, M1 and the org.x doc are dropped, and 1.10.0 sorts above
            // 1.9.0 numerically.
            assertEquals(List.of("1.10.0", "1.9.0", "1.0.0"), versions(releases.getAvailableVersions("org.d", "multi").get()));
            // "1.0" counts as equal to 1.0.0, so that version is not reported as newer.
            assertEquals(List.of("1.10.0", "1.9.0"), versions(releases.getNewerVersions("org.d", "multi", "1.0").get()));
            assertEquals("1.10.0", releases.getLatestVersion("org.d", "multi").get().getVersion());
            assertEquals(List.of("2.0.0-RC1", "1.10.0", "1.10.0-M1", "1.9.0", "1.0.0"),
                versions(all.getAvailableVersions("org.d", "multi").get()));
            // 1.10.0-M1 sorts below 1.10.0 and above 1.9.0, and the version asked about is
            // excluded.
            assertEquals(List.of("2.0.0-RC1", "1.10.0", "1.10.0-M1"),
                versions(all.getNewerVersions("org.d", "multi", "1.9.0").get()));
        } finally {
            releases.close();
            all.close();
        }
    }

    @Test
    void generatorChecksArgumentsAndRendersAnEmptyReport(@TempDir Path dir) throws Exception {
        PredictiveReportGenerator generator = new PredictiveReportGenerator();
        PredictiveAnalysisReport empty = new PredictiveAnalysisReport();
        String path = dir.resolve("r").toString();
        assertThrows(IllegalArgumentException.class, () -> generator.generateHtmlReport(null, path));
        // The HTML and JSON writers reject a null report and a null or blank path with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> generator.generateHtmlReport(empty, " "));
        assertThrows(IllegalArgumentException.class, () -> generator.generateJsonReport(null, path));
        assertThrows(IllegalArgumentException.class, () -> generator.generateJsonReport(empty, null));
        Exception e = assertThrows(Exception.class, () -> generator.generatePdfReport(null, path));
        // The PDF writer instead reports failure through an exception with this fixed message.
        assertEquals("PDF report generation failed", e.getMessage());

        generator.generateHtmlReport(empty, path);
        String page = Files.readString(Path.of(path));
        // An empty report still renders, with placeholder text for the missing timestamp and
        // recommendations.
        assertTrue(page.contains("Analyzed: not recorded") && page.contains("No recommendations."), page);
        generator.generatePdfReport(empty, path);
        assertTrue(pdfText(Path.of(path)).contains("No recommendations."));
    }
}
