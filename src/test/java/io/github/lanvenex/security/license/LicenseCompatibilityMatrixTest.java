/*
 * Checks LicenseCompatibilityMatrix in three ways: single pair lookups, the labelled grid built
 * for display, and whole-project analysis over LicenseInfo lists. All tests share one matrix
 * instance and build their inputs with lic, so each result depends only on the matrix's built-in
 * table. The assertions fix three rules: lookups are symmetric, ids missing from the table fall
 * back to REVIEW_REQUIRED, and project analysis reports only some pairs.
 */
package io.github.lanvenex.security.license;

import static io.github.lanvenex.security.license.LicenseCompatibilityMatrix.CompatibilityLevel.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseCompatibilityMatrixTest {

    private final LicenseCompatibilityMatrix matrix = new LicenseCompatibilityMatrix();

    /**
     * The id serves as both licence id and name, because the matrix keys only on the id. The
     * component label is what the analysis echoes back in its issue lists.
     */
    static LicenseInfo lic(String component, String id) {
        LicenseInfo l = new LicenseInfo(id, id);
        l.setComponent(component);
        return l;
    }

    @Test
    void lookupsAreSymmetricAndFallBackToReview() {
        // The same pair gives the same level in either order, so the table needs each pair only
        // once.
        assertEquals(INCOMPATIBLE, matrix.checkCompatibility("GPL-2.0", "Apache-2.0"));
        assertEquals(INCOMPATIBLE, matrix.checkCompatibility("Apache-2.0", "GPL-2.0"));
        assertEquals(COMPATIBLE_WITH_CONDITIONS, matrix.checkCompatibility("GPL-3.0", "MIT"));
        assertEquals(COMPATIBLE, matrix.checkCompatibility("MPL-2.0", "LGPL-3.0"));
        assertEquals(REVIEW_REQUIRED, matrix.checkCompatibility("EPL-2.0", "Apache-2.0"));
        // A null id on either side gives INCOMPATIBLE instead of the review fallback.
        assertEquals(INCOMPATIBLE, matrix.checkCompatibility(null, "MIT"));
        assertEquals(INCOMPATIBLE, matrix.checkCompatibility("MIT", null));
        assertEquals(REVIEW_REQUIRED, matrix.checkCompatibility("Custom", "MIT"));
        assertEquals(REVIEW_REQUIRED, matrix.checkCompatibility("MIT", "Custom"));
        // Matching is case-sensitive, so "mit" is not found and falls back like any unknown id.
        assertEquals(REVIEW_REQUIRED, matrix.checkCompatibility("mit", "MIT"));
        // A repeated id is not assumed compatible with itself; ISC has no self entry, so it also
        // gets REVIEW_REQUIRED.
        assertEquals(REVIEW_REQUIRED, matrix.checkCompatibility("ISC", "ISC"));

        // The grid has one extra row and column for headers. Row 0 and column 0 hold the ids in
        // input order with an empty corner, so three ids give a 4 by 4 array.
        String[][] display = matrix.generateMatrixDisplay(List.of("MIT", "GPL-2.0", "Apache-2.0"));
        assertEquals(4, display.length);
        assertEquals("", display[0][0]);
        assertEquals("GPL-2.0", display[0][2]);
        assertEquals("Apache-2.0", display[3][0]);
        // Cell [i][j] shows the symbol for id i-1 looked up against id j-1. For example, [1][1] is
        // MIT with itself, [1][2] is MIT with GPL-2.0, and [2][3] and [3][2] are the same
        // GPL-2.0/Apache-2.0 pair seen from both sides.
        assertEquals("\u2713", display[1][1]);
        assertEquals("\u26a0\ufe0f", display[1][2]);
        assertEquals("\u274c", display[2][3]);
        assertEquals("\u274c", display[3][2]);
    }

    @Test
    void componentWithoutLicenseIdIsIncompatibleWithTheRest() {
        // A null licence id still forms its own group and is paired against MIT; the null lookup
        // makes that pair INCOMPATIBLE.
        LicenseCompatibilityMatrix.CompatibilityAnalysisResult r = matrix.analyzeProjectCompatibility(List.of(
            lic("a", null), lic("b", "MIT")));
        assertEquals(1, r.getIncompatibleCount());
        LicenseCompatibilityMatrix.CompatibilityIssue issue = r.getCompatibilityIssues().get(0);
        // An issue does not fix which licence comes first, so the expected lists are chosen by
        // which side holds the null id.
        assertEquals(List.of("a"), issue.getLicense1() == null ? issue.getComponentsWithLicense1() : issue.getComponentsWithLicense2());
        assertEquals(List.of("b"), issue.getLicense1() == null ? issue.getComponentsWithLicense2() : issue.getComponentsWithLicense1());
    }

    @Test
    void projectAnalysisPairsUniqueIdsAndReportsOnlyIncompatibleOrReview() {
        // Components a and b share Apache-2.0, so only three unique ids are paired. Of the three
        // pairs only Apache-2.0/GPL-2.0 is reported; the pairs with MIT are at neither reported
        // level.
        LicenseCompatibilityMatrix.CompatibilityAnalysisResult r = matrix.analyzeProjectCompatibility(List.of(
            lic("a", "Apache-2.0"), lic("b", "Apache-2.0"), lic("c", "GPL-2.0"), lic("d", "MIT")));
        assertEquals(3, r.getTotalUniqueLicenses());
        assertEquals(1, r.getCompatibilityIssues().size());
        LicenseCompatibilityMatrix.CompatibilityIssue issue = r.getCompatibilityIssues().get(0);
        assertEquals(INCOMPATIBLE, issue.getCompatibilityLevel());
        // Each side's id is keyed to its components, so the check holds whichever order the issue
        // uses.
        Map<String, List<String>> components = Map.of(
            issue.getLicense1(), issue.getComponentsWithLicense1(), issue.getLicense2(), issue.getComponentsWithLicense2());
        assertEquals(Map.of("Apache-2.0", List.of("a", "b"), "GPL-2.0", List.of("c")), components);
        assertTrue(r.isHasIncompatibilities());
        assertEquals(1, r.getIncompatibleCount());
        assertEquals(0, r.getReviewRequiredCount());

        r = matrix.analyzeProjectCompatibility(List.of(lic("a", "Apache-2.0"), lic("b", "LGPL-2.1")));
        // A REVIEW_REQUIRED pair on its own sets the incompatibilities flag, but it raises the
        // review count, not the incompatible count.
        assertTrue(r.isHasIncompatibilities());
        assertEquals(0, r.getIncompatibleCount());
        assertEquals(1, r.getReviewRequiredCount());

        // a single id, even one with no self entry, is never paired with itself
        r = matrix.analyzeProjectCompatibility(List.of(lic("a", "ISC"), lic("b", "ISC")));
        assertFalse(r.isHasIncompatibilities());
        assertTrue(r.getCompatibilityIssues().isEmpty());
    }
}
