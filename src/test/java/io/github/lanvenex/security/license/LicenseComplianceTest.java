/*
 * Runs the whole pipeline end to end. LicenseDetectionService reads licences from jars, sibling
 * POM files and group ids. LicensePolicyEngine then checks them under three built-in policies,
 * LicenseRiskAnalyzer turns them into a report, and LicenseReportGenerator renders that report as
 * text, JSON, CSV, HTML and PDF. The static helpers build jars, POMs, artifacts and projects in a
 * temporary folder and are also used by LicenseDetectionServiceTest. The detected list feeds every
 * later stage, and its order follows the artifacts' insertion order, which the index-based
 * assertions rely on.
 */
package io.github.lanvenex.security.license;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.model.Model;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseComplianceTest {

    @TempDir
    Path dir;

    /**
     * Every artifact gets version 1.0 and scope compile, which is why components read as
     * group:artifact:1.0. A null file stands for an artifact with nothing on disk.
     */
    static Artifact artifact(String g, String a, File file) {
        Artifact art = new DefaultArtifact(g, a, "1.0", "compile", "jar", null, new DefaultArtifactHandler("jar"));
        art.setFile(file);
        return art;
    }

    /** A jar holding the given entries (name, text, name, text...). */
    static File jar(Path dir, String name, String... entries) throws Exception {
        File f = dir.resolve(name).toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return f;
    }

    /**
     * Wraps a licence name in a minimal POM with one licence entry. The URL is fixed, so a licence
     * URL detected from a POM always comes from here, whatever the name.
     */
    static String pom(String licenseName) {
        return "<project><modelVersion>4.0.0</modelVersion><licenses><license><name>" + licenseName
            + "</name><url>https://www.gnu.org/licenses/gpl-3.0.txt</url></license></licenses></project>";
    }

    static MavenProject project(Artifact... artifacts) {
        Model model = new Model();
        model.setGroupId("com.acme");
        model.setArtifactId("app");
        model.setVersion("1.0");
        MavenProject project = new MavenProject(model);
        // A LinkedHashSet keeps the artifacts in argument order, and the detected list follows
        // that order.
        project.setArtifacts(new LinkedHashSet<>(List.of(artifacts)));
        return project;
    }

    /**
     * Turns a policy run into sortable strings of component, violation type and severity, plus one
     * line with the compliance percentage and flag. A whole result then compares as one set,
     * whatever order the violations come in.
     */
    static Set<String> violations(LicensePolicy policy, List<LicenseInfo> licenses) {
        Set<String> out = new TreeSet<>();
        LicensePolicyEngine.LicenseAnalysisResult r = new LicensePolicyEngine(policy).analyzeLicenses(licenses);
        for (LicenseViolation v : r.getViolations()) {
            out.add(v.getComponent() + " " + v.getViolationType() + " " + v.getSeverity());
        }
        out.add("compliance " + r.getCompliancePercentage() + " " + r.isCompliant());
        return out;
    }

    @Test
    void detectsAnalysesAndReportsAProject() throws Exception {
        // This artifact has no POM beside it, so MIT must be found in the jar's META-INF licence
        // entry.
        File mitJar = jar(dir, "mit-lib-1.0.jar", "META-INF/LICENSE.txt", "Copyright (c) 2020 Someone\n\nPermission is hereby granted, free of charge, "
                + "to any person obtaining a copy of this software (the MIT License).");
        // This jar holds no licence text, so its licence comes only from the POM written beside it
        // with the same base name.
        File gplJar = jar(dir, "gpl-lib-2.0.jar", "a.txt", "no licence here");
        Files.writeString(dir.resolve("gpl-lib-2.0.pom"), pom("GNU General Public License v3.0"));
        // This artifact has neither licence text nor a POM, so Apache-2.0 must come from its group
        // id.
        File apacheJar = jar(dir, "commons-thing-1.0.jar", "b.txt", "nothing");

        // The last two artifacts have no file. The com.acme group matches no group rule and ends
        // as UNKNOWN, while the jetty group maps to EPL-2.0.
        MavenProject project = project(
            artifact("com.example", "mit-lib", mitJar),
            artifact("org.gnu", "gpl-lib", gplJar),
            artifact("org.apache.commons", "commons-thing", apacheJar),
            artifact("com.acme", "nofile", null),
            artifact("org.eclipse.jetty", "jetty-util", null));

        List<LicenseInfo> licenses = new LicenseDetectionService().detectLicenses(project);

        assertEquals(5, licenses.size());
        LicenseInfo mit = licenses.get(0), gpl = licenses.get(1), apache = licenses.get(2),
            unknown = licenses.get(3), epl = licenses.get(4);
        assertEquals("com.example:mit-lib:1.0", mit.getComponent());
        assertEquals("MIT", mit.getLicenseId());
        assertEquals("MIT License", mit.getLicenseName());
        assertEquals(LicenseCategory.PERMISSIVE, mit.getCategory());
        assertTrue(mit.isOsiApproved());
        // POM declaration: the POM's own wording is the name, the id and flags come from the database
        assertEquals("GPL-3.0", gpl.getLicenseId());
        assertEquals("GNU General Public License v3.0", gpl.getLicenseName());
        assertEquals("https://www.gnu.org/licenses/gpl-3.0.txt", gpl.getLicenseUrl());
        assertEquals(LicenseCategory.STRONG_COPYLEFT, gpl.getCategory());
        assertTrue(gpl.isOsiApproved() && gpl.isFsfLibre());
        assertEquals("Apache-2.0", apache.getLicenseId());
        assertEquals(LicenseCategory.PERMISSIVE, apache.getCategory());
        assertEquals("com.acme:nofile:1.0", unknown.getComponent());
        assertEquals("UNKNOWN", unknown.getLicenseId());
        assertEquals(LicenseCategory.UNKNOWN, unknown.getCategory());
        assertEquals("EPL-2.0", epl.getLicenseId());
        assertEquals(LicenseCategory.WEAK_COPYLEFT, epl.getCategory());

        // Under the default policy, GPL-3.0 is a blocked licence, UNKNOWN is flagged as unknown,
        // and EPL-2.0 is outside the approved list. MIT and Apache-2.0 pass, so 2 of 5 compliant
        // gives 40.0.
        assertEquals(Set.of(
            "org.gnu:gpl-lib:1.0 BLOCKED_LICENSE CRITICAL",
            "com.acme:nofile:1.0 UNKNOWN_LICENSE HIGH",
            "org.eclipse.jetty:jetty-util:1.0 UNAPPROVED_LICENSE HIGH",
            "compliance 40.0 false"), violations(LicensePolicyEngine.getDefaultPolicy(), licenses));
        // The permissive policy blocks only by category, so only the strong copyleft GPL-3.0
        // fails. UNKNOWN and EPL-2.0 pass, and 4 of 5 gives 80.0.
        assertEquals(Set.of(
            "org.gnu:gpl-lib:1.0 BLOCKED_CATEGORY CRITICAL",
            "compliance 80.0 false"), violations(LicensePolicyEngine.getPermissivePolicy(), licenses));
        // The strict policy also blocks EPL-2.0's weak copyleft category, so EPL-2.0 becomes
        // BLOCKED_CATEGORY. UNKNOWN still fails first on the unknown check.
        assertEquals(Set.of(
            "org.gnu:gpl-lib:1.0 BLOCKED_CATEGORY CRITICAL",
            "com.acme:nofile:1.0 UNKNOWN_LICENSE HIGH",
            "org.eclipse.jetty:jetty-util:1.0 BLOCKED_CATEGORY CRITICAL",
            "compliance 40.0 false"), violations(LicensePolicyEngine.getStrictPolicy(), licenses));

        // default policy: 1 critical (20) + 2 high (10) + 5 review-required pairs with UNKNOWN or
        // Apache/EPL (10) + 1 strong copyleft (5) + 1 unknown (2) = 47
        LicenseRiskAnalyzer.LicenseRiskReport report = new LicenseRiskAnalyzer().analyzeRisks(licenses);
        assertEquals(47, report.getOverallRiskScore());
        assertEquals(LicenseRiskAnalyzer.RiskLevel.MEDIUM, report.getRiskLevel());
        assertEquals(40.0, report.getCompliancePercentage());
        assertEquals(5, report.getCompatibilityIssues().size());
        // Only the blocked GPL-3.0 component gets a high risk entry; the two HIGH violations add
        // none.
        assertEquals(1, report.getHighRiskDependencies().size());
        assertEquals(LicenseRiskAnalyzer.RiskLevel.CRITICAL, report.getHighRiskDependencies().get(0).getRiskLevel());
        // Recommendations come in a fixed order: critical, then unknown licences, then review.
        // There is no incompatibility line because no pair here is INCOMPATIBLE.
        assertEquals(List.of(
            "URGENT: Remove or replace 1 dependencies with critical license violations",
            "Identify licenses for 1 dependencies with unknown/missing license information",
            "Legal review recommended for 5 license combinations"), report.getRecommendations());

        LicenseReportGenerator generator = new LicenseReportGenerator();
        String text = generator.generateTextReport(report);
        assertTrue(text.contains("Total Dependencies: 5\n"), text);
        // The bar has ten cells, and a score of 47 fills four of them.
        assertTrue(text.contains("Risk Score: 47/100 ████░░░░░░"), text);
        assertTrue(text.contains("Risk Level: 🟡 Medium Risk"), text);
        assertTrue(text.contains("Compliance: 40.0%"), text);
        // Distribution lines pad the id to 20 characters, then show the count and share; one of
        // five is 20.0%.
        assertTrue(text.contains("  MIT                 :   1 ( 20.0%) ▓▓\n"), text);
        assertTrue(text.contains("POLICY VIOLATIONS (3)"), text);
        // A violation prints the licence id followed by the name in brackets, here the POM's own
        // wording.
        assertTrue(text.contains("  License: GPL-3.0 (GNU General Public License v3.0)\n"), text);
        assertTrue(text.contains("LICENSE COMPATIBILITY ISSUES (5)"), text);
        assertTrue(text.contains("HIGH RISK DEPENDENCIES (1)"), text);
        assertTrue(text.contains("3. Legal review recommended for 5 license combinations\n"), text);

        JsonNode json = new ObjectMapper().readTree(generator.generateJsonReport(report));
        assertEquals(47, json.get("overallRiskScore").asInt());
        assertEquals("MEDIUM", json.get("riskLevel").asText());
        assertTrue(json.get("analysisDate").isTextual());
        assertEquals("GPL-3.0", json.get("policyViolations").get(0).get("license").get("licenseId").asText());
        // Four of the five detected licences are OSI approved; only UNKNOWN is not.
        assertEquals(4, json.get("licenseStatistics").get("osiApprovedCount").asInt());

        // The CSV has one header line and then one row per licence in detection order. So row 2 is
        // the GPL artifact and row 4 the UNKNOWN one.
        String[] csv = generator.generateCsvReport(licenses, report).split("\n");
        assertEquals(6, csv.length);
        // The GPL row ends with CRITICAL in both level fields. The unknown row ends with HIGH and
        // then an empty field, because it has a HIGH violation but no high risk entry.
        assertEquals("\"org.gnu:gpl-lib:1.0\",\"GPL-3.0\",\"GNU General Public License v3.0\",\"STRONG_COPYLEFT\","
            + "true,true,true,\"CRITICAL\",\"CRITICAL\"", csv[2]);
        assertEquals("\"com.acme:nofile:1.0\",\"UNKNOWN\",\"Unknown License\",\"UNKNOWN\",false,false,true,\"HIGH\",\"\"", csv[4]);

        String html = generator.generateHtmlReport(report);
        // The metric's style class follows the risk level, so a MEDIUM score gets the medium
        // class.
        assertTrue(html.contains("<div class='metric-value medium'>47/100</div>"), html);
        assertTrue(html.contains("<div class='metric-value low'>2</div>"), html);
        assertTrue(html.contains("<h3 class='alternative-title'>Replace: org.gnu:gpl-lib:1.0</h3>"), html);
        // The three non-compliant libraries are the three default policy violations.
        assertTrue(html.contains("<li>Replace 3 non-compliant libraries with suggested alternatives</li>"), html);

        File pdf = dir.resolve("out/report.pdf").toFile();
        // The test creates the out folder itself before the generator writes into it.
        pdf.getParentFile().mkdirs();
        generator.generatePdfReport(report, pdf);
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder pdfText = new StringBuilder();
        // PDF pages are numbered from 1, so the loop runs up to getNumberOfPages inclusive and
        // joins each page's text.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            pdfText.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        reader.close();
        assertTrue(pdfText.toString().contains("47/100"), pdfText.toString());
        assertTrue(pdfText.toString().contains("org.gnu:gpl-lib:1.0"), pdfText.toString());
    }
}
