/*
 * Holds a fixed table of pairwise license compatibility levels, keyed by license identifier
 * strings, and answers queries against it. The constructor fills the table once through
 * addCompatibility, which records every pair in both directions. checkCompatibility is the single
 * lookup that both analyzeProjectCompatibility and generateMatrixDisplay rely on.
 * analyzeProjectCompatibility reduces a component list to distinct license ids, checks every
 * unordered pair, and collects the incompatible or review-needing pairs, with the components
 * behind each, into result objects. generateMatrixDisplay instead renders every ordered pair of a
 * caller-given list as a symbol grid with a header row and column.
 */
package io.github.lanvenex.security.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * License Compatibility Matrix Generator
 * Provides visual matrix showing compatibility between different license combinations
 */
public class LicenseCompatibilityMatrix {

    /**
     * Outer key is one license id, and the inner map gives the level against each other id. Ids
     * match only as exact, case-sensitive strings. The map is filled only by the constructor, so
     * an id never named in the table has no inner map at all.
     */
    private final Map<String, Map<String, CompatibilityLevel>> compatibilityMap;

    public LicenseCompatibilityMatrix() {
        this.compatibilityMap = new HashMap<>();
        // Must run after the map is assigned, since every addCompatibility call writes into it.
        initializeCompatibilityMatrix();
    }

    /**
     * Ordered from least to most restrictive; analyzeProjectCompatibility reports only the last
     * two as issues.
     */
    public enum CompatibilityLevel {
        COMPATIBLE("Compatible", "Licenses can be combined freely"),
        COMPATIBLE_WITH_CONDITIONS("Compatible with Conditions", "Licenses can be combined with specific conditions"),
        REVIEW_REQUIRED("Review Required", "Legal review recommended before combining"),
        INCOMPATIBLE("Incompatible", "Licenses cannot be combined");

        private final String displayName;
        private final String description;

        CompatibilityLevel(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Each call stores the pair in both directions, so a pair listed twice (Apache-2.0/GPL-3.0 and
     * again GPL-3.0/Apache-2.0) keeps whichever level was written last. Pairs never listed, such
     * as ISC with GPL-3.0, fall to REVIEW_REQUIRED at lookup. So do self-pairs for ids like ISC or
     * BSD-2-Clause that appear only as the second argument.
     */
    private void initializeCompatibilityMatrix() {
        // Apache-2.0 compatibility
        addCompatibility("Apache-2.0", "Apache-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("Apache-2.0", "MIT", CompatibilityLevel.COMPATIBLE);
        addCompatibility("Apache-2.0", "BSD-3-Clause", CompatibilityLevel.COMPATIBLE);
        addCompatibility("Apache-2.0", "BSD-2-Clause", CompatibilityLevel.COMPATIBLE);
        addCompatibility("Apache-2.0", "ISC", CompatibilityLevel.COMPATIBLE);
        addCompatibility("Apache-2.0", "LGPL-2.1", CompatibilityLevel.REVIEW_REQUIRED);
        addCompatibility("Apache-2.0", "LGPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("Apache-2.0", "GPL-2.0", CompatibilityLevel.INCOMPATIBLE);
        addCompatibility("Apache-2.0", "GPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("Apache-2.0", "AGPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("Apache-2.0", "MPL-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("Apache-2.0", "EPL-1.0", CompatibilityLevel.REVIEW_REQUIRED);
        addCompatibility("Apache-2.0", "EPL-2.0", CompatibilityLevel.REVIEW_REQUIRED);

        // MIT compatibility
        addCompatibility("MIT", "MIT", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MIT", "Apache-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MIT", "BSD-3-Clause", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MIT", "BSD-2-Clause", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MIT", "ISC", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MIT", "LGPL-2.1", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MIT", "LGPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MIT", "GPL-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MIT", "GPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MIT", "AGPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MIT", "MPL-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MIT", "EPL-1.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MIT", "EPL-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);

        // BSD compatibility
        addCompatibility("BSD-3-Clause", "BSD-3-Clause", CompatibilityLevel.COMPATIBLE);
        addCompatibility("BSD-3-Clause", "MIT", CompatibilityLevel.COMPATIBLE);
        addCompatibility("BSD-3-Clause", "Apache-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("BSD-3-Clause", "GPL-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("BSD-3-Clause", "GPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("BSD-3-Clause", "LGPL-2.1", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("BSD-3-Clause", "LGPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);

        // GPL compatibility
        addCompatibility("GPL-3.0", "GPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("GPL-3.0", "GPL-2.0", CompatibilityLevel.INCOMPATIBLE);
        addCompatibility("GPL-3.0", "LGPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("GPL-3.0", "AGPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("GPL-3.0", "Apache-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("GPL-3.0", "MIT", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("GPL-3.0", "BSD-3-Clause", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("GPL-3.0", "MPL-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("GPL-3.0", "EPL-1.0", CompatibilityLevel.INCOMPATIBLE);

        addCompatibility("GPL-2.0", "GPL-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("GPL-2.0", "GPL-3.0", CompatibilityLevel.INCOMPATIBLE);
        addCompatibility("GPL-2.0", "LGPL-2.1", CompatibilityLevel.COMPATIBLE);
        addCompatibility("GPL-2.0", "Apache-2.0", CompatibilityLevel.INCOMPATIBLE);
        addCompatibility("GPL-2.0", "MIT", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("GPL-2.0", "BSD-3-Clause", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);

        // LGPL compatibility
        addCompatibility("LGPL-3.0", "LGPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("LGPL-3.0", "GPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("LGPL-3.0", "Apache-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("LGPL-3.0", "MIT", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);

        addCompatibility("LGPL-2.1", "LGPL-2.1", CompatibilityLevel.COMPATIBLE);
        addCompatibility("LGPL-2.1", "GPL-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("LGPL-2.1", "GPL-3.0", CompatibilityLevel.COMPATIBLE);

        // AGPL compatibility
        addCompatibility("AGPL-3.0", "AGPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("AGPL-3.0", "GPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("AGPL-3.0", "Apache-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);

        // MPL compatibility
        addCompatibility("MPL-2.0", "MPL-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MPL-2.0", "Apache-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MPL-2.0", "MIT", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MPL-2.0", "GPL-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MPL-2.0", "GPL-3.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("MPL-2.0", "LGPL-2.1", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("MPL-2.0", "LGPL-3.0", CompatibilityLevel.COMPATIBLE);

        // EPL compatibility
        addCompatibility("EPL-1.0", "EPL-1.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("EPL-1.0", "Apache-2.0", CompatibilityLevel.REVIEW_REQUIRED);
        addCompatibility("EPL-1.0", "GPL-2.0", CompatibilityLevel.INCOMPATIBLE);
        addCompatibility("EPL-1.0", "GPL-3.0", CompatibilityLevel.INCOMPATIBLE);

        addCompatibility("EPL-2.0", "EPL-2.0", CompatibilityLevel.COMPATIBLE);
        addCompatibility("EPL-2.0", "GPL-2.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
        addCompatibility("EPL-2.0", "GPL-3.0", CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS);
    }

    /**
     * Writing both directions keeps lookups symmetric for every listed pair, which lets
     * analyzeProjectCompatibility check each unordered pair only once. computeIfAbsent creates the
     * inner map the first time an id is seen on either side.
     */
    private void addCompatibility(String license1, String license2, CompatibilityLevel level) {
        compatibilityMap.computeIfAbsent(license1, k -> new HashMap<>()).put(license2, level);
        compatibilityMap.computeIfAbsent(license2, k -> new HashMap<>()).put(license1, level);
    }

    /**
     * Check compatibility between two licenses
     */
    public CompatibilityLevel checkCompatibility(String license1, String license2) {
        // A null id on either side is rated INCOMPATIBLE rather than unknown, so a component with
        // no license id is flagged against every other license in an analysis.
        if (license1 == null || license2 == null) {
            return CompatibilityLevel.INCOMPATIBLE;
        }

        // An id absent from the table and a known id with an unlisted partner both yield
        // REVIEW_REQUIRED. For example, GPL-2.0 has an inner map, but AGPL-3.0 is not in it, so
        // that pair returns REVIEW_REQUIRED.
        Map<String, CompatibilityLevel> license1Compat = compatibilityMap.get(license1);
        if (license1Compat == null) {
            return CompatibilityLevel.REVIEW_REQUIRED;
        }

        return license1Compat.getOrDefault(license2, CompatibilityLevel.REVIEW_REQUIRED);
    }

    /**
     * Generate compatibility analysis for project
     */
    public CompatibilityAnalysisResult analyzeProjectCompatibility(List<LicenseInfo> licenses) {
        CompatibilityAnalysisResult result = new CompatibilityAnalysisResult();
        // The set drops repeated ids so each license is compared once however many components
        // carry it; a null id is kept as a single entry.
        Set<String> uniqueLicenses = new HashSet<>();

        // A null list, or a null element in it, throws NullPointerException here.
        for (LicenseInfo license : licenses) {
            uniqueLicenses.add(license.getLicenseId());
        }

        result.setTotalUniqueLicenses(uniqueLicenses.size());

        // HashSet iteration order is unspecified, so which id lands in license1 versus license2,
        // and the order of issues, can vary. The level itself cannot, because lookups are
        // symmetric.
        List<String> licenseList = new ArrayList<>(uniqueLicenses);
        List<CompatibilityIssue> issues = new ArrayList<>();

        // Visits each unordered pair once, n(n-1)/2 checks, and never a license against itself.
        // Example: MIT, GPL-2.0 and Apache-2.0 give three pairs. MIT/GPL-2.0 is
        // COMPATIBLE_WITH_CONDITIONS and MIT/Apache-2.0 is COMPATIBLE, so only GPL-2.0/Apache-2.0,
        // INCOMPATIBLE, becomes an issue.
        for (int i = 0; i < licenseList.size(); i++) {
            for (int j = i + 1; j < licenseList.size(); j++) {
                String lic1 = licenseList.get(i);
                String lic2 = licenseList.get(j);

                CompatibilityLevel level = checkCompatibility(lic1, lic2);

                // COMPATIBLE_WITH_CONDITIONS pairs are not reported, so conditional combinations
                // never appear in the result.
                if (level == CompatibilityLevel.INCOMPATIBLE || level == CompatibilityLevel.REVIEW_REQUIRED) {
                    CompatibilityIssue issue = new CompatibilityIssue();
                    issue.setLicense1(lic1);
                    issue.setLicense2(lic2);
                    issue.setCompatibilityLevel(level);

                    // Find components using each license
                    List<String> componentsWithLic1 = findComponentsWithLicense(licenses, lic1);
                    // Each issue rescans the whole input list, so cost grows with issues times
                    // components. A component listed twice under the same id appears twice.
                    List<String> componentsWithLic2 = findComponentsWithLicense(licenses, lic2);

                    issue.setComponentsWithLicense1(componentsWithLic1);
                    issue.setComponentsWithLicense2(componentsWithLic2);

                    issues.add(issue);
                }
            }
        }

        result.setCompatibilityIssues(issues);
        // True when any issue exists, including pairs that only need review, not just incompatible
        // ones.
        result.setHasIncompatibilities(!issues.isEmpty());
        // The two counts split the same issue list by level, so they always sum to its size. In
        // the three-license example above, that gives incompatibleCount 1 and reviewRequiredCount
        // 0.
        result.setIncompatibleCount((int) issues.stream()
            .filter(i -> i.getCompatibilityLevel() == CompatibilityLevel.INCOMPATIBLE)
            .count());
        result.setReviewRequiredCount((int) issues.stream()
            .filter(i -> i.getCompatibilityLevel() == CompatibilityLevel.REVIEW_REQUIRED)
            .count());

        return result;
    }

    /**
     * Objects.equals lets a null licenseId match components whose id is null, so issues raised by
     * the null handling in checkCompatibility still list their components.
     */
    private List<String> findComponentsWithLicense(List<LicenseInfo> licenses, String licenseId) {
        List<String> components = new ArrayList<>();
        for (LicenseInfo license : licenses) {
            if (Objects.equals(license.getLicenseId(), licenseId)) {
                components.add(license.getComponent());
            }
        }
        return components;
    }

    /**
     * Generate visual matrix representation
     */
    public String[][] generateMatrixDisplay(List<String> licenses) {
        // The grid is (size+1) square: row 0 and column 0 carry the ids, and cell [i+1][j+1] rates
        // row id i against column id j. An empty list gives a 1x1 grid holding only the empty
        // corner.
        int size = licenses.size();
        String[][] matrix = new String[size + 1][size + 1];

        // Header row and column
        matrix[0][0] = "";
        for (int i = 0; i < size; i++) {
            matrix[0][i + 1] = licenses.get(i);
            matrix[i + 1][0] = licenses.get(i);
        }

        // Compatibility values
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                CompatibilityLevel level = checkCompatibility(licenses.get(i), licenses.get(j));
                matrix[i + 1][j + 1] = getSymbolForLevel(level);
            }
        }

        return matrix;
    }

    /**
     * COMPATIBLE_WITH_CONDITIONS and REVIEW_REQUIRED map to the same string, so the grid alone
     * cannot separate them; checkCompatibility or the enum's display name can. The default branch
     * is unreachable for the four declared constants.
     */
    private String getSymbolForLevel(CompatibilityLevel level) {
        switch (level) {
            case COMPATIBLE:
                return "\u2713";
            case COMPATIBLE_WITH_CONDITIONS:
                return "\u26a0\ufe0f";
            case REVIEW_REQUIRED:
                return "\u26a0\ufe0f";
            case INCOMPATIBLE:
                return "\u274c";
            default:
                return "?";
        }
    }

    /**
     * Filled by analyzeProjectCompatibility. The counts and flag are derived from the issue list
     * at that time and are not recomputed if the list is later replaced or changed.
     */
    public static class CompatibilityAnalysisResult {
        private int totalUniqueLicenses;
        private boolean hasIncompatibilities;
        private int incompatibleCount;
        private int reviewRequiredCount;
        private List<CompatibilityIssue> compatibilityIssues = new ArrayList<>();

        public int getTotalUniqueLicenses() {
            return totalUniqueLicenses;
        }

        public void setTotalUniqueLicenses(int totalUniqueLicenses) {
            this.totalUniqueLicenses = totalUniqueLicenses;
        }

        public boolean isHasIncompatibilities() {
            return hasIncompatibilities;
        }

        public void setHasIncompatibilities(boolean hasIncompatibilities) {
            this.hasIncompatibilities = hasIncompatibilities;
        }

        public int getIncompatibleCount() {
            return incompatibleCount;
        }

        public void setIncompatibleCount(int incompatibleCount) {
            this.incompatibleCount = incompatibleCount;
        }

        public int getReviewRequiredCount() {
            return reviewRequiredCount;
        }

        public void setReviewRequiredCount(int reviewRequiredCount) {
            this.reviewRequiredCount = reviewRequiredCount;
        }

        public List<CompatibilityIssue> getCompatibilityIssues() {
            return compatibilityIssues;
        }

        public void setCompatibilityIssues(List<CompatibilityIssue> compatibilityIssues) {
            // Keeps the given list reference as is, so later changes through either reference show
            // in both places.
            this.compatibilityIssues = compatibilityIssues;
        }
    }

    /**
     * One unordered license pair rated INCOMPATIBLE or REVIEW_REQUIRED, with the components
     * declaring each side. license1 and license2 follow the set's iteration order, not any
     * ranking.
     */
    public static class CompatibilityIssue {
        private String license1;
        private String license2;
        private CompatibilityLevel compatibilityLevel;
        /**
         * Start empty so an issue built without these setters still returns lists rather than
         * null.
         */
        private List<String> componentsWithLicense1 = new ArrayList<>();
        private List<String> componentsWithLicense2 = new ArrayList<>();

        public String getLicense1() {
            return license1;
        }

        public void setLicense1(String license1) {
            this.license1 = license1;
        }

        public String getLicense2() {
            return license2;
        }

        public void setLicense2(String license2) {
            this.license2 = license2;
        }

        public CompatibilityLevel getCompatibilityLevel() {
            return compatibilityLevel;
        }

        public void setCompatibilityLevel(CompatibilityLevel compatibilityLevel) {
            this.compatibilityLevel = compatibilityLevel;
        }

        public List<String> getComponentsWithLicense1() {
            return componentsWithLicense1;
        }

        public void setComponentsWithLicense1(List<String> componentsWithLicense1) {
            this.componentsWithLicense1 = componentsWithLicense1;
        }

        public List<String> getComponentsWithLicense2() {
            return componentsWithLicense2;
        }

        public void setComponentsWithLicense2(List<String> componentsWithLicense2) {
            this.componentsWithLicense2 = componentsWithLicense2;
        }
    }
}
