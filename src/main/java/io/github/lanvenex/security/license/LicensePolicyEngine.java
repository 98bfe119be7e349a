/*
 * Checks license records against a LicensePolicy and summarizes the outcome. analyzeLicenses
 * passes every input license to checkLicenseAgainstPolicy, which runs up to five checks in a fixed
 * order and returns at most one violation per license. From those violations it derives a
 * compliance percentage and per-severity counts, all stored in a LicenseAnalysisResult. Three
 * static factory methods build ready-made policies that differ in which checks they enable.
 * analyzeLicenses writes no fields of the engine, so one instance can analyze several lists in
 * turn.
 */
package io.github.lanvenex.security.license;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine for enforcing license policies and detecting violations.
 */
public class LicensePolicyEngine {

    private static final Logger logger = LoggerFactory.getLogger(LicensePolicyEngine.class);

    /**
     * Read on every check and stored as given rather than copied, so later changes made through
     * other references to the same policy affect later analyses.
     */
    private final LicensePolicy policy;
    private final LicenseDatabase licenseDatabase;

    public LicensePolicyEngine(LicensePolicy policy) {
        this.policy = policy;
        this.licenseDatabase = new LicenseDatabase();
    }

    /**
     * Analyze licenses against policy and return results.
     */
    public LicenseAnalysisResult analyzeLicenses(List<LicenseInfo> licenses) {
        // Each license yields at most one violation, so violationCount cannot exceed totalLicenses
        // and the percentage stays between 0 and 100. A null list fails at the size call here.
        logger.info("Analyzing {} licenses against policy: {}", licenses.size(), policy.getPolicyName());

        LicenseAnalysisResult result = new LicenseAnalysisResult();
        result.setTotalLicenses(licenses.size());
        result.setPolicyName(policy.getPolicyName());
        result.setPolicyVersion(policy.getVersion());

        // Filled in input order, since checks run license by license; this same list object
        // becomes the result's violations.
        List<LicenseViolation> violations = new ArrayList<>();

        for (LicenseInfo license : licenses) {
            // A null return means the license passed every check the policy enables.
            LicenseViolation violation = checkLicenseAgainstPolicy(license);
            if (violation != null) {
                violations.add(violation);
            }
        }

        result.setViolations(violations);
        result.setViolationCount(violations.size());

        // Calculate compliance score
        double compliance = licenses.isEmpty() ? 100 :
            ((licenses.size() - violations.size()) * 100.0 / licenses.size());
        // Share of licenses with no violation, e.g. 10 licenses with 3 violations give (10 - 3) *
        // 100.0 / 10 = 70.0. An empty list counts as 100 instead of dividing by zero.
        result.setCompliancePercentage(compliance);

        // Count by severity
        result.setCriticalViolations((int) violations.stream()
            .filter(v -> v.getSeverity() == LicenseViolation.ViolationSeverity.CRITICAL).count());
        // Each count filters on one exact severity. A violation whose severity the switch below
        // leaves unset matches none of the four, so the counts can add up to less than
        // violationCount.
        result.setHighViolations((int) violations.stream()
            .filter(v -> v.getSeverity() == LicenseViolation.ViolationSeverity.HIGH).count());
        result.setMediumViolations((int) violations.stream()
            .filter(v -> v.getSeverity() == LicenseViolation.ViolationSeverity.MEDIUM).count());
        result.setLowViolations((int) violations.stream()
            .filter(v -> v.getSeverity() == LicenseViolation.ViolationSeverity.LOW).count());

        // Two-decimal formatting is applied only to the log text; the stored percentage keeps full
        // precision.
        logger.info("License analysis complete: {} violations found, {}% compliant",
            violations.size(), String.format("%.2f", compliance));

        return result;
    }

    /**
     * Check a single license against the policy.
     */
    private LicenseViolation checkLicenseAgainstPolicy(LicenseInfo license) {
        // The first check that matches returns, so the order decides type and severity. For
        // example, under the default policy GPL-3.0 hits its BLOCK restriction and is CRITICAL; it
        // does not reach the approved-list check, which would have made it HIGH.
        String licenseId = license.getLicenseId();

        // Check 1: Unknown license
        if ("UNKNOWN".equals(licenseId) || "ERROR".equals(licenseId)) {
            // UNKNOWN and ERROR ids stop here either way. With blocking off they return null and
            // skip the restriction, category, approved-list and OSI checks entirely.
            if (policy.isBlockUnknownLicenses()) {
                LicenseViolation violation = new LicenseViolation();
                violation.setComponent(license.getComponent());
                violation.setLicense(license);
                violation.setViolationType(LicenseViolation.ViolationType.UNKNOWN_LICENSE);
                violation.setSeverity(LicenseViolation.ViolationSeverity.HIGH);
                violation.setReason("License could not be identified");
                violation.setRecommendation("Review dependency documentation or consider removing");
                return violation;
            }
            return null;
        }

        // Check 2: Blocked license (explicit restriction)
        for (LicensePolicy.LicenseRestriction restriction : policy.getRestrictedLicenses()) {
            // Exact, case-sensitive match on the id; if an id is listed twice, the first matching
            // restriction wins.
            if (restriction.getLicenseId().equals(licenseId)) {
                LicenseViolation violation = new LicenseViolation();
                violation.setComponent(license.getComponent());
                violation.setLicense(license);
                violation.setViolationType(LicenseViolation.ViolationType.BLOCKED_LICENSE);
                // The reason is copied from the restriction, while severity and recommendation
                // depend on its action.
                violation.setReason(restriction.getReason());

                // Set severity based on action
                switch (restriction.getAction()) {
                    case BLOCK:
                        violation.setSeverity(LicenseViolation.ViolationSeverity.CRITICAL);
                        violation.setRecommendation("Remove this dependency immediately or find alternative");
                        break;
                    case REQUIRE_APPROVAL:
                        violation.setSeverity(LicenseViolation.ViolationSeverity.HIGH);
                        // Joins every approver with commas; an empty approver list leaves only the
                        // prefix.
                        violation.setRecommendation("Obtain approval from: " +
                            String.join(", ", restriction.getApprovers()));
                        break;
                    case WARN:
                        violation.setSeverity(LicenseViolation.ViolationSeverity.MEDIUM);
                        violation.setRecommendation("Review and document usage");
                        break;
                    // Any other action leaves severity and recommendation unset, but the violation
                    // is still returned and counted in violationCount.
                    default:
                        break;
                }
                return violation;
            }
        }

        // Check 3: Blocked category
        if (policy.getBlockedCategories().contains(license.getCategory())) {
            // Only licenses that matched no restriction reach this point, so a restricted id keeps
            // its restriction severity even when its category is also blocked.
            LicenseViolation violation = new LicenseViolation();
            violation.setComponent(license.getComponent());
            violation.setLicense(license);
            violation.setViolationType(LicenseViolation.ViolationType.BLOCKED_CATEGORY);
            violation.setSeverity(LicenseViolation.ViolationSeverity.CRITICAL);
            violation.setReason("License category '" + license.getCategory().getDisplayName() +
                "' is blocked by policy");
            violation.setRecommendation("Find alternative with approved license category");
            return violation;
        }

        // Check 4: Approved list (if defined, only allow listed licenses)
        if (!policy.getApprovedLicenses().isEmpty() &&
            !policy.getApprovedLicenses().contains(licenseId)) {
            // An empty approved list turns this check off. A non-empty one acts as an allow-list
            // and flags any remaining id not on it, such as any id outside the five entries of the
            // default policy.
            LicenseViolation violation = new LicenseViolation();
            violation.setComponent(license.getComponent());
            violation.setLicense(license);
            violation.setViolationType(LicenseViolation.ViolationType.UNAPPROVED_LICENSE);
            violation.setSeverity(LicenseViolation.ViolationSeverity.HIGH);
            violation.setReason("License '" + licenseId + "' is not in the approved license list");
            // The recommendation repeats the whole approved list in its iteration order.
            violation.setRecommendation("Use dependency with approved license: " +
                String.join(", ", policy.getApprovedLicenses()));
            return violation;
        }

        // Check 5: OSI approval requirement
        if (policy.isRequireOsiApproved() && !license.isOsiApproved()) {
            // Reached only by licenses that passed every earlier check. Under the strict policy,
            // that means only Apache-2.0 or MIT records whose OSI flag is false.
            LicenseViolation violation = new LicenseViolation();
            violation.setComponent(license.getComponent());
            violation.setLicense(license);
            violation.setViolationType(LicenseViolation.ViolationType.OSI_NOT_APPROVED);
            violation.setSeverity(LicenseViolation.ViolationSeverity.MEDIUM);
            violation.setReason("Policy requires OSI-approved licenses only");
            violation.setRecommendation("Find OSI-approved alternative");
            return violation;
        }

        return null;
    }

    /**
     * Get default policy.
     */
    public static LicensePolicy getDefaultPolicy() {
        // Restrictions run before the approved list. So the GPL and AGPL entries report CRITICAL,
        // LGPL-3.0 reports MEDIUM, and any other id outside the five approved ones reports HIGH as
        // unapproved.
        LicensePolicy policy = new LicensePolicy();
        policy.setPolicyName("Default Enterprise Policy");
        policy.setVersion("1.0");
        policy.setOwner("security-team@policy.example");

        // Approved licenses
        policy.getApprovedLicenses().add("Apache-2.0");
        policy.getApprovedLicenses().add("MIT");
        policy.getApprovedLicenses().add("BSD-3-Clause");
        policy.getApprovedLicenses().add("BSD-2-Clause");
        policy.getApprovedLicenses().add("ISC");

        // Restricted licenses
        LicensePolicy.LicenseRestriction gpl3 = new LicensePolicy.LicenseRestriction();
        gpl3.setLicenseId("GPL-3.0");
        gpl3.setAction(LicensePolicy.RestrictionAction.BLOCK);
        gpl3.setReason("GPL-3.0 copyleft license incompatible with proprietary software");
        policy.getRestrictedLicenses().add(gpl3);

        LicensePolicy.LicenseRestriction gpl2 = new LicensePolicy.LicenseRestriction();
        gpl2.setLicenseId("GPL-2.0");
        gpl2.setAction(LicensePolicy.RestrictionAction.BLOCK);
        gpl2.setReason("GPL-2.0 copyleft license incompatible with proprietary software");
        policy.getRestrictedLicenses().add(gpl2);

        LicensePolicy.LicenseRestriction agpl = new LicensePolicy.LicenseRestriction();
        agpl.setLicenseId("AGPL-3.0");
        agpl.setAction(LicensePolicy.RestrictionAction.BLOCK);
        agpl.setReason("AGPL-3.0 network copyleft incompatible with SaaS deployment");
        policy.getRestrictedLicenses().add(agpl);

        LicensePolicy.LicenseRestriction lgpl = new LicensePolicy.LicenseRestriction();
        lgpl.setLicenseId("LGPL-3.0");
        lgpl.setAction(LicensePolicy.RestrictionAction.WARN);
        lgpl.setReason("LGPL requires careful review for compliance");
        policy.getRestrictedLicenses().add(lgpl);

        // Unidentified ids (UNKNOWN or ERROR) become HIGH violations under this policy.
        policy.setBlockUnknownLicenses(true);

        return policy;
    }

    /**
     * Get permissive policy.
     */
    public static LicensePolicy getPermissivePolicy() {
        // Adds no approved ids or restrictions and turns off the unknown and OSI checks, so the
        // only checks configured here are the two blocked categories.
        LicensePolicy policy = new LicensePolicy();
        policy.setPolicyName("Permissive Policy");
        policy.setVersion("1.0");

        policy.getBlockedCategories().add(LicenseCategory.STRONG_COPYLEFT);
        policy.getBlockedCategories().add(LicenseCategory.NETWORK_COPYLEFT);
        policy.setBlockUnknownLicenses(false);
        policy.setRequireOsiApproved(false);

        return policy;
    }

    /**
     * Get strict policy.
     */
    public static LicensePolicy getStrictPolicy() {
        // Enables every check. Copyleft categories are checked before the two-entry allow-list, so
        // a copyleft license reports CRITICAL as a blocked category rather than HIGH as
        // unapproved.
        LicensePolicy policy = new LicensePolicy();
        policy.setPolicyName("Strict Policy");
        policy.setVersion("1.0");

        policy.getApprovedLicenses().add("Apache-2.0");
        policy.getApprovedLicenses().add("MIT");

        policy.setBlockUnknownLicenses(true);
        policy.setRequireOsiApproved(true);

        policy.getBlockedCategories().add(LicenseCategory.WEAK_COPYLEFT);
        policy.getBlockedCategories().add(LicenseCategory.STRONG_COPYLEFT);
        policy.getBlockedCategories().add(LicenseCategory.NETWORK_COPYLEFT);

        return policy;
    }

    /**
     * License analysis result.
     */
    public static class LicenseAnalysisResult {
        /**
         * Filled through setters by analyzeLicenses. The counters are stored values, not computed
         * from violations, so calling setViolations alone leaves them unchanged.
         */
        private String policyName;
        private String policyVersion;
        private int totalLicenses;
        private int violationCount;
        private List<LicenseViolation> violations = new ArrayList<>();
        private double compliancePercentage;
        private int criticalViolations;
        private int highViolations;
        private int mediumViolations;
        private int lowViolations;

        /**
         * Medium and low violations do not affect this result; a single critical or high violation
         * is enough to make it false.
         */
        public boolean isCompliant() {
            return criticalViolations == 0 && highViolations == 0;
        }

        /**
         * Rebuilt from the violations list on every call, unlike the stored criticalViolations
         * count.
         */
        public List<LicenseViolation> getCriticalViolationList() {
            return violations.stream()
                .filter(v -> v.getSeverity() == LicenseViolation.ViolationSeverity.CRITICAL)
                .collect(Collectors.toList());
        }

        // Getters and Setters
        public String getPolicyName() { return policyName; }
        public void setPolicyName(String policyName) { this.policyName = policyName; }

        public String getPolicyVersion() { return policyVersion; }
        public void setPolicyVersion(String policyVersion) { this.policyVersion = policyVersion; }

        public int getTotalLicenses() { return totalLicenses; }
        public void setTotalLicenses(int totalLicenses) { this.totalLicenses = totalLicenses; }

        public int getViolationCount() { return violationCount; }
        public void setViolationCount(int violationCount) { this.violationCount = violationCount; }

        /**
         * Returns the held list itself, so callers that modify it change this result.
         */
        public List<LicenseViolation> getViolations() { return violations; }
        public void setViolations(List<LicenseViolation> violations) { this.violations = violations; }

        public double getCompliancePercentage() { return compliancePercentage; }
        public void setCompliancePercentage(double compliancePercentage) { this.compliancePercentage = compliancePercentage; }

        public int getCriticalViolations() { return criticalViolations; }
        public void setCriticalViolations(int criticalViolations) { this.criticalViolations = criticalViolations; }

        public int getHighViolations() { return highViolations; }
        public void setHighViolations(int highViolations) { this.highViolations = highViolations; }

        public int getMediumViolations() { return mediumViolations; }
        public void setMediumViolations(int mediumViolations) { this.mediumViolations = mediumViolations; }

        public int getLowViolations() { return lowViolations; }
        public void setLowViolations(int lowViolations) { this.lowViolations = lowViolations; }
    }
}
