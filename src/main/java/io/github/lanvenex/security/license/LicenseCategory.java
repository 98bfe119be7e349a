/*
 * Sorts licenses into seven categories, from permissive through proprietary plus unknown, each
 * with a fixed display name for readable output; LicensePolicy blocks licenses by these values.
 */
package io.github.lanvenex.security.license;

/**
 * Broad categories of software licenses by their copyleft obligations.
 */
public enum LicenseCategory {
    PERMISSIVE("Permissive"),
    WEAK_COPYLEFT("Weak Copyleft"),
    STRONG_COPYLEFT("Strong Copyleft"),
    NETWORK_COPYLEFT("Network Copyleft"),
    PUBLIC_DOMAIN("Public Domain"),
    PROPRIETARY("Proprietary"),
    UNKNOWN("Unknown");

    private final String displayName;

    LicenseCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
