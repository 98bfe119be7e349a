/*
 * Builds one risk report from a list of license records by combining three sources: the policy
 * engine's violations and compliance percentage, the compatibility matrix's issue counts, and the
 * detection service's statistics. analyzeRisks fills a LicenseRiskReport step by step. From the
 * earlier results it then derives a 0-100 score, a risk level from that score, a list of high-risk
 * dependencies and text recommendations. The three helpers are created in the constructors and
 * reused across calls; the policy is the only part a caller can choose.
 */
package io.github.lanvenex.security.license;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comprehensive license risk analysis that combines policy enforcement,
 * compatibility checking, and risk assessment.
 *
 * This analyzer provides:
 * - Overall risk score calculation
 * - Risk categorization
 * - Actionable recommendations
 * - Compliance reporting data
 */
public class LicenseRiskAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(LicenseRiskAnalyzer.class);

    private final LicenseDetectionService detectionService;
    private final LicensePolicyEngine policyEngine;
    private final LicenseCompatibilityMatrix compatibilityMatrix;

    /**
     * Uses the built-in default policy, so restricted, unapproved and unidentified licenses all
     * count as violations.
     */
    public LicenseRiskAnalyzer() {
        this.detectionService = new LicenseDetectionService();
        this.policyEngine = new LicensePolicyEngine(LicensePolicyEngine.getDefaultPolicy());
        this.compatibilityMatrix = new LicenseCompatibilityMatrix();
    }

    /**
     * The caller's policy affects only the policy step; the compatibility and statistics steps do
     * not receive it.
     */
    public LicenseRiskAnalyzer(LicensePolicy policy) {
        this.detectionService = new LicenseDetectionService();
        this.policyEngine = new LicensePolicyEngine(policy);
        this.compatibilityMatrix = new LicenseCompatibilityMatrix();
    }

    /**
     * Perform comprehensive license risk analysis.
     */
    public LicenseRiskReport analyzeRisks(List<LicenseInfo> licenses) {
        // A null list fails here. An empty list adds nothing from the policy or category terms, so
        // its score then depends only on what the compatibility helper reports.
        logger.info("Performing license risk analysis for {} dependencies", licenses.size());

        LicenseRiskReport report = new LicenseRiskReport();
        // Taken from the system clock in the default time zone; no zone is stored with it.
        report.setAnalysisDate(LocalDateTime.now());
        report.setTotalDependencies(licenses.size());

        // 1. Policy compliance analysis
        LicensePolicyEngine.LicenseAnalysisResult policyResult = policyEngine.analyzeLicenses(licenses);
        // The report holds the engine's own violation list, not a copy.
        report.setPolicyViolations(policyResult.getViolations());
        report.setCompliancePercentage(policyResult.getCompliancePercentage());

        // 2. Compatibility analysis
        LicenseCompatibilityMatrix.CompatibilityAnalysisResult compatibilityResult =
            compatibilityMatrix.analyzeProjectCompatibility(licenses);
        report.setCompatibilityIssues(compatibilityResult.getCompatibilityIssues());

        // 3. Calculate overall risk score
        int riskScore = calculateOverallRiskScore(licenses, policyResult, compatibilityResult);
        report.setOverallRiskScore(riskScore);
        // The level is derived from the score alone, so it inherits every cap applied to the
        // score.
        report.setRiskLevel(determineRiskLevel(riskScore));

        // 4. Identify high-risk dependencies
        List<LicenseRiskItem> highRiskItems = identifyHighRiskDependencies(licenses, policyResult);
        report.setHighRiskDependencies(highRiskItems);

        // 5. Calculate license statistics
        LicenseDetectionService.LicenseStatistics stats = detectionService.getStatistics(licenses);
        report.setLicenseStatistics(stats);

        // 6. Generate recommendations
        List<String> recommendations = generateRecommendations(policyResult, compatibilityResult, stats);
        // Recommendations come from the policy, compatibility and statistics results, not from the
        // score or level.
        report.setRecommendations(recommendations);

        logger.info("License risk analysis complete: Risk Score = {}, Level = {}",
            riskScore, report.getRiskLevel());

        return report;
    }

    /**
     * Calculate overall risk score (0-100, higher is riskier).
     */
    private int calculateOverallRiskScore(List<LicenseInfo> licenses,
            LicensePolicyEngine.LicenseAnalysisResult policyResult,
            LicenseCompatibilityMatrix.CompatibilityAnalysisResult compatibilityResult) {

        // Sums capped terms: critical violations 20 each up to 50, high 5 each up to 20, medium 2
        // each up to 10, incompatible 10 each up to 20, review 2 each up to 10, copyleft 5 each up
        // to 15, unknown category 2 each up to 5. The caps add up to 130, so the final clamp to
        // 100 can take effect. Example: 2 critical and 5 high give min(50, 40) + min(20, 25) = 60.
        // Low violations add nothing.
        int score = 0;

        // Policy violations contribute heavily
        score += Math.min(50, policyResult.getCriticalViolations() * 20);
        score += Math.min(20, policyResult.getHighViolations() * 5);
        score += Math.min(10, policyResult.getMediumViolations() * 2);

        // Compatibility issues (0-30)
        score += Math.min(20, compatibilityResult.getIncompatibleCount() * 10);
        score += Math.min(10, compatibilityResult.getReviewRequiredCount() * 2);

        // Strong copyleft presence (0-15)
        long strongCopyleft = licenses.stream()
            .filter(l -> l.getCategory() == LicenseCategory.STRONG_COPYLEFT ||
                        l.getCategory() == LicenseCategory.NETWORK_COPYLEFT)
            .count();
        // Counted from the category itself, independent of the policy, so a copyleft dependency
        // that is also a critical violation adds both 20 and 5.
        score += Math.min(15, (int) strongCopyleft * 5);

        // Unknown licenses (0-5)
        long unknown = licenses.stream()
            .filter(l -> l.getCategory() == LicenseCategory.UNKNOWN)
            .count();
        // Uses the UNKNOWN category, not the UNKNOWN or ERROR id that the policy engine checks.
        // Three such licenses give min(5, 6) = 5.
        score += Math.min(5, (int) unknown * 2);

        return Math.min(100, score);
    }

    /**
     * Determine risk level from score.
     */
    private RiskLevel determineRiskLevel(int score) {
        // Thresholds are tested from the top down, so each score maps to one level: 75-100
        // CRITICAL, 50-74 HIGH, 25-49 MEDIUM, 1-24 LOW, 0 NONE.
        if (score >= 75) return RiskLevel.CRITICAL;
        if (score >= 50) return RiskLevel.HIGH;
        if (score >= 25) return RiskLevel.MEDIUM;
        if (score > 0) return RiskLevel.LOW;
        return RiskLevel.NONE;
    }

    /**
     * Identify high-risk dependencies requiring immediate attention.
     */
    private List<LicenseRiskItem> identifyHighRiskDependencies(List<LicenseInfo> licenses,
            LicensePolicyEngine.LicenseAnalysisResult policyResult) {

        // Critical violations come first, in violation order, followed by copyleft dependencies
        // that are not yet listed.
        List<LicenseRiskItem> highRisk = new ArrayList<>();

        // Critical policy violations
        for (LicenseViolation violation : policyResult.getCriticalViolationList()) {
            LicenseRiskItem item = new LicenseRiskItem();
            item.setComponent(violation.getComponent());
            item.setLicense(violation.getLicense());
            // Always CRITICAL, whatever the violation type, because only critical-severity
            // violations reach this loop.
            item.setRiskLevel(RiskLevel.CRITICAL);
            item.setReason(violation.getReason());
            item.setRecommendation(violation.getRecommendation());
            highRisk.add(item);
        }

        // Strong or network copyleft not already reported
        for (LicenseInfo license : licenses) {
            if (license.getCategory() == LicenseCategory.STRONG_COPYLEFT ||
                license.getCategory() == LicenseCategory.NETWORK_COPYLEFT) {

                // Deduplicates by component name. A copyleft dependency already listed as critical
                // keeps its CRITICAL item, and two copyleft records with the same component
                // produce only one HIGH item.
                boolean alreadyAdded = highRisk.stream()
                    .anyMatch(r -> r.getComponent().equals(license.getComponent()));

                if (!alreadyAdded) {
                    LicenseRiskItem item = new LicenseRiskItem();
                    item.setComponent(license.getComponent());
                    item.setLicense(license);
                    item.setRiskLevel(RiskLevel.HIGH);
                    item.setReason("Strong copyleft license may require open-sourcing derivative works");
                    item.setRecommendation("Review license implications or find permissive alternative");
                    highRisk.add(item);
                }
            }
        }

        return highRisk;
    }

    /**
     * Generate actionable recommendations.
     */
    private List<String> generateRecommendations(LicensePolicyEngine.LicenseAnalysisResult policyResult,
            LicenseCompatibilityMatrix.CompatibilityAnalysisResult compatibilityResult,
            LicenseDetectionService.LicenseStatistics stats) {

        // Messages are added in a fixed order: critical violations, incompatibilities, unknown
        // licenses, then legal review.
        List<String> recommendations = new ArrayList<>();

        // Critical violations
        if (policyResult.getCriticalViolations() > 0) {
            // The count is of violations; it equals a count of dependencies because each license
            // yields at most one violation.
            recommendations.add(String.format(
                "URGENT: Remove or replace %d dependencies with critical license violations",
                policyResult.getCriticalViolations()));
        }

        // Incompatibilities
        if (compatibilityResult.getIncompatibleCount() > 0) {
            recommendations.add(String.format(
                "Resolve %d license incompatibility issues - these licenses cannot be combined",
                compatibilityResult.getIncompatibleCount()));
        }

        // Unknown licenses
        if (stats.getUnknownLicenseCount() > 0) {
            // Uses the detection statistics' count rather than the policy engine's unknown-license
            // violations, so this message can appear even when the policy does not block unknown
            // licenses.
            recommendations.add(String.format(
                "Identify licenses for %d dependencies with unknown/missing license information",
                stats.getUnknownLicenseCount()));
        }

        // Review required
        if (compatibilityResult.getReviewRequiredCount() > 0) {
            recommendations.add(String.format(
                "Legal review recommended for %d license combinations",
                compatibilityResult.getReviewRequiredCount()));
        }

        // No issues
        if (recommendations.isEmpty()) {
            // High, medium and low policy violations produce no message of their own, so a report
            // with only those still receives these two messages.
            recommendations.add("No critical issues found. Continue monitoring for license compliance");
            recommendations.add("Consider documenting approved dependencies for future reference");
        }

        return recommendations;
    }

    /**
     * Risk level enumeration.
     */
    public enum RiskLevel {
        /**
         * Declared from least to most severe, so ordinal order follows severity; the display name
         * and description are fixed text for reports.
         */
        NONE("No Risk", "All licenses compliant and compatible"),
        LOW("Low Risk", "Minor issues that should be addressed"),
        MEDIUM("Medium Risk", "Significant issues requiring attention"),
        HIGH("High Risk", "Serious compliance or compatibility issues"),
        CRITICAL("Critical Risk", "Immediate action required");

        private final String displayName;
        private final String description;

        RiskLevel(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }

    /**
     * High-risk dependency item.
     */
    public static class LicenseRiskItem {
        /**
         * Reason and recommendation are either copied from a critical violation or set to fixed
         * copyleft text.
         */
        private String component;
        private LicenseInfo license;
        private RiskLevel riskLevel;
        private String reason;
        private String recommendation;

        public String getComponent() { return component; }
        public void setComponent(String component) { this.component = component; }

        public LicenseInfo getLicense() { return license; }
        public void setLicense(LicenseInfo license) { this.license = license; }

        public RiskLevel getRiskLevel() { return riskLevel; }
        public void setRiskLevel(RiskLevel riskLevel) { this.riskLevel = riskLevel; }

        public String getReason() { return reason; }
        public void setReason(String reason) { this.reason = reason; }

        public String getRecommendation() { return recommendation; }
        public void setRecommendation(String recommendation) { this.recommendation = recommendation; }
    }

    /**
     * Comprehensive license risk report.
     */
    public static class LicenseRiskReport {
        /**
         * Filled in full by analyzeRisks; until their setters run, licenseStatistics stays null
         * and the lists stay empty.
         */
        private LocalDateTime analysisDate;
        private int totalDependencies;
        private int overallRiskScore;
        private RiskLevel riskLevel;
        private double compliancePercentage;
        private List<LicenseViolation> policyViolations = new ArrayList<>();
        private List<LicenseCompatibilityMatrix.CompatibilityIssue> compatibilityIssues = new ArrayList<>();
        private List<LicenseRiskItem> highRiskDependencies = new ArrayList<>();
        private LicenseDetectionService.LicenseStatistics licenseStatistics;
        private List<String> recommendations = new ArrayList<>();

        // Getters and Setters
        public LocalDateTime getAnalysisDate() { return analysisDate; }
        public void setAnalysisDate(LocalDateTime analysisDate) { this.analysisDate = analysisDate; }

        public int getTotalDependencies() { return totalDependencies; }
        public void setTotalDependencies(int totalDependencies) { this.totalDependencies = totalDependencies; }

        public int getOverallRiskScore() { return overallRiskScore; }
        public void setOverallRiskScore(int overallRiskScore) { this.overallRiskScore = overallRiskScore; }

        public RiskLevel getRiskLevel() { return riskLevel; }
        public void setRiskLevel(RiskLevel riskLevel) { this.riskLevel = riskLevel; }

        public double getCompliancePercentage() { return compliancePercentage; }
        public void setCompliancePercentage(double compliancePercentage) { this.compliancePercentage = compliancePercentage; }

        public List<LicenseViolation> getPolicyViolations() { return policyViolations; }
        public void setPolicyViolations(List<LicenseViolation> policyViolations) { this.policyViolations = policyViolations; }

        public List<LicenseCompatibilityMatrix.CompatibilityIssue> getCompatibilityIssues() { return compatibilityIssues; }
        public void setCompatibilityIssues(List<LicenseCompatibilityMatrix.CompatibilityIssue> compatibilityIssues) {
            this.compatibilityIssues = compatibilityIssues;
        }

        public List<LicenseRiskItem> getHighRiskDependencies() { return highRiskDependencies; }
        public void setHighRiskDependencies(List<LicenseRiskItem> highRiskDependencies) {
            this.highRiskDependencies = highRiskDependencies;
        }

        public LicenseDetectionService.LicenseStatistics getLicenseStatistics() { return licenseStatistics; }
        public void setLicenseStatistics(LicenseDetectionService.LicenseStatistics licenseStatistics) {
            this.licenseStatistics = licenseStatistics;
        }

        public List<String> getRecommendations() { return recommendations; }
        public void setRecommendations(List<String> recommendations) { this.recommendations = recommendations; }
    }
}
