/*
 * Holds one dependency's update recommendation: current and recommended versions, recommendation
 * type, risk, confidence, CVE counts, and supporting vulnerability and version-analysis lists.
 * Besides plain accessors, four getters annotated with @JsonProperty derive extra values when
 * serialized: a short artifact name, the net CVE impact, and icon strings for risk level and
 * recommendation type. The derived getters compute from the current fields at each call, so
 * serialization reflects the latest setter values. Both lists start empty, but their setters
 * replace them with whatever list is passed, null included.
 */
package io.github.lanvenex.security.predictive;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.github.lanvenex.security.model.Vulnerability;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommendation for a dependency update with comprehensive analysis results
 */
public class DependencyUpdateRecommendation {
    /**
     * Expected in group:artifact:version form for getDependencyNameShort. If it is null, that
     * getter throws NullPointerException during serialization.
     */
    private String dependencyName;
    private String currentVersion;
    private String recommendedVersion;
    /**
     * This is an independent flag; nothing here derives it from recommendedVersion being set.
     */
    private boolean updateAvailable;
    private boolean direct;
    private RecommendationType recommendationType;
    private RiskLevel riskLevel;
    /**
     * No range is enforced on this value.
     */
    private double confidenceScore;
    
    // Vulnerability impact analysis
    private int cvesResolved;
    /**
     * getNetCveImpact subtracts this value from cvesResolved.
     */
    private int potentialNewCves;
    private String reason;
    
    // Detailed analysis results
    private List<Vulnerability> currentVulnerabilities;
    private List<VersionAnalysis> versionAnalyses;
    
    public DependencyUpdateRecommendation() {
        // Both lists start empty, so callers can add to them through the getters without a null
        // check.
        this.currentVulnerabilities = new ArrayList<>();
        this.versionAnalyses = new ArrayList<>();
    }
    
    // Getters and Setters
    public String getDependencyName() {
        return dependencyName;
    }
    
    public void setDependencyName(String dependencyName) {
        this.dependencyName = dependencyName;
    }
    
    public String getCurrentVersion() {
        return currentVersion;
    }
    
    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
    
    public String getRecommendedVersion() {
        return recommendedVersion;
    }
    
    public void setRecommendedVersion(String recommendedVersion) {
        this.recommendedVersion = recommendedVersion;
    }
    
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }
    
    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }
    
    public boolean isDirect() {
        return direct;
    }
    
    public void setDirect(boolean direct) {
        this.direct = direct;
    }
    
    public RecommendationType getRecommendationType() {
        return recommendationType;
    }
    
    public void setRecommendationType(RecommendationType recommendationType) {
        this.recommendationType = recommendationType;
    }
    
    public RiskLevel getRiskLevel() {
        return riskLevel;
    }
    
    public void setRiskLevel(RiskLevel riskLevel) {
        this.riskLevel = riskLevel;
    }
    
    public double getConfidenceScore() {
        return confidenceScore;
    }
    
    public void setConfidenceScore(double confidenceScore) {
        this.confidenceScore = confidenceScore;
    }
    
    public int getCvesResolved() {
        return cvesResolved;
    }
    
    public void setCvesResolved(int cvesResolved) {
        this.cvesResolved = cvesResolved;
    }
    
    public int getPotentialNewCves() {
        return potentialNewCves;
    }
    
    public void setPotentialNewCves(int potentialNewCves) {
        this.potentialNewCves = potentialNewCves;
    }
    
    public String getReason() {
        return reason;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
    
    public List<Vulnerability> getCurrentVulnerabilities() {
        return currentVulnerabilities;
    }
    
    public void setCurrentVulnerabilities(List<Vulnerability> currentVulnerabilities) {
        // The caller's list is stored as is, so later changes the caller makes to it show through
        // here.
        this.currentVulnerabilities = currentVulnerabilities;
    }
    
    public List<VersionAnalysis> getVersionAnalyses() {
        return versionAnalyses;
    }
    
    public void setVersionAnalyses(List<VersionAnalysis> versionAnalyses) {
        this.versionAnalyses = versionAnalyses;
    }
    
    @JsonProperty("dependencyNameShort")
    public String getDependencyNameShort() {
        // Extract artifact name from full coordinate (group:artifact:version)
        String[] parts = dependencyName.split(":");
        // "com.example:lib:1.2" gives "lib". "a:b" gives "b". A name with no colon is returned
        // unchanged.
        return parts.length >= 2 ? parts[1] : dependencyName;
    }
    
    @JsonProperty("netCveImpact")
    public int getNetCveImpact() {
        // For example, 3 resolved and 5 potential new gives -2. A negative result means the update
        // may add more CVEs than it removes.
        return cvesResolved - potentialNewCves;
    }
    
    @JsonProperty("riskLevelIcon")
    public String getRiskLevelIcon() {
        // The null check is needed because a switch on a null enum throws NullPointerException. A
        // null risk level gets the same fallback string as an unmatched constant.
        if (riskLevel == null) return "\u2753";
        switch (riskLevel) {
            case LOW: return "\ud83d\udfe2";
            case MEDIUM: return "\ud83d\udfe1";
            case HIGH: return "\ud83d\udd34";
            default: return "\u2753";
        }
    }
    
    @JsonProperty("recommendationIcon")
    public String getRecommendationIcon() {
        // This guards the switch against null in the same way as getRiskLevelIcon, and uses the
        // same fallback string.
        if (recommendationType == null) return "\u2753";
        switch (recommendationType) {
            case SAFE_UPDATE: return "\u2705";
            case BENEFICIAL_UPDATE: return "\ud83d\udc4d";
            case RISKY_UPDATE: return "\u26a0\ufe0f";
            case NO_SAFE_UPDATE: return "\ud83d\udeab";
            case NO_SECURITY_BENEFIT: return "\u2139\ufe0f";
            case ANALYSIS_FAILED: return "\u274c";
            default: return "\u2753";
        }
    }
}
