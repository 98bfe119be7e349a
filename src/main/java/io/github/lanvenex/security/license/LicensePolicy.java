/*
 * Holds a license policy as a mutable bean with generated accessors: switches for unknown and
 * non-OSI licenses, an approved-id list, blocked categories and per-license restrictions. Every
 * collection starts empty, so a fresh policy lists no approved ids, blocks no category and
 * restricts no license. The nested LicenseRestriction ties one license id to an action, a reason
 * and its approvers.
 */
package io.github.lanvenex.security.license;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The rules that detected licenses are checked against.
 */
@Getter
@Setter
public class LicensePolicy {

    private String policyName;

    private String version;

    private String owner;

    private boolean blockUnknownLicenses;

    private boolean requireOsiApproved;

    /**
     * When not empty, only these license ids are approved.
     */
    private List<String> approvedLicenses = new ArrayList<>();

    /**
     * An EnumSet that stays empty until categories are added or the set is replaced.
     */
    private Set<LicenseCategory> blockedCategories = EnumSet.noneOf(LicenseCategory.class);

    private List<LicenseRestriction> restrictedLicenses = new ArrayList<>();

    /**
     * What the policy does with one license id.
     */
    @Getter
    @Setter
    public static class LicenseRestriction {

        private String licenseId;

        private String reason;

        private RestrictionAction action;

        private List<String> approvers = new ArrayList<>();
    }

    public enum RestrictionAction {
        BLOCK,
        REQUIRE_APPROVAL,
        WARN
    }
}
