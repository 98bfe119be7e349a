/*
 * Tests LicensePolicyEngine's per-licence checks and the totals it derives. Each licence goes
 * through the checks in a fixed order: unknown id, restrictions, blocked category, approved list,
 * then OSI approval. The first check that fails alone sets the violation's type, severity, reason
 * and recommendation. Helpers build licences with a chosen category and OSI flag and run one
 * licence through a policy. The built-in default, strict and empty policies supply the rules, and
 * the strict one is changed inside individual tests.
 */
package io.github.lanvenex.security.license;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanvenex.security.license.LicenseViolation.ViolationSeverity;
import io.github.lanvenex.security.license.LicenseViolation.ViolationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicensePolicyEngineTest {

    /**
     * The component is built from the id as g:id:1, and that is what violations report back.
     */
    static LicenseInfo lic(String id, LicenseCategory category, boolean osi) {
        LicenseInfo l = new LicenseInfo(id, id + " name");
        l.setComponent("g:" + id + ":1");
        l.setCategory(category);
        l.setOsiApproved(osi);
        return l;
    }

    /**
     * Runs a single licence and returns its first violation, or null when it passes.
     */
    static LicenseViolation check(LicensePolicy policy, LicenseInfo license) {
        List<LicenseViolation> v = new LicensePolicyEngine(policy).analyzeLicenses(List.of(license)).getViolations();
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * Approvers go into the restriction's own list, which the engine joins into the approval
     * recommendation.
     */
    static LicensePolicy.LicenseRestriction restriction(String id, LicensePolicy.RestrictionAction action, String... approvers) {
        LicensePolicy.LicenseRestriction r = new LicensePolicy.LicenseRestriction();
        r.setLicenseId(id);
        r.setAction(action);
        r.setReason(id + " restricted");
        r.getApprovers().addAll(List.of(approvers));
        return r;
    }

    @Test
    void checksRunInOrderAndTheFirstMatchSetsTypeAndSeverity() {
        LicenseInfo gpl3 = lic("GPL-3.0", LicenseCategory.STRONG_COPYLEFT, true);

        // restriction wins over blocked category and approved list
        LicensePolicy policy = LicensePolicyEngine.getStrictPolicy();
        // Only the first matching restriction counts. The REQUIRE_APPROVAL entry yields
        // BLOCKED_LICENSE at HIGH with its approvers as advice, and the later BLOCK entry for the
        // same id is never reached.
        policy.getRestrictedLicenses().add(restriction("GPL-3.0", LicensePolicy.RestrictionAction.REQUIRE_APPROVAL, "legal", "cto"));
        policy.getRestrictedLicenses().add(restriction("GPL-3.0", LicensePolicy.RestrictionAction.BLOCK));
        LicenseViolation v = check(policy, gpl3);
        assertEquals(ViolationType.BLOCKED_LICENSE, v.getViolationType());
        assertEquals(ViolationSeverity.HIGH, v.getSeverity());
        assertEquals("Obtain approval from: legal, cto", v.getRecommendation());
        assertEquals("GPL-3.0 restricted", v.getReason());
        assertEquals("g:GPL-3.0:1", v.getComponent());
        // The violation holds the same LicenseInfo object that was passed in.
        assertSame(gpl3, v.getLicense());

        // WARN is MEDIUM and leaves the result compliant
        LicenseInfo lgpl3 = lic("LGPL-3.0", LicenseCategory.WEAK_COPYLEFT, true);
        LicensePolicyEngine.LicenseAnalysisResult warned =
            new LicensePolicyEngine(LicensePolicyEngine.getDefaultPolicy()).analyzeLicenses(List.of(lgpl3));
        assertEquals(ViolationSeverity.MEDIUM, warned.getViolations().get(0).getSeverity());
        assertEquals("Review and document usage", warned.getViolations().get(0).getRecommendation());
        assertEquals(1, warned.getMediumViolations());
        // A MEDIUM violation on its own still leaves isCompliant true.
        assertTrue(warned.isCompliant());

        // blocked category comes before the approved list
        v = check(LicensePolicyEngine.getStrictPolicy(), lgpl3);
        assertEquals(ViolationType.BLOCKED_CATEGORY, v.getViolationType());
        assertEquals(ViolationSeverity.CRITICAL, v.getSeverity());
        // The reason quotes the category's display name, not its enum name.
        assertEquals("License category 'Weak Copyleft' is blocked by policy", v.getReason());

        // approved list comes before the OSI check
        v = check(LicensePolicyEngine.getStrictPolicy(), lic("BSD-3-Clause", LicenseCategory.PERMISSIVE, false));
        assertEquals(ViolationType.UNAPPROVED_LICENSE, v.getViolationType());
        assertEquals(ViolationSeverity.HIGH, v.getSeverity());
        assertEquals("License 'BSD-3-Clause' is not in the approved license list", v.getReason());
        // The recommendation lists the strict policy's approved ids, Apache-2.0 then MIT.
        assertEquals("Use dependency with approved license: Apache-2.0, MIT", v.getRecommendation());

        v = check(LicensePolicyEngine.getStrictPolicy(), lic("MIT", LicenseCategory.PERMISSIVE, false));
        assertEquals(ViolationType.OSI_NOT_APPROVED, v.getViolationType());
        assertEquals(ViolationSeverity.MEDIUM, v.getSeverity());
        // With OSI approval, MIT passes every strict check and the helper returns null.
        assertNull(check(LicensePolicyEngine.getStrictPolicy(), lic("MIT", LicenseCategory.PERMISSIVE, true)));
    }

    @Test
    void unknownAndErrorIdsStopAtTheFirstCheck() {
        // ERROR is treated like UNKNOWN, so the first check flags it at HIGH.
        LicenseInfo error = lic("ERROR", LicenseCategory.UNKNOWN, false);
        LicenseViolation v = check(LicensePolicyEngine.getDefaultPolicy(), error);
        assertEquals(ViolationType.UNKNOWN_LICENSE, v.getViolationType());
        assertEquals(ViolationSeverity.HIGH, v.getSeverity());
        assertEquals("License could not be identified", v.getReason());

        // not blocked: compliant even with an approved list, a blocked category and OSI required
        LicensePolicy policy = LicensePolicyEngine.getStrictPolicy();
        policy.setBlockUnknownLicenses(false);
        policy.getBlockedCategories().add(LicenseCategory.UNKNOWN);
        // With blocking turned off, UNKNOWN skips every later check, including the blocked UNKNOWN
        // category added just above.
        assertNull(check(policy, lic("UNKNOWN", LicenseCategory.UNKNOWN, false)));
        // any other unrecognised id goes on to the later checks
        assertEquals(ViolationType.BLOCKED_CATEGORY, check(policy, lic("Custom-1", LicenseCategory.UNKNOWN, false)).getViolationType());
        // an empty policy passes everything
        assertNull(check(new LicensePolicy(), lic("AGPL-3.0", LicenseCategory.NETWORK_COPYLEFT, false)));
    }

    @Test
    void compliancePercentageAndSeverityCounts() {
        LicensePolicyEngine engine = new LicensePolicyEngine(LicensePolicyEngine.getDefaultPolicy());
        LicensePolicyEngine.LicenseAnalysisResult empty = engine.analyzeLicenses(Collections.emptyList());
        // With no licences, the percentage is 100.0, so an empty list never divides by zero.
        assertEquals(100.0, empty.getCompliancePercentage());
        assertTrue(empty.isCompliant());
        assertEquals("Default Enterprise Policy", empty.getPolicyName());
        assertEquals("1.0", empty.getPolicyVersion());

        List<LicenseInfo> licenses = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            licenses.add(lic("MIT", LicenseCategory.PERMISSIVE, true));
        }
        licenses.add(lic("GPL-2.0", LicenseCategory.STRONG_COPYLEFT, true));
        licenses.add(lic("LGPL-3.0", LicenseCategory.WEAK_COPYLEFT, true));
        LicensePolicyEngine.LicenseAnalysisResult r = engine.analyzeLicenses(licenses);
        assertEquals(8, r.getTotalLicenses());
        assertEquals(2, r.getViolationCount());
        // Compliance counts licences with no violation: 6 of 8 pass, which gives 75.0.
        assertEquals(75.0, r.getCompliancePercentage());
        assertEquals(1, r.getCriticalViolations());
        assertEquals(0, r.getHighViolations());
        assertEquals(1, r.getMediumViolations());
        // One CRITICAL violation makes the result non-compliant, even at 75%.
        assertFalse(r.isCompliant());
        // The critical list holds only the GPL-2.0 violation, not the MEDIUM LGPL one.
        assertEquals(List.of("g:GPL-2.0:1"), r.getCriticalViolationList().stream().map(LicenseViolation::getComponent).toList());

        // 1 of 3 compliant
        r = engine.analyzeLicenses(List.of(lic("MIT", LicenseCategory.PERMISSIVE, true),
            lic("UNKNOWN", LicenseCategory.UNKNOWN, false), lic("MPL-2.0", LicenseCategory.WEAK_COPYLEFT, true)));
        // UNKNOWN and MPL-2.0 each give a HIGH violation, so only MIT passes. A third is not exact
        // in floating point, hence the tolerance.
        assertEquals(100.0 / 3, r.getCompliancePercentage(), 1e-9);
        assertEquals(2, r.getHighViolations());
    }
}
