/*
 * Checks the engine factory presets and its config builder by running each engine over the same
 * three licences: MIT, EPL-2.0 and an unknown one. Each run is reduced to a one-line string of
 * policy name, violation count and critical count, so presets can be compared directly.
 */
package io.github.lanvenex.security.patterns;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanvenex.security.license.LicenseCategory;
import io.github.lanvenex.security.license.LicenseInfo;
import io.github.lanvenex.security.license.LicensePolicy;
import io.github.lanvenex.security.license.LicensePolicyEngine;

import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseEngineFactoryTest {

    /** Policy name and violation count for MIT, EPL-2.0 and an unknown licence. */
    static String outcome(LicensePolicyEngine engine) {
        // Category and OSI flag are set explicitly, so the outcome depends only on each policy's
        // rules.
        LicenseInfo mit = new LicenseInfo("MIT", "MIT License");
        mit.setCategory(LicenseCategory.PERMISSIVE);
        mit.setOsiApproved(true);
        LicenseInfo epl = new LicenseInfo("EPL-2.0", "Eclipse Public License 2.0");
        epl.setCategory(LicenseCategory.WEAK_COPYLEFT);
        epl.setOsiApproved(true);
        LicenseInfo unknown = new LicenseInfo("UNKNOWN", "Unknown License");
        unknown.setCategory(LicenseCategory.UNKNOWN);
        for (LicenseInfo l : List.of(mit, epl, unknown)) {
            // Each licence gets a component coordinate such as g:MIT:1.
            l.setComponent("g:" + l.getLicenseId() + ":1");
        }
        LicensePolicyEngine.LicenseAnalysisResult r = engine.analyzeLicenses(List.of(mit, epl, unknown));
        return r.getPolicyName() + " " + r.getViolationCount() + " critical=" + r.getCriticalViolations();
    }

    @Test
    void presetsBuildEnginesWithTheirPolicies() {
        // The default policy flags 2 of the 3 licences, none of them critical. Strict also flags 2
        // but marks 1 as critical, and permissive flags none.
        assertEquals("Default Enterprise Policy 2 critical=0", outcome(LicenseEngineFactory.createDefault()));
        assertEquals("Permissive Policy 0 critical=0", outcome(LicenseEngineFactory.createPermissive()));
        assertEquals("Strict Policy 2 critical=1", outcome(LicenseEngineFactory.createStrict()));
        assertEquals("Strict Policy 2 critical=1", outcome(LicenseEngineFactory.createByType(LicenseEngineFactory.EngineType.STRICT)));
        assertEquals("Permissive Policy 0 critical=0", outcome(LicenseEngineFactory.createByType(LicenseEngineFactory.EngineType.PERMISSIVE)));
        // CUSTOM produces the same outcome as the default engine.
        assertEquals("Default Enterprise Policy 2 critical=0", outcome(LicenseEngineFactory.createByType(LicenseEngineFactory.EngineType.CUSTOM)));
        // A null type throws NullPointerException rather than falling back to a default.
        assertThrows(NullPointerException.class, () -> LicenseEngineFactory.createByType(null));

        LicenseEngineFactory.LicenseEngineConfig config = new LicenseEngineFactory.LicenseEngineConfig.Builder()
            .enableReporting(false).build();
        // A builder with no policy set uses the default enterprise policy and the output directory
        // target/license-reports.
        assertEquals("Default Enterprise Policy", config.getPolicy().getPolicyName());
        assertEquals("target/license-reports", config.getReportOutputDir());
        assertEquals("Default Enterprise Policy 2 critical=0", outcome(LicenseEngineFactory.create(config)));

        LicensePolicy custom = new LicensePolicy();
        custom.setPolicyName("Custom");
        custom.setBlockUnknownLicenses(true);
        // A fresh policy with only blockUnknownLicenses set flags just the unknown licence, and
        // not as critical.
        assertEquals("Custom 1 critical=0", outcome(LicenseEngineFactory.create(
            new LicenseEngineFactory.LicenseEngineConfig.Builder().policy(custom).build())));
    }
}
