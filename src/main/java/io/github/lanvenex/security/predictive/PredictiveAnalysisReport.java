/*
 * Holds one predictive analysis run: project coordinates, run metadata, summary counters and the
 * recommendation lists. PredictiveAnalysisEngine fills these fields through the setters. The
 * methods at the end compute coordinates, success rate, net CVE reduction and a summary sentence
 * from the stored counters. Jackson's JsonFormat writes the timestamp as a "yyyy-MM-dd HH:mm:ss"
 * string.
 */
package io.github.lanvenex.security.predictive;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Report containing results of predictive dependency update analysis
 */
public class PredictiveAnalysisReport {

    // Project information
    private String projectGroupId;
    private String projectArtifactId;
    private String projectVersion;

    // Analysis metadata
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime analysisTimestamp;
    private PredictiveAnalysisEngine.AnalysisDepth analysisDepth;
    /**
     * Counts every input dependency, including ones whose futures failed, so it can exceed the sum
     * of the three update counters.
     */
    private int totalDependenciesAnalyzed;
    private long analysisTimeMs;

    // Results summary
    private int safeUpdatesCount;
    private int riskyUpdatesCount;
    /**
     * Covers NO_SAFE_UPDATE, NO_SECURITY_BENEFIT and ANALYSIS_FAILED results together.
     */
    private int noSafeUpdatesCount;
    /**
     * Summed only over SAFE_UPDATE and BENEFICIAL_UPDATE recommendations; risky updates do not
     * contribute.
     */
    private int totalResolvableCves;
    private int potentialNewCves;

    // Detailed recommendations
    private List<DependencyUpdateRecommendation> recommendations = new ArrayList<>();
    /**
     * At most 10 entries, ordered by resolved minus new CVEs, highest first. Both lists start
     * empty so the getters are non-null until a setter replaces them.
     */
    private List<DependencyUpdateRecommendation> topRecommendations = new ArrayList<>();

    // Configuration used for analysis
    private boolean includePreReleases;
    private int maxVersionsAnalyzed;
    private String severityThreshold;

    // Getters and setters
    public String getProjectGroupId() { return projectGroupId; }
    public void setProjectGroupId(String projectGroupId) { this.projectGroupId = projectGroupId; }

    public String getProjectArtifactId() { return projectArtifactId; }
    public void setProjectArtifactId(String projectArtifactId) { this.projectArtifactId = projectArtifactId; }

    public String getProjectVersion() { return projectVersion; }
    public void setProjectVersion(String projectVersion) { this.projectVersion = projectVersion; }

    public LocalDateTime getAnalysisTimestamp() { return analysisTimestamp; }
    public void setAnalysisTimestamp(LocalDateTime analysisTimestamp) { this.analysisTimestamp = analysisTimestamp; }

    public PredictiveAnalysisEngine.AnalysisDepth getAnalysisDepth() { return analysisDepth; }
    public void setAnalysisDepth(PredictiveAnalysisEngine.AnalysisDepth analysisDepth) { this.analysisDepth = analysisDepth; }

    public int getTotalDependenciesAnalyzed() { return totalDependenciesAnalyzed; }
    public void setTotalDependenciesAnalyzed(int totalDependenciesAnalyzed) { this.totalDependenciesAnalyzed = totalDependenciesAnalyzed; }

    public long getAnalysisTimeMs() { return analysisTimeMs; }
    public void setAnalysisTimeMs(long analysisTimeMs) { this.analysisTimeMs = analysisTimeMs; }

    public int getSafeUpdatesCount() { return safeUpdatesCount; }
    public void setSafeUpdatesCount(int safeUpdatesCount) { this.safeUpdatesCount = safeUpdatesCount; }

    public int getRiskyUpdatesCount() { return riskyUpdatesCount; }
    public void setRiskyUpdatesCount(int riskyUpdatesCount) { this.riskyUpdatesCount = riskyUpdatesCount; }

    public int getNoSafeUpdatesCount() { return noSafeUpdatesCount; }
    public void setNoSafeUpdatesCount(int noSafeUpdatesCount) { this.noSafeUpdatesCount = noSafeUpdatesCount; }

    public int getTotalResolvableCves() { return totalResolvableCves; }
    public void setTotalResolvableCves(int totalResolvableCves) { this.totalResolvableCves = totalResolvableCves; }

    public int getPotentialNewCves() { return potentialNewCves; }
    public void setPotentialNewCves(int potentialNewCves) { this.potentialNewCves = potentialNewCves; }

    public List<DependencyUpdateRecommendation> getRecommendations() { return recommendations; }
    public void setRecommendations(List<DependencyUpdateRecommendation> recommendations) { this.recommendations = recommendations; }

    public List<DependencyUpdateRecommendation> getTopRecommendations() { return topRecommendations; }
    public void setTopRecommendations(List<DependencyUpdateRecommendation> topRecommendations) { this.topRecommendations = topRecommendations; }

    public boolean isIncludePreReleases() { return includePreReleases; }
    public void setIncludePreReleases(boolean includePreReleases) { this.includePreReleases = includePreReleases; }

    public int getMaxVersionsAnalyzed() { return maxVersionsAnalyzed; }
    public void setMaxVersionsAnalyzed(int maxVersionsAnalyzed) { this.maxVersionsAnalyzed = maxVersionsAnalyzed; }

    public String getSeverityThreshold() { return severityThreshold; }
    public void setSeverityThreshold(String severityThreshold) { this.severityThreshold = severityThreshold; }

    /**
     * Gets the full project coordinates
     */
    public String getProjectCoordinates() {
        // A coordinate that is still null appears as the text "null".
        return projectGroupId + ":" + projectArtifactId + ":" + projectVersion;
    }

    /**
     * Calculates the share of analyzed dependencies with a safe update
     */
    public double getSuccessRate() {
        // Guards against 0/0, which would give NaN. For example, 3 safe updates out of 12
        // dependencies gives 0.25.
        if (totalDependenciesAnalyzed == 0) return 0.0;
        return (double) safeUpdatesCount / totalDependenciesAnalyzed;
    }

    /**
     * Gets the net security improvement (CVEs resolved minus new CVEs)
     */
    public int getNetCveReduction() {
        // For counters filled by the engine, each safe update has more resolved than new CVEs, so
        // this is at least safeUpdatesCount.
        return totalResolvableCves - potentialNewCves;
    }

    /**
     * Gets a summary of the analysis results
     */
    public String getAnalysisSummary() {
        // Safe updates take precedence over risky ones, and the safe count includes beneficial
        // updates.
        if (safeUpdatesCount > 0) {
            return String.format("Found %d safe updates that could resolve %d CVEs",
                safeUpdatesCount, totalResolvableCves);
        } else if (riskyUpdatesCount > 0) {
            return String.format("Found %d updates with risks - careful evaluation needed",
                riskyUpdatesCount);
        } else {
            return "No beneficial updates found for current vulnerabilities";
        }
    }
}
