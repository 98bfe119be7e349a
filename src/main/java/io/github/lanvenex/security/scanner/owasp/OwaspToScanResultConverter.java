/*
 * Builds a ScanResult in one pass over the parsed report. For each dependency it creates the
 * dependency entry first, then appends each finding as a Vulnerability to the result and its CVE
 * name to that entry, counting severities along the way. The totals are set from the list sizes at
 * the end, so they always match the lists. Nothing is shared between calls, since each call starts
 * from a new ScanResult.
 */
package io.github.lanvenex.security.scanner.owasp;

import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a parsed OWASP dependency-check JSON report into a {@link ScanResult}.
 *
 * <p>Each entry of the report's {@code dependencies} array becomes one {@link ScanResult.DependencyResult},
 * with its coordinates taken from the first {@code pkg:maven/group/artifact@version} package id. A dependency
 * without one (for example a JavaScript file) is kept, with its file name as artifactId and "unknown" as
 * groupId and version. Each entry of a dependency's {@code vulnerabilities} array becomes one
 * {@link Vulnerability}, and its CVE name is added to the dependency's vulnerability ids. Clean dependencies
 * have no {@code vulnerabilities} key.</p>
 *
 * <p>dependency-check's own {@code vulnerabilityIds} of a dependency are CPEs and are not used.</p>
 */
public class OwaspToScanResultConverter {

    private static final Logger logger = LoggerFactory.getLogger(OwaspToScanResultConverter.class);

    private static final String SOURCE = "OWASP Dependency-Check";
    private static final Pattern MAVEN_PACKAGE = Pattern.compile("pkg:maven/([^/]+)/([^@]+)@(.+)");

    /**
     * Converts the whole parsed report.
     *
     * @param owaspReport The parsed report, as returned by {@link OwaspJsonParser}
     * @param projectName Name of the scanned project
     * @param groupId Group id of the scanned project
     * @param artifactId Artifact id of the scanned project
     * @param version Version of the scanned project
     * @param scanDurationMs Duration of the scan; the start time is now minus this
     * @return The scan result with its dependencies, vulnerabilities and severity counts
     */
    @SuppressWarnings("unchecked")
    public ScanResult convertOwaspToBastion(Map<String, Object> owaspReport, String projectName, String groupId,
                                            String artifactId, String version, long scanDurationMs) {
        ScanResult result = new ScanResult();
        result.setProjectName(projectName);
        result.setProjectGroupId(groupId);
        result.setProjectArtifactId(artifactId);
        result.setProjectVersion(version);
        // The start time is worked out, not measured: with scanDurationMs 5000 it is five seconds
        // before this call.
        result.setStartTime(LocalDateTime.now().minus(scanDurationMs, ChronoUnit.MILLIS));

        for (Map<String, Object> dependency : (List<Map<String, Object>>) owaspReport.get("dependencies")) {
            ScanResult.DependencyResult dependencyResult = toDependencyResult(dependency);
            result.getDependencies().add(dependencyResult);
            String component = dependencyResult.getGroupId() + ":" + dependencyResult.getArtifactId() + ":"
                + dependencyResult.getVersion();

            // A missing key means no findings, so the inner loop runs zero times.
            for (Map<String, Object> finding : (List<Map<String, Object>>) dependency.getOrDefault(
                    "vulnerabilities", List.of())) {
                Vulnerability vulnerability = toVulnerability(finding, component);
                result.getVulnerabilities().add(vulnerability);
                dependencyResult.getVulnerabilityIds().add(vulnerability.getCveId());
                // Severities other than these four count only in the total.
                switch (String.valueOf(vulnerability.getSeverity())) {
                    case "CRITICAL" -> result.setCriticalVulnerabilities(result.getCriticalVulnerabilities() + 1);
                    case "HIGH" -> result.setHighVulnerabilities(result.getHighVulnerabilities() + 1);
                    case "MEDIUM" -> result.setMediumVulnerabilities(result.getMediumVulnerabilities() + 1);
                    case "LOW" -> result.setLowVulnerabilities(result.getLowVulnerabilities() + 1);
                    default -> { }
                }
            }
        }

        // The totals come from the lists, so totalVulnerabilities also counts findings whose
        // severity matched none of the four cases.
        result.setTotalDependencies(result.getDependencies().size());
        result.setTotalVulnerabilities(result.getVulnerabilities().size());
        logger.info("Converted OWASP report: {} dependencies, {} vulnerabilities",
            result.getTotalDependencies(), result.getTotalVulnerabilities());
        return result;
    }

    @SuppressWarnings("unchecked")
    private ScanResult.DependencyResult toDependencyResult(Map<String, Object> dependency) {
        ScanResult.DependencyResult dependencyResult = new ScanResult.DependencyResult();
        // Defaults are set first and are overwritten only by a matching package id.
        dependencyResult.setGroupId("unknown");
        dependencyResult.setArtifactId((String) dependency.get("fileName"));
        dependencyResult.setVersion("unknown");
        for (Map<String, Object> pkg : (List<Map<String, Object>>) dependency.getOrDefault("packages", List.of())) {
            // String.valueOf keeps a package without an id from throwing; the text "null" simply
            // fails to match.
            Matcher matcher = MAVEN_PACKAGE.matcher(String.valueOf(pkg.get("id")));
            if (matcher.matches()) {
                dependencyResult.setGroupId(matcher.group(1));
                dependencyResult.setArtifactId(matcher.group(2));
                dependencyResult.setVersion(matcher.group(3));
                // The first matching package wins; later packages are not looked at.
                break;
            }
        }
        return dependencyResult;
    }

    @SuppressWarnings("unchecked")
    private Vulnerability toVulnerability(Map<String, Object> finding, String component) {
        Vulnerability vulnerability = new Vulnerability();
        // The finding's name serves as both id and CVE id, the same value the caller adds to the
        // dependency's vulnerability ids.
        vulnerability.setId((String) finding.get("name"));
        vulnerability.setCveId((String) finding.get("name"));
        String severity = (String) finding.get("severity");
        // Upper-cased with Locale.ROOT so that "high" becomes "HIGH" whatever the default locale,
        // matching the switch cases.
        vulnerability.setSeverity(severity != null ? severity.toUpperCase(Locale.ROOT) : null);
        Map<String, Object> cvssV3 = (Map<String, Object>) finding.get("cvssv3");
        // Integer and decimal scores are both accepted through Number; a missing or non-numeric
        // score leaves the CVSS v3 score unset.
        if (cvssV3 != null && cvssV3.get("baseScore") instanceof Number score) {
            vulnerability.setCvssV3Score(score.doubleValue());
        }
        vulnerability.setDescription((String) finding.get("description"));
        List<Map<String, Object>> references = (List<Map<String, Object>>) finding.get("references");
        // Only the first reference's URL is kept; an empty or missing list leaves it unset.
        if (references != null && !references.isEmpty()) {
            vulnerability.setReferenceUrl((String) references.get(0).get("url"));
        }
        vulnerability.setAffectedComponent(component);
        vulnerability.setSource(SOURCE);
        // Stamped with the conversion time, so the findings of one call get nearly the same date.
        vulnerability.setDiscoveredDate(LocalDateTime.now());
        return vulnerability;
    }
}
