/*
 * Finds newer releases of each scanned dependency and recommends the one that looks best on
 * security grounds, collecting the results into a PredictiveAnalysisReport.
 * analyzeDependencyUpdates submits one analyzeSingleDependency task per dependency to a fixed
 * thread pool. Each task picks out that dependency's current vulnerabilities from the scan result,
 * asks MavenCentralClient for newer versions, and scores a depth-limited number of them. A version
 * is scored by its known vulnerabilities, a date-based estimate of fixed CVEs, a risk level and a
 * confidence score. The best version that is not HIGH risk decides the recommendation type, and
 * processRecommendations then totals and ranks the results. The pool is created once in the
 * constructor and lives until shutdown is called.
 */
package io.github.lanvenex.security.predictive;

import io.github.lanvenex.security.database.VulnerabilityDatabase;
import io.github.lanvenex.security.database.VulnerabilityDatabaseExtensions;
import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;
import io.github.lanvenex.security.scanner.VulnerabilityScanner;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main engine for predictive analysis of dependency updates.
 * Analyzes current dependencies and recommends updates that would resolve
 * existing CVEs without introducing new vulnerabilities.
 */
public class PredictiveAnalysisEngine {

    private static final Logger logger = LoggerFactory.getLogger(PredictiveAnalysisEngine.class);

    private final VulnerabilityDatabase database;
    /**
     * Wraps the same database; its component table is created in the constructor, so the database
     * must be usable at construction time.
     */
    private final VulnerabilityDatabaseExtensions databaseExtensions;
    private final VulnerabilityScanner scanner;
    private final MavenCentralClient mavenCentralClient;

    // Configuration
    private AnalysisDepth analysisDepth = AnalysisDepth.COMPREHENSIVE;
    private String severityThreshold = "MEDIUM";
    private int maxConcurrentAnalysis = 5;
    /**
     * Applied separately to each future's get call, so it limits each wait rather than the whole
     * run.
     */
    private int analysisTimeoutMinutes = 10;

    private final ExecutorService executorService;

    /**
     * Sets how many newer versions are scored per dependency: 1, 3 or 5 (see
     * getMaxVersionsForDepth).
     */
    public enum AnalysisDepth {
        QUICK,
        STANDARD,
        COMPREHENSIVE
    }

    /**
     * The pool is sized from the field's default of 5, because no setter can run before the
     * constructor.
     */
    public PredictiveAnalysisEngine(VulnerabilityDatabase database,
                                   VulnerabilityScanner scanner,
                                   MavenCentralClient mavenCentralClient) {
        this.database = database;
        this.databaseExtensions = new VulnerabilityDatabaseExtensions(database);
        this.scanner = scanner;
        this.mavenCentralClient = mavenCentralClient;
        this.executorService = Executors.newFixedThreadPool(maxConcurrentAnalysis);

        // Initialize the component vulnerabilities table
        databaseExtensions.initializeComponentVulnerabilityTable();
    }

    /**
     * Performs predictive analysis on current dependencies to find beneficial updates
     */
    public PredictiveAnalysisReport analyzeDependencyUpdates(List<ScanResult.DependencyResult> dependencies,
                                                           ScanResult currentScanResult,
                                                           MavenProject project) throws Exception {
        logger.info("Starting predictive analysis for {} dependencies", dependencies.size());

        PredictiveAnalysisReport report = new PredictiveAnalysisReport();
        report.setAnalysisTimestamp(LocalDateTime.now());
        report.setProjectGroupId(project.getGroupId());
        report.setProjectArtifactId(project.getArtifactId());
        report.setProjectVersion(project.getVersion());
        report.setAnalysisDepth(analysisDepth);
        report.setTotalDependenciesAnalyzed(dependencies.size());

        // Futures are stored in the order of the input list, so recommendations come back in
        // dependency order.
        List<CompletableFuture<DependencyUpdateRecommendation>> futures = new ArrayList<>();

        // Analyze each dependency in parallel
        for (ScanResult.DependencyResult dependency : dependencies) {
            // analyzeSingleDependency catches its own exceptions and returns an ANALYSIS_FAILED
            // recommendation, so an analysis error shows up as a result rather than as a failed
            // future.
            CompletableFuture<DependencyUpdateRecommendation> future =
                CompletableFuture.supplyAsync(() -> analyzeSingleDependency(dependency, currentScanResult),
                                            executorService);
            futures.add(future);
        }

        // Collect results with timeout
        List<DependencyUpdateRecommendation> recommendations = new ArrayList<>();
        // A timeout, interrupt or other failure here only logs and skips that dependency. It is
        // then missing from the recommendations but still counted in totalDependenciesAnalyzed.
        for (CompletableFuture<DependencyUpdateRecommendation> future : futures) {
            try {
                DependencyUpdateRecommendation recommendation =
                    future.get(analysisTimeoutMinutes, java.util.concurrent.TimeUnit.MINUTES);
                if (recommendation != null) {
                    recommendations.add(recommendation);
                }
            } catch (Exception e) {
                logger.warn("Failed to analyze dependency", e);
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it; the loop keeps waiting on the remaining futures.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Process and categorize recommendations
        processRecommendations(recommendations, report);

        logger.info("Predictive analysis completed. Found {} recommendations", recommendations.size());
        return report;
    }

    /**
     * Analyzes a single dependency for potential updates
     */
    private DependencyUpdateRecommendation analyzeSingleDependency(ScanResult.DependencyResult dependency,
                                                                 ScanResult currentScanResult) {
        // The catch below also covers failures of the blocking Maven Central lookup, turning any
        // exception into an ANALYSIS_FAILED recommendation.
        try {
            logger.debug("Analyzing dependency: {}:{}:{}",
                        dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion());

            DependencyUpdateRecommendation recommendation = new DependencyUpdateRecommendation();
            recommendation.setDependencyName(dependency.getGroupId() + ":" + dependency.getArtifactId());
            recommendation.setCurrentVersion(dependency.getVersion());
            recommendation.setDirect(dependency.isDirect());

            // Get current vulnerabilities for this dependency
            List<Vulnerability> currentVulnerabilities = getCurrentVulnerabilities(dependency, currentScanResult);
            recommendation.setCurrentVulnerabilities(currentVulnerabilities);
            // Starts at zero so that the early-return path for no newer versions reports no
            // resolved CVEs.
            recommendation.setCvesResolved(0); // Will be calculated based on updates found

            // Get newer versions from Maven Central
            List<MavenCentralClient.VersionInfo> newerVersions = mavenCentralClient
                .getNewerVersions(dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion()).get();

            // The get() call just above blocks this pool thread until the client's lookup
            // completes.
            if (newerVersions.isEmpty()) {
                recommendation.setUpdateAvailable(false);
                recommendation.setReason("No newer versions available in Maven Central");
                recommendation.setRecommendationType(RecommendationType.NO_SAFE_UPDATE);
                recommendation.setPotentialNewCves(0);
                return recommendation;
            }

            // Analyze each newer version
            List<VersionAnalysis> versionAnalyses = analyzeVersions(dependency, newerVersions, currentVulnerabilities);
            recommendation.setVersionAnalyses(versionAnalyses);

            // Find the best update option
            VersionAnalysis bestVersion = findBestVersionUpdate(versionAnalyses);

            // This is null when no versions were scored or every scored version was HIGH risk.
            if (bestVersion != null) {
                recommendation.setUpdateAvailable(true);
                recommendation.setRecommendedVersion(bestVersion.getVersion());
                recommendation.setCvesResolved(bestVersion.getCvesResolved());
                recommendation.setPotentialNewCves(bestVersion.getPotentialNewCves());
                recommendation.setRiskLevel(bestVersion.getRiskLevel());
                recommendation.setConfidenceScore(bestVersion.getConfidenceScore());
                recommendation.setReason(bestVersion.getUpdateReason());

                // Determine recommendation type
                if (bestVersion.getRiskLevel() == RiskLevel.LOW && bestVersion.getCvesResolved() > 0) {
                    // Reached when the best version is LOW risk and resolves at least one CVE. LOW
                    // risk is only possible with zero potential new CVEs, so this is the cleanest
                    // case.
                    recommendation.setRecommendationType(RecommendationType.SAFE_UPDATE);
                } else if (bestVersion.getCvesResolved() > bestVersion.getPotentialNewCves()) {
                    // For example, 2 resolved and 1 potential new CVE at MEDIUM risk gives a
                    // beneficial update.
                    recommendation.setRecommendationType(RecommendationType.BENEFICIAL_UPDATE);
                } else if (bestVersion.getPotentialNewCves() > 0) {
                    // Here new CVEs are at least as many as resolved ones, and at least one
                    // exists.
                    recommendation.setRecommendationType(RecommendationType.RISKY_UPDATE);
                } else {
                    // Only reached when both counts are zero, because resolved <= new and new ==
                    // 0.
                    recommendation.setRecommendationType(RecommendationType.NO_SECURITY_BENEFIT);
                }
            } else {
                recommendation.setUpdateAvailable(false);
                recommendation.setReason("No safe update path found");
                recommendation.setRecommendationType(RecommendationType.NO_SAFE_UPDATE);
                recommendation.setPotentialNewCves(0);
            }

            return recommendation;

        } catch (Exception e) {
            // The error recommendation leaves risk level, confidence and the vulnerability lists
            // unset.
            logger.error("Failed to analyze dependency {}:{}:{}",
                        dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion(), e);

            DependencyUpdateRecommendation errorRecommendation = new DependencyUpdateRecommendation();
            errorRecommendation.setDependencyName(dependency.getGroupId() + ":" + dependency.getArtifactId());
            errorRecommendation.setCurrentVersion(dependency.getVersion());
            errorRecommendation.setUpdateAvailable(false);
            errorRecommendation.setReason("Analysis failed: " + e.getMessage());
            errorRecommendation.setRecommendationType(RecommendationType.ANALYSIS_FAILED);
            errorRecommendation.setCvesResolved(0);
            errorRecommendation.setPotentialNewCves(0);

            return errorRecommendation;
        }
    }

    /**
     * Gets current vulnerabilities for a specific dependency
     */
    private List<Vulnerability> getCurrentVulnerabilities(ScanResult.DependencyResult dependency,
                                                         ScanResult currentScanResult) {
        // A vulnerability belongs to this dependency if either its CVE id or its own id appears in
        // the dependency's vulnerability id list. A null vulnerability list on the scan yields no
        // matches.
        if (currentScanResult.getVulnerabilities() == null) {
            return Collections.emptyList();
        }

        // Filter vulnerabilities that affect this specific dependency
        return currentScanResult.getVulnerabilities().stream()
            .filter(vuln -> dependency.getVulnerabilityIds().contains(vuln.getCveId()) ||
                           dependency.getVulnerabilityIds().contains(vuln.getId()))
            .collect(Collectors.toList());
    }

    /**
     * Analyzes multiple versions of a dependency
     */
    private List<VersionAnalysis> analyzeVersions(ScanResult.DependencyResult currentDependency,
                                                 List<MavenCentralClient.VersionInfo> availableVersions,
                                                 List<Vulnerability> currentVulnerabilities) {

        List<VersionAnalysis> analyses = new ArrayList<>();

        // Limit to most relevant versions based on analysis depth
        int maxVersionsToAnalyze = getMaxVersionsForDepth();
        // Keeps the first N versions in whatever order the client returned them. For example,
        // COMPREHENSIVE with 8 newer versions scores only the first 5.
        List<MavenCentralClient.VersionInfo> versionsToAnalyze = availableVersions.stream()
            .limit(maxVersionsToAnalyze)
            .collect(Collectors.toList());

        // Versions of one dependency are scored one after another on the same pool thread.
        for (MavenCentralClient.VersionInfo versionInfo : versionsToAnalyze) {
            VersionAnalysis analysis = analyzeSpecificVersion(currentDependency, versionInfo, currentVulnerabilities);
            analyses.add(analysis);
        }

        return analyses;
    }

    /**
     * Analyzes a specific version of a dependency
     */
    private VersionAnalysis analyzeSpecificVersion(ScanResult.DependencyResult currentDependency,
                                                  MavenCentralClient.VersionInfo targetVersion,
                                                  List<Vulnerability> currentVulnerabilities) {

        // Version, pre-release flag and date are filled in before the try block, so they are
        // present even when scoring fails.
        VersionAnalysis analysis = new VersionAnalysis();
        analysis.setVersion(targetVersion.getVersion());
        analysis.setPreRelease(targetVersion.isPreRelease());
        analysis.setPublishedDate(targetVersion.getPublishedDate());

        try {
            // Query the database for existing vulnerabilities for this component version
            List<Vulnerability> knownVulnerabilities = queryVulnerabilitiesForVersion(
                currentDependency.getGroupId(),
                currentDependency.getArtifactId(),
                targetVersion.getVersion()
            );

            // Counts every vulnerability known for the target version, including any it shares
            // with the current version.
            analysis.setPotentialNewCves(knownVulnerabilities.size());
            analysis.setKnownVulnerabilities(knownVulnerabilities);

            // Estimate CVEs resolved by comparing publish dates
            int resolvedCves = estimateResolvedCves(currentVulnerabilities, targetVersion);

            // Both counts must be set before risk, confidence and reason are computed, because
            // those steps read them back from the analysis.
            analysis.setCvesResolved(resolvedCves);

            // Calculate risk level
            RiskLevel riskLevel = calculateRiskLevel(analysis, targetVersion);
            analysis.setRiskLevel(riskLevel);

            // Calculate confidence score
            double confidenceScore = calculateConfidenceScore(analysis, currentDependency, targetVersion);
            analysis.setConfidenceScore(confidenceScore);

            // Generate update reason
            String updateReason = generateUpdateReason(analysis);
            analysis.setUpdateReason(updateReason);

        } catch (Exception e) {
            // On failure, the counts keep whatever was set before the exception, and UNKNOWN risk
            // still passes the HIGH filter in findBestVersionUpdate.
            logger.warn("Failed to analyze version {}:{}", targetVersion.getVersion(), e.getMessage());
            analysis.setRiskLevel(RiskLevel.UNKNOWN);
            analysis.setConfidenceScore(0.0);
            analysis.setUpdateReason("Analysis incomplete due to error");
        }

        return analysis;
    }

    /**
     * Queries vulnerabilities for a specific component version
     */
    private List<Vulnerability> queryVulnerabilitiesForVersion(String groupId, String artifactId, String version) {
        // Looks up the vulnerabilities for the coordinate group:artifact:version. The extension
        // table is tried first, and the main database is queried only when the extension table
        // returns nothing. Any exception yields an empty list, which later counts as zero
        // potential new CVEs.
        try {
            // First try the specialized table
            String componentIdentifier = groupId + ":" + artifactId + ":" + version;
            List<Vulnerability> vulns = databaseExtensions.getVulnerabilitiesForComponent(componentIdentifier);

            // If no results from specialized table, fall back to the main vulnerability database
            if (vulns.isEmpty()) {
                vulns = database.getVulnerabilitiesForComponent(componentIdentifier);
            }

            return vulns;
        } catch (Exception e) {
            logger.debug("Could not query vulnerabilities for component {}:{}:{}",
                        groupId, artifactId, version, e);
            return Collections.emptyList();
        }
    }

    /**
     * Estimates how many CVEs would be resolved by updating to target version
     */
    private int estimateResolvedCves(List<Vulnerability> currentVulnerabilities,
                                   MavenCentralClient.VersionInfo targetVersion) {
        // Heuristic: use published and modified dates to estimate resolution

        int resolvedCount = 0;
        // A vulnerability counts as resolved when the target release is later than both its
        // published date and its modified date (if it has one). For example, a target from March
        // and a CVE published in January and modified in February counts as resolved, while a CVE
        // modified in April does not.
        LocalDateTime targetPublishDate = targetVersion.getPublishedDate();

        // With a null target date, nothing is ever counted and the result is 0.
        for (Vulnerability vuln : currentVulnerabilities) {
            if (targetPublishDate != null && vuln.getPublishedDate() != null) {
                // If the target version was published after the vulnerability,
                // it likely includes the fix
                if (targetPublishDate.isAfter(vuln.getPublishedDate())) {
                    // Only count it as resolved if the target version is also newer
                    // than the vulnerability's last modification
                    if (vuln.getModifiedDate() == null || targetPublishDate.isAfter(vuln.getModifiedDate())) {
                        resolvedCount++;
                    }
                }
            } else {
                // Fallback: assume that newer versions resolve vulnerabilities
                if (!currentVulnerabilities.isEmpty() && targetPublishDate != null) {
                    // If we know a version exists and is newer, assume it fixes all current vulnerabilities
                    resolvedCount = currentVulnerabilities.size();
                    // When the first vulnerability without a published date is met and the target
                    // has a date, the count jumps to the whole list size and the loop stops. For
                    // example, with 3 vulnerabilities where the first is resolved and the second
                    // has no date, the result is 3.
                    break;
                }
            }
        }

        return resolvedCount;
    }

    /**
     * Calculates risk level for a version analysis
     */
    private RiskLevel calculateRiskLevel(VersionAnalysis analysis, MavenCentralClient.VersionInfo versionInfo) {
        // Checks are ordered: pre-release, then known new CVEs, then release age, then fixes.
        // Examples: 1 new CVE gives MEDIUM and 3 give HIGH; no new CVEs but a release 10 days old
        // gives MEDIUM; an older release that resolves at least one CVE gives LOW.
        if (versionInfo.isPreRelease()) {
            return RiskLevel.HIGH; // Pre-releases are generally risky
        }

        if (analysis.getPotentialNewCves() > 0) {
            return analysis.getPotentialNewCves() > 2 ? RiskLevel.HIGH : RiskLevel.MEDIUM;
        }

        LocalDateTime publishDate = versionInfo.getPublishedDate();
        if (publishDate != null && publishDate.isAfter(LocalDateTime.now().minusDays(30))) {
            return RiskLevel.MEDIUM; // Very recent releases have some risk
        }

        return analysis.getCvesResolved() > 0 ? RiskLevel.LOW : RiskLevel.MEDIUM;
    }

    /**
     * Calculates confidence score for recommendations
     */
    private double calculateConfidenceScore(VersionAnalysis analysis, ScanResult.DependencyResult currentDep,
                                          MavenCentralClient.VersionInfo versionInfo) {
        // Worked example: a stable release (+0.2) resolving 2 CVEs (+0.2) with 1 new CVE (-0.1),
        // released more than 30 days ago (+0.1), scores 0.9. The raw sum can reach 1.1 and drop to
        // 0.1 before the clamp below.
        double score = 0.5; // Base score

        // Factors that increase confidence:
        if (!versionInfo.isPreRelease()) score += 0.2;
        if (analysis.getCvesResolved() > 0) score += Math.min(0.3, analysis.getCvesResolved() * 0.1);

        // Factors that decrease confidence:
        if (analysis.getPotentialNewCves() > 0) score -= Math.min(0.4, analysis.getPotentialNewCves() * 0.1);
        LocalDateTime publishDate = versionInfo.getPublishedDate();
        if (publishDate != null && publishDate.isBefore(LocalDateTime.now().minusDays(30))) score += 0.1; // Not too new

        // Clamped to the 0.0 to 1.0 range.
        return Math.max(0.0, Math.min(1.0, score));
    }

    /**
     * Generates human-readable reason for the update recommendation
     */
    private String generateUpdateReason(VersionAnalysis analysis) {
        // Joins up to three parts in a fixed order. For example, 2 resolved, 1 new and a
        // pre-release give "Resolves 2 CVE(s), but introduces 1 potential new CVE(s). Pre-release
        // version - use with caution".
        StringBuilder reason = new StringBuilder();

        if (analysis.getCvesResolved() > 0) {
            reason.append("Resolves ").append(analysis.getCvesResolved()).append(" CVE(s)");
        }

        if (analysis.getPotentialNewCves() > 0) {
            if (reason.length() > 0) reason.append(", but ");
            reason.append("introduces ").append(analysis.getPotentialNewCves()).append(" potential new CVE(s)");
        }

        if (analysis.isPreRelease()) {
            if (reason.length() > 0) reason.append(". ");
            reason.append("Pre-release version - use with caution");
        }

        if (reason.length() == 0) {
            reason.append("No significant security impact identified");
        }

        return reason.toString();
    }

    /**
     * Finds the best version update based on analysis results
     */
    private VersionAnalysis findBestVersionUpdate(List<VersionAnalysis> analyses) {
        // Excludes HIGH risk (pre-releases or more than 2 new CVEs) and ranks by resolved minus
        // new plus confidence. For example, 2 resolved, 0 new and 0.9 (score 2.9) beats 3
        // resolved, 1 new and 0.7 (score 2.7).
        if (analyses.isEmpty()) return null;

        return analyses.stream()
            .filter(analysis -> analysis.getRiskLevel() != RiskLevel.HIGH)
            .max((a1, a2) -> {
                // Score based on: CVEs resolved - potential new CVEs + confidence
                double score1 = a1.getCvesResolved() - a1.getPotentialNewCves() + a1.getConfidenceScore();
                double score2 = a2.getCvesResolved() - a2.getPotentialNewCves() + a2.getConfidenceScore();
                return Double.compare(score1, score2);
            })
            .orElse(null);
    }

    /**
     * The default branch is not reached by the three current constants. A null depth throws a
     * NullPointerException at the switch.
     */
    private int getMaxVersionsForDepth() {
        switch (analysisDepth) {
            case QUICK: return 1;
            case STANDARD: return 3;
            case COMPREHENSIVE: return 5;
            default: return 3;
        }
    }

    /**
     * Processes and categorizes recommendations
     */
    private void processRecommendations(List<DependencyUpdateRecommendation> recommendations,
                                       PredictiveAnalysisReport report) {
        // SAFE_UPDATE and BENEFICIAL_UPDATE are counted together as safe, and only they add to the
        // CVE totals and the top list. RISKY_UPDATE is only counted, and the remaining types count
        // as having no safe update.
        int safeUpdates = 0;
        int riskyUpdates = 0;
        int noSafeUpdates = 0;
        int totalResolvableCves = 0;
        int potentialNewCves = 0;

        List<DependencyUpdateRecommendation> topRecommendations = new ArrayList<>();

        for (DependencyUpdateRecommendation rec : recommendations) {
            // Entries that are null or have no type are left out of every count.
            if (rec == null || rec.getRecommendationType() == null) continue;

            switch (rec.getRecommendationType()) {
                case SAFE_UPDATE:
                case BENEFICIAL_UPDATE:
                    safeUpdates++;
                    totalResolvableCves += rec.getCvesResolved();
                    potentialNewCves += rec.getPotentialNewCves();
                    topRecommendations.add(rec);
                    break;
                case RISKY_UPDATE:
                    riskyUpdates++;
                    break;
                case NO_SAFE_UPDATE:
                case NO_SECURITY_BENEFIT:
                case ANALYSIS_FAILED:
                    noSafeUpdates++;
                    break;
            }
        }

        // Sort recommendations by impact (CVEs resolved - potential new CVEs)
        topRecommendations.sort((r1, r2) -> {
            int impact1 = r1.getCvesResolved() - r1.getPotentialNewCves();
            int impact2 = r2.getCvesResolved() - r2.getPotentialNewCves();
            // List.sort is stable, so ties keep their dependency order. For example, 3 resolved
            // with 1 new (net 2) ranks above 1 resolved with 0 new (net 1).
            return Integer.compare(impact2, impact1); // Descending order
        });

        report.setSafeUpdatesCount(safeUpdates);
        report.setRiskyUpdatesCount(riskyUpdates);
        report.setNoSafeUpdatesCount(noSafeUpdates);
        report.setTotalResolvableCves(totalResolvableCves);
        report.setPotentialNewCves(potentialNewCves);
        // The full list is stored in collection order, unsorted; only the top list is ranked.
        report.setRecommendations(recommendations);
        // Set top 10 recommendations
        report.setTopRecommendations(topRecommendations.stream()
            .limit(10)
            .collect(Collectors.toList()));
    }

    /**
     * Shuts down the engine and releases resources
     */
    public void shutdown() {
        // After this call, the pool rejects the tasks submitted by analyzeDependencyUpdates, so
        // the engine cannot be reused. Running tasks get 30 seconds to finish before they are
        // interrupted.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // Getters and setters
    public AnalysisDepth getAnalysisDepth() { return analysisDepth; }
    /**
     * Read by each task while it runs and copied into the report at the start of each analysis.
     */
    public void setAnalysisDepth(AnalysisDepth analysisDepth) { this.analysisDepth = analysisDepth; }

    public String getSeverityThreshold() { return severityThreshold; }
    public void setSeverityThreshold(String severityThreshold) { this.severityThreshold = severityThreshold; }

    public int getMaxConcurrentAnalysis() { return maxConcurrentAnalysis; }
    /**
     * Only read by the constructor, so changing it later does not resize the existing pool.
     */
    public void setMaxConcurrentAnalysis(int maxConcurrentAnalysis) { this.maxConcurrentAnalysis = maxConcurrentAnalysis; }

    public int getAnalysisTimeoutMinutes() { return analysisTimeoutMinutes; }
    /**
     * Takes effect on the next collection loop in analyzeDependencyUpdates.
     */
    public void setAnalysisTimeoutMinutes(int analysisTimeoutMinutes) { this.analysisTimeoutMinutes = analysisTimeoutMinutes; }
}
