/*
 * Checks how LicenseRiskAnalyzer turns a licence list into a score, a risk level, high risk
 * entries and recommendations. Inputs are built from the real LicenseDatabase, so each id carries
 * the category and OSI flag the analyzer would see after detection. The cases move the score
 * across level boundaries and show that each scoring part has its own cap and that the total stops
 * at 100.
 */
package io.github.lanvenex.security.license;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanvenex.security.license.LicenseRiskAnalyzer.LicenseRiskReport;
import io.github.lanvenex.security.license.LicenseRiskAnalyzer.RiskLevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseRiskAnalyzerTest {

    /**
     * One database instance serves every name, category and OSI lookup in the helpers.
     */
    private static final LicenseDatabase DB = new LicenseDatabase();

    /** One component per id, "c0", "c1", ..., with the database's category and OSI flag. */
    static List<LicenseInfo> licenses(String... ids) {
        List<LicenseInfo> list = new ArrayList<>();
        for (String id : ids) {
            LicenseInfo l = new LicenseInfo(id, DB.getLicenseName(id));
            // Components are named by position, so repeated ids still count as separate
            // dependencies.
            l.setComponent("c" + list.size());
            l.setCategory(DB.getCategory(id));
            l.setOsiApproved(DB.isOsiApproved(id));
            list.add(l);
        }
        return list;
    }

    static LicenseRiskReport analyze(String... ids) {
        return new LicenseRiskAnalyzer().analyzeRisks(licenses(ids));
    }

    @Test
    void scoreIsCappedPerPartClampedAt100AndMappedToInclusiveLevels() {
        // With no licences, the score is 0, the level NONE and compliance 100.0.
        LicenseRiskReport none = analyze();
        assertEquals(0, none.getOverallRiskScore());
        assertEquals(RiskLevel.NONE, none.getRiskLevel());
        assertEquals(100.0, none.getCompliancePercentage());

        // one MEDIUM (WARN) violation: 2 points, and no critical condition gives the fallback advice
        LicenseRiskReport low = analyze("LGPL-3.0");
        assertEquals(2, low.getOverallRiskScore());
        assertEquals(RiskLevel.LOW, low.getRiskLevel());
        assertEquals(List.of("No critical issues found. Continue monitoring for license compliance",
            "Consider documenting approved dependencies for future reference"), low.getRecommendations());

        // critical violation 20 + strong copyleft 5
        assertEquals(25, analyze("GPL-3.0").getOverallRiskScore());
        assertEquals(RiskLevel.MEDIUM, analyze("GPL-3.0").getRiskLevel());
        // Each GPL-3.0 adds 20 for its critical violation and 5 for strong copyleft.
        assertEquals(50, analyze("GPL-3.0", "GPL-3.0").getOverallRiskScore());
        assertEquals(RiskLevel.HIGH, analyze("GPL-3.0", "GPL-3.0").getRiskLevel());
        // critical 60 capped at 50, copyleft 15, five MEDIUM LGPL warnings 10
        LicenseRiskReport critical = analyze("GPL-3.0", "GPL-3.0", "GPL-3.0",
            "LGPL-3.0", "LGPL-3.0", "LGPL-3.0", "LGPL-3.0", "LGPL-3.0");
        // A score of 75 already counts as CRITICAL.
        assertEquals(75, critical.getOverallRiskScore());
        assertEquals(RiskLevel.CRITICAL, critical.getRiskLevel());

        // 50 + 20 (4 high) + 20 (4 incompatible pairs) + 10 (review) + 15 + 5 = 120, clamped
        LicenseRiskReport clamped = analyze("GPL-3.0", "GPL-2.0", "AGPL-3.0", "Apache-2.0", "EPL-1.0",
            "UNKNOWN", "UNKNOWN", "UNKNOWN");
        assertEquals(100, clamped.getOverallRiskScore());
        assertEquals(RiskLevel.CRITICAL, clamped.getRiskLevel());
        // Recommendations keep their fixed order (critical, incompatible, unknown, review), and
        // each count comes from the report.
        assertEquals(List.of(
            "URGENT: Remove or replace 3 dependencies with critical license violations",
            "Resolve 4 license incompatibility issues - these licenses cannot be combined",
            "Identify licenses for 3 dependencies with unknown/missing license information",
            "Legal review recommended for 8 license combinations"), clamped.getRecommendations());
        // The three entries are the three critical violations; the HIGH unknowns add none.
        assertEquals(3, clamped.getHighRiskDependencies().size());
        assertEquals(3, clamped.getLicenseStatistics().getUnknownLicenseCount());
        assertEquals(8, clamped.getTotalDependencies());
    }

    @Test
    void copyleftWithoutViolationIsListedOncePerComponent() {
        List<LicenseInfo> licenses = licenses("AGPL-3.0", "GPL-3.0", "MIT");
        // The GPL-3.0 licence is renamed to c0, so both copyleft licences belong to one component.
        licenses.get(1).setComponent("c0");
        // an empty policy reports nothing, so only the copyleft rule lists dependencies
        LicenseRiskReport report = new LicenseRiskAnalyzer(new LicensePolicy()).analyzeRisks(licenses);
        assertTrue(report.getPolicyViolations().isEmpty());
        assertTrue(report.getCompatibilityIssues().isEmpty());
        // Only copyleft points remain: two copyleft licences at 5 each make 10.
        assertEquals(10, report.getOverallRiskScore());
        // The component appears once, with the first licence seen for it, AGPL-3.0.
        assertEquals(1, report.getHighRiskDependencies().size());
        LicenseRiskAnalyzer.LicenseRiskItem item = report.getHighRiskDependencies().get(0);
        assertEquals("c0", item.getComponent());
        assertEquals("AGPL-3.0", item.getLicense().getLicenseId());
        assertEquals(RiskLevel.HIGH, item.getRiskLevel());
        assertEquals("Strong copyleft license may require open-sourcing derivative works", item.getReason());
    }
}
