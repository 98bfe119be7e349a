/*
 * Describes one detected license. Its id and name are fixed at construction, while the component,
 * URL, category and the OSI and FSF flags are filled in later through the generated setters.
 */
package io.github.lanvenex.security.license;

import lombok.Getter;
import lombok.Setter;

/**
 * A license detected for a component.
 */
@Getter
public class LicenseInfo {

    private final String licenseId;

    private final String licenseName;

    @Setter
    private String component;

    @Setter
    private String licenseUrl;

    @Setter
    private LicenseCategory category;

    @Setter
    private boolean osiApproved;

    @Setter
    private boolean fsfLibre;

    public LicenseInfo(String licenseId, String licenseName) {
        this.licenseId = licenseId;
        this.licenseName = licenseName;
    }
}
