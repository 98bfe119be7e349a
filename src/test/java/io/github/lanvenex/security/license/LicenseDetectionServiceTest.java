/*
 * Fixes the order in which LicenseDetectionService tries licence sources for each artifact: a POM
 * beside the file, then licence entries inside a .jar, then the group id, and UNKNOWN last. It
 * reuses LicenseComplianceTest's helpers and checks the statistics derived from the detected list.
 * It also shows that results are cached for the life of one service.
 */
package io.github.lanvenex.security.license;

import static io.github.lanvenex.security.license.LicenseComplianceTest.artifact;
import static io.github.lanvenex.security.license.LicenseComplianceTest.jar;
import static io.github.lanvenex.security.license.LicenseComplianceTest.pom;
import static io.github.lanvenex.security.license.LicenseComplianceTest.project;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseDetectionServiceTest {

    @TempDir
    Path dir;

    @Test
    void pomThenJarThenGroupIdThenUnknown() throws Exception {
        String mit = "Permission is hereby granted, free of charge, under the MIT terms";
        // This jar has MIT text inside and an Apache POM beside it; the POM wins, and its wording
        // becomes the licence name.
        File both = jar(dir, "both-1.0.jar", "META-INF/LICENSE", mit);
        Files.writeString(dir.resolve("both-1.0.pom"), pom("Apache License, Version 2.0"));
        // unparseable POM falls through; an unmatched licence entry is skipped for a later one
        File badPom = jar(dir, "badpom-1.0.jar", "META-INF/license.md", "All rights reserved",
            "LICENSE", "GNU GENERAL PUBLIC LICENSE\nVersion 2, June 1991");
        Files.writeString(dir.resolve("badpom-1.0.pom"), "not xml");
        // only .jar files are opened, so the licence inside this zip is not read
        File zip = jar(dir, "spring-x-1.0.zip", "LICENSE", mit);
        // A .jar that is not a valid zip does not raise an exception out of detection. It ends as
        // UNKNOWN because com.acme has no group mapping.
        File corrupt = dir.resolve("corrupt-1.0.jar").toFile();
        Files.writeString(corrupt.toPath(), "not a zip");
        // A jar with no licence entry and a POM with no licences block both yield nothing, so this
        // artifact also falls through to UNKNOWN.
        File noLicenses = jar(dir, "nolic-1.0.jar", "a", "b");
        Files.writeString(dir.resolve("nolic-1.0.pom"), "<project><modelVersion>4.0.0</modelVersion></project>");

        LicenseDetectionService service = new LicenseDetectionService();
        List<LicenseInfo> found = service.detectLicenses(project(
            artifact("com.acme", "both", both),
            artifact("com.acme", "badpom", badPom),
            artifact("org.springframework.x", "spring-x", zip),
            artifact("com.acme", "corrupt", corrupt),
            artifact("com.acme", "nolic", noLicenses)));

        assertEquals("Apache-2.0", found.get(0).getLicenseId());
        assertEquals("Apache License, Version 2.0", found.get(0).getLicenseName());
        // The jar's GPL text maps to GPL-2.0, and the name comes from the database rather than
        // from the file.
        assertEquals("GPL-2.0", found.get(1).getLicenseId());
        assertEquals("GNU General Public License v2.0", found.get(1).getLicenseName());
        assertEquals(LicenseCategory.STRONG_COPYLEFT, found.get(1).getCategory());
        // Group-id detection supplies the licence URL as well as the id.
        assertEquals("Apache-2.0", found.get(2).getLicenseId());
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", found.get(2).getLicenseUrl());
        assertEquals("UNKNOWN", found.get(3).getLicenseId());
        assertEquals("UNKNOWN", found.get(4).getLicenseId());
        assertEquals("com.acme:nolic:1.0", found.get(4).getComponent());

        LicenseDetectionService.LicenseStatistics stats = service.getStatistics(found);
        assertEquals(5, stats.getTotalDependencies());
        // Three of five are OSI approved: both Apache-2.0 results and GPL-2.0.
        assertEquals(3, stats.getOsiApprovedCount());
        assertEquals(2, stats.getUnknownLicenseCount());
        // Licences are grouped by id and categories by category, with Long counts; the two UNKNOWN
        // results fall into one bucket.
        assertEquals(Map.of("Apache-2.0", 2L, "GPL-2.0", 1L, "UNKNOWN", 2L), stats.getLicenseDistribution());
        assertEquals(Map.of(LicenseCategory.PERMISSIVE, 2L, LicenseCategory.STRONG_COPYLEFT, 1L,
            LicenseCategory.UNKNOWN, 2L), stats.getCategoryDistribution());

        // results are cached by group:artifact:version for the life of the service
        Files.delete(dir.resolve("both-1.0.pom"));
        // The artifact now has no file and the POM is gone, yet the same object comes back,
        // because the cache key ignores the file.
        List<LicenseInfo> again = service.detectLicenses(project(artifact("com.acme", "both", null)));
        assertSame(found.get(0), again.get(0));
        // A new service starts with an empty cache and reads the jar again. With the POM deleted,
        // the MIT text inside now decides.
        assertEquals("MIT", new LicenseDetectionService()
            .detectLicenses(project(artifact("com.acme", "both", both))).get(0).getLicenseId());
    }
}
