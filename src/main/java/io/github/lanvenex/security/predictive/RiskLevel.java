package io.github.lanvenex.security.predictive;

/**
 * Enumeration of risk levels for version analysis.
 */
public enum RiskLevel {
    
    /**
     * Minimal risk of introducing breaking changes.
     */
    LOW,
    
    /**
     * Moderate risk with potential compatibility issues.
     */
    MEDIUM,
    
    /**
     * High risk requiring careful evaluation.
     */
    HIGH,
    
    /**
     * Risk level could not be determined.
     */
    UNKNOWN
}
