/*
 * Holds one candidate version's analysis, with Lombok accessors, plus two values computed from the
 * CVE counts and risk level that Jackson writes out under fixed names.
 */
package io.github.lanvenex.security.predictive;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.github.lanvenex.security.model.Vulnerability;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Analysis result for a specific version.
 */
@Getter
@Setter
public class VersionAnalysis {
    
    private String version;
    
    private boolean preRelease;
    
    private LocalDateTime publishedDate;
    
    private int cvesResolved;
    
    private int potentialNewCves;
    
    /**
     * Starts as an empty list, so it is not null unless a setter passes null.
     */
    private List<Vulnerability> knownVulnerabilities = new ArrayList<>();
    
    private RiskLevel riskLevel;
    
    private double confidenceScore;
    
    private String updateReason;
    
    @JsonProperty("netSecurityImpact")
    public int getNetSecurityImpact() {
        return cvesResolved - potentialNewCves;
    }
    
    @JsonProperty("recommended")
    public boolean isRecommended() {
        // Example: 3 resolved and 1 new gives +2, recommended unless HIGH; a null or UNKNOWN risk
        // level also passes.
        return riskLevel != RiskLevel.HIGH && (cvesResolved - potentialNewCves) > 0;
    }
}
