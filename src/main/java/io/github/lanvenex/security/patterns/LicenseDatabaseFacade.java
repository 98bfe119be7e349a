package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicenseCategory;

import java.util.Map;
import java.util.Set;

public interface LicenseDatabaseFacade {

    boolean isInitialized();

    boolean initialize();

    String normalizeLicenseName(String licenseName);

    String identifyLicenseFromText(String text);

    LicenseCategory getCategory(String spdxId);

    String getLicenseName(String spdxId);

    boolean isOsiApproved(String spdxId);

    boolean isFsfLibre(String spdxId);

    Set<String> getAllSpdxIds();

    /**
     * Returns a yes-or-no answer rather than a level; DefaultLicenseDatabaseFacade counts
     * conditional compatibility as true.
     */
    boolean isCompatible(String licenseId1, String licenseId2);

    DatabaseStats getStats();

    void shutdown();

    /**
     * Fields start at 0, 0 and null. The category map stays null until it is set, and the getter
     * returns the stored map itself, so changes a caller makes to it show up in the stats.
     */
    class DatabaseStats {
        private int totalLicenses;
        private int osiApproved;
        private Map<LicenseCategory, Integer> licensesByCategory;

        public int getTotalLicenses() {
            return totalLicenses;
        }

        public void setTotalLicenses(int totalLicenses) {
            this.totalLicenses = totalLicenses;
        }

        public int getOsiApproved() {
            return osiApproved;
        }

        public void setOsiApproved(int osiApproved) {
            this.osiApproved = osiApproved;
        }

        public Map<LicenseCategory, Integer> getLicensesByCategory() {
            return licensesByCategory;
        }

        public void setLicensesByCategory(Map<LicenseCategory, Integer> licensesByCategory) {
            this.licensesByCategory = licensesByCategory;
        }
    }
}
