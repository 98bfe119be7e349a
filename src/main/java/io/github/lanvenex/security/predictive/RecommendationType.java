package io.github.lanvenex.security.predictive;

/**
 * Enumeration of update recommendation types.
 */
public enum RecommendationType {
    
    /**
     * High-confidence recommendation for immediate update.
     */
    SAFE_UPDATE,
    
    /**
     * Beneficial update with calculated risk.
     */
    BENEFICIAL_UPDATE,
    
    /**
     * Optional update with notable risks.
     */
    RISKY_UPDATE,
    
    /**
     * No suitable safe version exists.
     */
    NO_SAFE_UPDATE,
    
    /**
     * Update available but provides no security benefit.
     */
    NO_SECURITY_BENEFIT,
    
    /**
     * Analysis failed - requires manual review.
     */
    ANALYSIS_FAILED
}
