/*
 * Parses a trimmed dependency-check JSON report with OwaspJsonParser and converts the result with
 * OwaspToScanResultConverter into a ScanResult. The test then checks the project fields, a start
 * time derived from the given duration, the severity totals, the coordinates of each dependency
 * and the fields of each vulnerability. The report mixes Maven and non-Maven packages, missing
 * scores, empty references and a lower-case severity to cover those cases.
 */
package io.github.lanvenex.security.scanner.owasp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OwaspToScanResultConverterTest {

    /** Cut from a real dependency-check report; the last dependency has no Maven package id. */
    private static final String REPORT = """
        {"dependencies": [
          {"fileName": "commons-lang3-3.11.jar", "packages": [{"id": "pkg:maven/org.apache.commons/commons-lang3@3.11"}]},
          {"fileName": "jackson-databind-2.9.8.jar",
           "packages": [{"id": "pkg:maven/com.fasterxml.jackson.core/jackson-databind@2.9.8", "confidence": "HIGH"}],
           "vulnerabilityIds": [{"id": "cpe:2.3:a:fasterxml:jackson-databind:2.9.8:*:*:*:*:*:*:*"}],
           "vulnerabilities": [
             {"source": "NVD", "name": "CVE-2019-12086", "severity": "HIGH", "cvssv3": {"baseScore": 7.5},
              "description": "A Polymorphic Typing issue", "references": [
                {"url": "https://github.com/FasterXML/jackson-databind/issues/2326"}, {"url": "https://example.org/2"}]},
             {"name": "CVE-2019-14379", "severity": "CRITICAL", "cvssv3": {"baseScore": 10}, "references": []},
             {"name": "CVE-2019-12814", "severity": "medium", "description": "No v3 score"}]},
          {"fileName": "jquery.min.js", "packages": [{"id": "pkg:javascript/jquery@1.8.1"}],
           "vulnerabilities": [{"name": "CVE-2012-6708", "severity": "LOW", "cvssv3": {"baseScore": 3.1}}]}
        ]}""";

    @Test
    void convertsParsedReport(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("dependency-check-report.json"), REPORT);
        LocalDateTime before = LocalDateTime.now();
        // The last argument is a duration in milliseconds; the start time is worked out from it.
        ScanResult result = new OwaspToScanResultConverter().convertOwaspToBastion(
            new OwaspJsonParser().parseOwaspJsonReport(file.toFile()), "tiny", "example", "tiny", "1.0", 60_000);

        assertEquals(List.of("tiny", "example", "tiny", "1.0"), List.of(result.getProjectName(),
            result.getProjectGroupId(), result.getProjectArtifactId(), result.getProjectVersion()));
        // The start time lies about 60 seconds before the clock reading taken just before
        // conversion. For example, if conversion reads the clock 0.3 s later, the start is 59.7 s
        // before `before` and toSeconds gives 59, which is why 59 is also accepted.
        Duration sinceStart = Duration.between(result.getStartTime(), before);
        assertTrue(sinceStart.toSeconds() >= 59 && sinceStart.toSeconds() <= 60, sinceStart.toString());
        // There are 3 dependencies and 4 vulnerabilities (three on jackson-databind, one on
        // jquery). There is one each of CRITICAL, HIGH, medium and LOW, so the lower-case "medium"
        // is counted as MEDIUM.
        assertEquals(List.of(3, 4, 1, 1, 1, 1), List.of(result.getTotalDependencies(), result.getTotalVulnerabilities(),
            result.getCriticalVulnerabilities(), result.getHighVulnerabilities(), result.getMediumVulnerabilities(),
            result.getLowVulnerabilities()));

        List<ScanResult.DependencyResult> deps = result.getDependencies();
        // Group, artifact and version come from the pkg:maven package id, split at the slashes and
        // the @.
        assertEquals(List.of("org.apache.commons", "commons-lang3", "3.11"),
            List.of(deps.get(0).getGroupId(), deps.get(0).getArtifactId(), deps.get(0).getVersion()));
        // A dependency without a vulnerabilities array gets an empty id list, not null.
        assertEquals(List.of(), deps.get(0).getVulnerabilityIds());
        // Ids are the vulnerability names in report order; the CPE entry under vulnerabilityIds is
        // not among them.
        assertEquals(List.of("CVE-2019-12086", "CVE-2019-14379", "CVE-2019-12814"), deps.get(1).getVulnerabilityIds());
        // A non-Maven package id falls back to "unknown" for group and version and uses the file
        // name as the artifact.
        assertEquals(List.of("unknown", "jquery.min.js", "unknown", List.of("CVE-2012-6708")), List.of(deps.get(2).getGroupId(),
            deps.get(2).getArtifactId(), deps.get(2).getVersion(), deps.get(2).getVulnerabilityIds()));

        Vulnerability high = result.getVulnerabilities().get(0);
        // Both id and CVE id take the name, and the score comes from cvssv3.baseScore. Only the
        // first reference URL is kept, and the source is fixed text rather than the report's
        // "NVD".
        assertEquals(List.of("CVE-2019-12086", "CVE-2019-12086", "HIGH", 7.5, "A Polymorphic Typing issue",
                "https://github.com/FasterXML/jackson-databind/issues/2326",
                "com.fasterxml.jackson.core:jackson-databind:2.9.8", "OWASP Dependency-Check"),
            List.of(high.getId(), high.getCveId(), high.getSeverity(), high.getCvssV3Score(), high.getDescription(),
                high.getReferenceUrl(), high.getAffectedComponent(), high.getSource()));
        assertNotNull(high.getDiscoveredDate());
        // The integer baseScore 10 is read as the double 10.0.
        assertEquals(10.0, result.getVulnerabilities().get(1).getCvssV3Score());
        // An empty references array gives a null reference URL.
        assertNull(result.getVulnerabilities().get(1).getReferenceUrl());
        Vulnerability medium = result.getVulnerabilities().get(2);
        assertEquals("MEDIUM", medium.getSeverity());
        // With no cvssv3 object the score is null rather than 0.
        assertNull(medium.getCvssV3Score());
        // The affected component joins the fallback values with colons, the same way as Maven
        // coordinates.
        assertEquals("unknown:jquery.min.js:unknown", result.getVulnerabilities().get(3).getAffectedComponent());
    }
}
