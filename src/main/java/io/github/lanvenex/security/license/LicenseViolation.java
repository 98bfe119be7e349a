/*
 * Mutable record of one policy breach: the component, the offending license, the kind and severity
 * of the breach, the reason and a suggested remedy; the license scan publishes one event per
 * violation.
 */
package io.github.lanvenex.security.license;

import lombok.Getter;
import lombok.Setter;

/**
 * A license of a component that breaks the license policy.
 */
@Getter
@Setter
public class LicenseViolation {

    private String component;

    private LicenseInfo license;

    private ViolationType violationType;

    private ViolationSeverity severity;

    private String reason;

    private String recommendation;

    public enum ViolationType {
        UNKNOWN_LICENSE,
        BLOCKED_LICENSE,
        BLOCKED_CATEGORY,
        UNAPPROVED_LICENSE,
        OSI_NOT_APPROVED
    }

    public enum ViolationSeverity {
        CRITICAL,
        HIGH,
        MEDIUM,
        LOW
    }
}
