package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicenseCategory;
import io.github.lanvenex.security.license.LicenseCompatibilityMatrix;
import io.github.lanvenex.security.license.LicenseDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLicenseDatabaseFacade implements LicenseDatabaseFacade {

    private static final Logger logger = LoggerFactory.getLogger(DefaultLicenseDatabaseFacade.class);

    /**
     * Each facade owns its own database and matrix instances; the no-argument constructor gives no
     * way to share or replace them.
     */
    private final LicenseDatabase licenseDatabase;
    private final LicenseCompatibilityMatrix compatibilityMatrix;
    private boolean initialized = false;

    public DefaultLicenseDatabaseFacade() {
        this.licenseDatabase = new LicenseDatabase();
        this.compatibilityMatrix = new LicenseCompatibilityMatrix();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean initialize() {
        try {
            this.initialized = true;
            logger.info("License database facade initialized");
            return true;
        } catch (Exception e) {
            logger.error("Failed to initialize license database", e);
            return false;
        }
    }

    @Override
    public String normalizeLicenseName(String licenseName) {
        return licenseDatabase.normalizeLicenseName(licenseName);
    }

    @Override
    public String identifyLicenseFromText(String text) {
        return licenseDatabase.identifyLicenseFromText(text);
    }

    @Override
    public LicenseCategory getCategory(String spdxId) {
        return licenseDatabase.getCategory(spdxId);
    }

    @Override
    public String getLicenseName(String spdxId) {
        return licenseDatabase.getLicenseName(spdxId);
    }

    @Override
    public boolean isOsiApproved(String spdxId) {
        return licenseDatabase.isOsiApproved(spdxId);
    }

    @Override
    public boolean isFsfLibre(String spdxId) {
        return licenseDatabase.isFsfLibre(spdxId);
    }

    @Override
    public Set<String> getAllSpdxIds() {
        return licenseDatabase.getAllSpdxIds();
    }

    @Override
    public boolean isCompatible(String licenseId1, String licenseId2) {
        LicenseCompatibilityMatrix.CompatibilityLevel level =
            compatibilityMatrix.checkCompatibility(licenseId1, licenseId2);
        // Collapses the matrix's level to a boolean: COMPATIBLE and COMPATIBLE_WITH_CONDITIONS
        // both give true and any other level gives false. Callers of this method therefore cannot
        // tell that a pairing carries conditions.
        return level == LicenseCompatibilityMatrix.CompatibilityLevel.COMPATIBLE
            || level == LicenseCompatibilityMatrix.CompatibilityLevel.COMPATIBLE_WITH_CONDITIONS;
    }

    @Override
    public DatabaseStats getStats() {
        DatabaseStats stats = new DatabaseStats();

        Set<String> allIds = getAllSpdxIds();
        int total = allIds.size();
        int osiApproved = 0;
        Map<LicenseCategory, Integer> byCategory = new HashMap<>();

        // Seeding every enum constant with 0 means the returned map has an entry for each category
        // even when no license falls in it. It also means the increment below finds a number to
        // add to for each known category.
        for (LicenseCategory category : LicenseCategory.values()) {
            byCategory.put(category, 0);
        }

        for (String spdxId : allIds) {
            if (isOsiApproved(spdxId)) {
                osiApproved++;
            }

            LicenseCategory category = getCategory(spdxId);
            // For example, with three ids where two map to one category and one to another, those
            // entries end at 2 and 1 and every other category stays at 0. The counts sum to total
            // whenever each id maps to an enum constant.
            byCategory.put(category, byCategory.get(category) + 1);
        }

        stats.setTotalLicenses(total);
        stats.setOsiApproved(osiApproved);
        stats.setLicensesByCategory(byCategory);

        return stats;
    }

    @Override
    public void shutdown() {
        initialized = false;
        logger.info("License database facade shut down");
    }
}
