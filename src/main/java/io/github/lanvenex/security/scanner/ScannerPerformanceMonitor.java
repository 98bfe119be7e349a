/*
 * Collects timing, throughput and cache figures from security scanners and turns them into logs,
 * reports, alerts and tuning hints. Callers report each scan through recordScanStart and then
 * recordScanCompletion or recordScanFailure. These update per-scanner ScannerMetrics counters,
 * global totals fed only by completions, and a bounded per-scanner list of PerformanceSample
 * entries. generatePerformanceReport, getActiveAlerts and generateOptimizationSuggestions read
 * those shared maps on demand and build fresh result objects on each call. A two-thread scheduler
 * started by the constructor logs a summary every five minutes and drops samples older than a day,
 * running until shutdown is called.
 */
package io.github.lanvenex.security.scanner;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance monitoring and optimization component for security scanning.
 * 
 * <p>Provides performance tracking, resource utilization monitoring,
 * alerts and optimization recommendations for vulnerability scanning operations.</p>
 * 
 * <p>Features:</p>
 * <ul>
 *   <li>Performance metrics collection</li>
 *   <li>Resource utilization tracking</li>
 *   <li>Optimization recommendations</li>
 *   <li>Performance trend detection</li>
 * </ul>
 */
public class ScannerPerformanceMonitor {
    
    private static final Logger logger = LoggerFactory.getLogger(ScannerPerformanceMonitor.class);
    
    /**
     * Runs the two periodic tasks set up in startPeriodicMonitoring; with two threads the summary
     * and the cleanup can run at the same time.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * One ScannerMetrics per scanner id, created lazily by getOrCreateMetrics and never removed
     * here; a concurrent map, so recording threads and report readers can use it together.
     */
    private final Map<String, ScannerMetrics> scannerMetrics;
    /**
     * Per-scanner sample lists, each a synchronized list capped at MAX_HISTORY_SIZE entries and
     * pruned of entries older than 24 hours by cleanOldSamples; the oldest sample sits at index 0.
     */
    private final Map<String, List<PerformanceSample>> performanceHistory;
    /**
     * Global totals are raised only in recordScanCompletion, so every global average below covers
     * successful scans alone, while per-scanner averages also count failures.
     */
    private final AtomicLong totalScansProcessed = new AtomicLong(0);
    private final AtomicLong totalScanTimeMs = new AtomicLong(0);
    /**
     * A LongAdder suits a counter that many threads add to and that is only summed when reports or
     * summaries are built.
     */
    private final LongAdder totalVulnerabilitiesFound = new LongAdder();
    
    // Performance thresholds
    private static final long SLOW_SCAN_THRESHOLD_MS = 30000; // 30 seconds
    /**
     * Averages and samples below this fraction count as low; generateOptimizationSuggestions uses
     * its own higher 0.7 cut-off instead.
     */
    private static final double LOW_CACHE_HIT_RATE_THRESHOLD = 0.6; // 60%
    /**
     * Per-scanner sample cap; when an add takes a list past it, the oldest entry is dropped so the
     * list stays at this size.
     */
    private static final int MAX_HISTORY_SIZE = 1000;
    
    /**
     * Building an instance starts the scheduler at once, so each instance holds live pool threads
     * until shutdown is called.
     */
    public ScannerPerformanceMonitor() {
        this.scheduler = Executors.newScheduledThreadPool(2);
        this.scannerMetrics = new ConcurrentHashMap<>();
        this.performanceHistory = new ConcurrentHashMap<>();
        
        // Start periodic monitoring
        startPeriodicMonitoring();
    }
    
    /**
     * Records the start of a scanning operation.
     * 
     * @param scannerId Scanner identifier
     * @param projectPath Project being scanned
     * @param dependencyCount Number of dependencies
     */
    public void recordScanStart(String scannerId, String projectPath, int dependencyCount) {
        // Input validation to handle malformed input gracefully
        if (scannerId == null || projectPath == null) {
            // Returning early keeps a null id out of the ConcurrentHashMap, which rejects null
            // keys, and opens no session for a null path.
            logger.warn("Invalid input for recordScanStart: scannerId={}, projectPath={}", scannerId, projectPath);
            return;
        }
        
        // Two starts for the same project add two sessions; each later completion or failure for
        // that path ends only one of them.
        ScannerMetrics metrics = getOrCreateMetrics(scannerId);
        ScanSession session = new ScanSession(projectPath, dependencyCount, System.currentTimeMillis());
        metrics.addActiveSession(session);
        
        logger.debug("Scan started - Scanner: {}, Project: {}, Dependencies: {}", 
            scannerId, projectPath, dependencyCount);
    }
    
    /**
     * Records the completion of a scanning operation.
     * 
     * @param scannerId Scanner identifier
     * @param projectPath Project that was scanned
     * @param durationMs Scan duration in milliseconds
     * @param vulnerabilitiesFound Number of vulnerabilities found
     * @param scanDetails Additional scan details
     */
    public void recordScanCompletion(String scannerId, String projectPath, long durationMs, 
                                   int vulnerabilitiesFound, ScanCompletionDetails scanDetails) {
        // The per-scanner counters are updated before the global totals and the sample, so a
        // report read in between can show the scanner one scan ahead of the totals.
        ScannerMetrics metrics = getOrCreateMetrics(scannerId);
        metrics.recordScanCompletion(durationMs, vulnerabilitiesFound, scanDetails);
        // A completion for a project with no open session still counts; the session removal then
        // simply finds nothing.
        metrics.removeActiveSession(projectPath);
        
        // Update global metrics
        totalScansProcessed.incrementAndGet();
        // Adds the run time to the global sum later divided by the completion count, e.g. runs of
        // 2000 ms and 4000 ms give a 3000 ms global average.
        totalScanTimeMs.addAndGet(durationMs);
        totalVulnerabilitiesFound.add(vulnerabilitiesFound);
        
        // Record performance sample
        PerformanceSample sample = new PerformanceSample(
            LocalDateTime.now(),
            scannerId,
            projectPath,
            durationMs,
            scanDetails.getDependenciesScanned(),
            vulnerabilitiesFound,
            scanDetails.getCacheHitRate(),
            scanDetails.getThroughput()
        );
        
        // The sample goes into the scanner's history, which feeds both the trend and the recent
        // samples in generatePerformanceReport.
        addPerformanceSample(scannerId, sample);
        
        // Check for performance issues
        checkPerformanceAlerts(scannerId, sample);
        
        // Throughput is preformatted to one decimal because SLF4J placeholders would print the raw
        // double.
        logger.info("Scan completed - Scanner: {}, Duration: {}ms, Vulnerabilities: {}, Throughput: {} deps/sec",
            scannerId, durationMs, vulnerabilitiesFound, String.format("%.1f", scanDetails.getThroughput()));
    }
    
    /**
     * Records a scanning failure.
     * 
     * @param scannerId Scanner identifier
     * @param projectPath Project that failed to scan
     * @param durationMs Duration before failure
     * @param errorMessage Error that occurred
     * @param exception Exception details
     */
    public void recordScanFailure(String scannerId, String projectPath, long durationMs, 
                                String errorMessage, Exception exception) {
        // A failure raises the scanner's total and failed counts and its duration sum, but records
        // no throughput, cache rate or sample, and leaves the global totals untouched.
        ScannerMetrics metrics = getOrCreateMetrics(scannerId);
        metrics.recordScanFailure(durationMs, errorMessage, exception);
        metrics.removeActiveSession(projectPath);
        
        logger.warn("Scan failed - Scanner: {}, Project: {}, Duration: {}ms, Error: {}",
            scannerId, projectPath, durationMs, errorMessage);
    }
    
    /**
     * Gets current performance report for all scanners.
     * 
     * @return Comprehensive performance report
     */
    public EnterprisePerformanceReport generatePerformanceReport() {
        // Each call builds a new report from the live counters; those keep moving, so its figures
        // are read at slightly different moments.
        EnterprisePerformanceReport report = new EnterprisePerformanceReport();
        
        // Overall metrics
        long totalScans = totalScansProcessed.get();
        // With no completions the overall fields keep their zero defaults instead of dividing by
        // zero.
        if (totalScans > 0) {
            report.setTotalScansProcessed(totalScans);
            // This is long division, so the fraction is dropped: 2501 ms over 2 scans gives 1250.
            report.setAverageScanDurationMs(totalScanTimeMs.get() / totalScans);
            report.setAverageVulnerabilitiesPerScan(totalVulnerabilitiesFound.doubleValue() / totalScans);
        }
        
        // Calculate overall throughput
        double totalHours = totalScanTimeMs.get() / (1000.0 * 60 * 60);
        // Scans per hour of summed scan time, not wall-clock time: 4 scans totalling 30 minutes
        // give 0.5 hours and 8 scans per hour.
        if (totalHours > 0) {
            report.setOverallThroughputScansPerHour(totalScans / totalHours);
        }
        
        // Scanner-specific metrics
        Map<String, ScannerPerformanceDetails> scannerDetails = new HashMap<>();
        // Scanners that only failed or only started still get an entry, with the zero averages
        // ScannerMetrics returns for them.
        for (Map.Entry<String, ScannerMetrics> entry : scannerMetrics.entrySet()) {
            String scannerId = entry.getKey();
            ScannerMetrics metrics = entry.getValue();
            
            ScannerPerformanceDetails details = new ScannerPerformanceDetails();
            details.setScannerId(scannerId);
            details.setTotalScans(metrics.getTotalScans());
            details.setSuccessfulScans(metrics.getSuccessfulScans());
            details.setFailedScans(metrics.getFailedScans());
            details.setAverageDurationMs(metrics.getAverageDurationMs());
            details.setAverageThroughput(metrics.getAverageThroughput());
            details.setAverageCacheHitRate(metrics.getAverageCacheHitRate());
            details.setSuccessRate(metrics.getSuccessRate());
            
            // Performance trend
            List<PerformanceSample> history = performanceHistory.get(scannerId);
            // A scanner with no completed samples, or whose samples were all pruned, keeps a null
            // trend and null recent samples.
            if (history != null && !history.isEmpty()) {
                // Held while reading, so completions and the cleanup wait for this snapshot.
                synchronized (history) {
                    details.setPerformanceTrend(calculatePerformanceTrend(history));
                    // This keeps up to the last ten samples, copied out of the stored history.
                    details.setRecentSamples(new ArrayList<>(history.subList(Math.max(0, history.size() - 10), history.size())));
                }
            }
            
            scannerDetails.put(scannerId, details);
        }
        
        // Recommendations are built from the per-scanner details just gathered, so they match this
        // report's figures rather than a later read.
        report.setScannerPerformance(scannerDetails);
        
        // Performance recommendations
        report.setRecommendations(generatePerformanceRecommendations(scannerDetails));
        
        // System resource metrics
        report.setSystemMetrics(collectSystemMetrics());
        
        return report;
    }
    
    /**
     * Gets performance alerts and warnings.
     * 
     * @return List of active performance alerts
     */
    public List<PerformanceAlert> getActiveAlerts() {
        // Alerts are computed fresh on every call from the running averages; nothing is stored, so
        // an alert stops appearing once the average recovers.
        List<PerformanceAlert> alerts = new ArrayList<>();
        
        for (Map.Entry<String, ScannerMetrics> entry : scannerMetrics.entrySet()) {
            String scannerId = entry.getKey();
            ScannerMetrics metrics = entry.getValue();
            // A scanner with no finished scan yet has no rates to judge.
            if (metrics.getTotalScans() == 0) {
                continue;
            }
            
            // Check success rate
            if (metrics.getSuccessRate() < 0.9) {
                // Fires below 90 percent success, e.g. 8 of 10 scans gives 0.8 and the text High
                // failure rate: 20.0%; 9 of 10 is exactly 0.9 and does not fire.
                alerts.add(new PerformanceAlert(
                    PerformanceAlert.AlertType.HIGH_FAILURE_RATE,
                    scannerId,
                    "High failure rate: " + String.format("%.1f%%", (1 - metrics.getSuccessRate()) * 100),
                    LocalDateTime.now()
                ));
            }
            
            // Check average duration
            if (metrics.getAverageDurationMs() > SLOW_SCAN_THRESHOLD_MS) {
                // Compares the per-scanner average, which includes failed runs, so long-running
                // failures can raise this alert too.
                alerts.add(new PerformanceAlert(
                    PerformanceAlert.AlertType.SLOW_PERFORMANCE,
                    scannerId,
                    "Average scan duration exceeds threshold: " + metrics.getAverageDurationMs() + "ms",
                    LocalDateTime.now()
                ));
            }
            
            // Check cache hit rate
            if (metrics.getAverageCacheHitRate() < LOW_CACHE_HIT_RATE_THRESHOLD) {
                // The cache average counts successful scans only, so a scanner whose scans all
                // failed averages 0 and raises this alert.
                alerts.add(new PerformanceAlert(
                    PerformanceAlert.AlertType.LOW_CACHE_EFFICIENCY,
                    scannerId,
                    "Low cache hit rate: " + String.format("%.1f%%", metrics.getAverageCacheHitRate() * 100),
                    LocalDateTime.now()
                ));
            }
        }
        
        return alerts;
    }
    
    /**
     * Gets performance optimization suggestions.
     * 
     * @return Optimization suggestions based on performance analysis
     */
    public OptimizationSuggestions generateOptimizationSuggestions() {
        // Suggestions are grouped per scanner id; a scanner meeting no condition gets no entry in
        // the map.
        OptimizationSuggestions suggestions = new OptimizationSuggestions();
        
        for (Map.Entry<String, ScannerMetrics> entry : scannerMetrics.entrySet()) {
            String scannerId = entry.getKey();
            ScannerMetrics metrics = entry.getValue();
            if (metrics.getTotalScans() == 0) {
                continue;
            }
            
            // Thread pool optimization
            if (metrics.getAverageThroughput() < 5.0) {
                // Throughput is the mean of the reported per-scan values, e.g. 3.2 and 5.0
                // deps/sec average 4.1, which is under 5.0 and adds this hint.
                suggestions.addSuggestion(scannerId, 
                    OptimizationSuggestions.SuggestionType.INCREASE_THREADS,
                    "Consider increasing thread pool size to improve throughput");
            }
            
            // Cache optimization
            if (metrics.getAverageCacheHitRate() < 0.7) {
                // Uses 0.7, above the alert cut-off of 0.6, so a rate of 0.65 gets a suggestion
                // but no alert while 0.55 gets both.
                suggestions.addSuggestion(scannerId,
                    OptimizationSuggestions.SuggestionType.OPTIMIZE_BATCH_SIZE,
                    "Consider adjusting batch size to improve cache efficiency");
            }
            
            // Memory optimization
            if (metrics.getAverageDurationMs() > 60000) { // 1 minute
                // Averages past 60000 ms are also past the 30000 ms slow-scan threshold, so a
                // scanner getting this hint also meets the SLOW_PERFORMANCE alert condition.
                suggestions.addSuggestion(scannerId,
                    OptimizationSuggestions.SuggestionType.INCREASE_MEMORY,
                    "Long scan times may indicate insufficient memory allocation");
            }
        }
        
        return suggestions;
    }
    
    /**
     * Starts periodic monitoring and cleanup tasks.
     */
    private void startPeriodicMonitoring() {
        // Log performance summary every 5 minutes
        scheduler.scheduleAtFixedRate(this::logPerformanceSummary, 5, 5, TimeUnit.MINUTES);
        
        // Cleanup old samples every hour
        scheduler.scheduleAtFixedRate(this::cleanOldSamples, 1, 1, TimeUnit.HOURS);
    }
    
    /**
     * Logs periodic performance summary.
     */
    private void logPerformanceSummary() {
        // Runs on a scheduler thread; an exception thrown here would stop later runs, since
        // scheduleAtFixedRate suppresses a task after it throws. The early return skips the log
        // until a scan has completed.
        long totalScans = totalScansProcessed.get();
        if (totalScans == 0) return;
        
        // Casting to double keeps the fraction here, unlike the long division in
        // generatePerformanceReport.
        double avgScanTime = (double) totalScanTimeMs.get() / totalScans;
        double avgVulnsPerScan = totalVulnerabilitiesFound.doubleValue() / totalScans;
        
        logger.info("Performance Summary - Total Scans: {}, Avg Duration: {}ms, Avg Vulns/Scan: {}",
            totalScans, String.format("%.1f", avgScanTime), String.format("%.1f", avgVulnsPerScan));
        
        // Lists every scanner known so far, including ones with no finished scan, which print
        // zeros.
        for (Map.Entry<String, ScannerMetrics> entry : scannerMetrics.entrySet()) {
            ScannerMetrics metrics = entry.getValue();
            logger.info("Scanner '{}': {} scans, {}% success rate, {}ms avg duration, {} deps/sec throughput",
                entry.getKey(), metrics.getTotalScans(), 
                String.format("%.1f", metrics.getSuccessRate() * 100),
                String.format("%.1f", metrics.getAverageDurationMs()),
                String.format("%.1f", metrics.getAverageThroughput()));
        }
    }
    
    /**
     * Cleans old performance samples to prevent memory growth.
     */
    private void cleanOldSamples() {
        // Samples carry LocalDateTime.now() from their completion, so anything older than 24 hours
        // at this run is dropped; with the hourly schedule a sample can remain for up to about 25
        // hours.
        LocalDateTime cutoff = LocalDateTime.now().minus(24, ChronoUnit.HOURS);
        
        for (List<PerformanceSample> samples : performanceHistory.values()) {
            // removeIf on a synchronized list runs under the list's own lock, so it does not
            // interleave with adds or the report's synchronized read. Emptied lists stay in the
            // map.
            samples.removeIf(sample -> sample.getTimestamp().isBefore(cutoff));
        }
    }
    
    /**
     * Gets or creates metrics for a scanner.
     */
    private ScannerMetrics getOrCreateMetrics(String scannerId) {
        // computeIfAbsent on the concurrent map builds the ScannerMetrics at most once per id, so
        // concurrent first calls share one instance.
        return scannerMetrics.computeIfAbsent(scannerId, k -> new ScannerMetrics(k));
    }
    
    /**
     * Adds a performance sample with size limit.
     */
    private void addPerformanceSample(String scannerId, PerformanceSample sample) {
        // computeIfAbsent creates the per-scanner list once, even when two completions for a new
        // scanner arrive together. The list is synchronized, as completions, the cleanup and
        // reports reach it from different threads.
        performanceHistory.computeIfAbsent(scannerId, k -> Collections.synchronizedList(new ArrayList<>())).add(sample);
        
        // The list is fetched again after the add; the map never removes entries, so this is the
        // list just added to.
        List<PerformanceSample> samples = performanceHistory.get(scannerId);
        // Each add grows the list by one and this drops one, so after the 1001st sample the first
        // one recorded is discarded and 1000 remain.
        if (samples.size() > MAX_HISTORY_SIZE) {
            samples.remove(0);
        }
    }
    
    /**
     * Checks for performance alerts based on sample.
     */
    private void checkPerformanceAlerts(String scannerId, PerformanceSample sample) {
        // These checks only log warnings per sample; the alert objects from getActiveAlerts come
        // from averages instead.
        if (sample.getDurationMs() > SLOW_SCAN_THRESHOLD_MS) {
            logger.warn("Slow scan detected - Scanner: {}, Duration: {}ms, Project: {}",
                scannerId, sample.getDurationMs(), sample.getProjectPath());
        }
        
        if (sample.getCacheHitRate() < LOW_CACHE_HIT_RATE_THRESHOLD) {
            logger.warn("Low cache hit rate - Scanner: {}, Hit Rate: {}%, Project: {}",
                scannerId, String.format("%.1f", sample.getCacheHitRate() * 100), sample.getProjectPath());
        }
        
        // The per-sample throughput warning uses 2.0 deps/sec, separate from the 5.0 used for
        // suggestions.
        if (sample.getThroughput() < 2.0) { // Low throughput threshold
            logger.warn("Low throughput - Scanner: {}, Throughput: {} deps/sec, Project: {}",
                scannerId, String.format("%.1f", sample.getThroughput()), sample.getProjectPath());
        }
    }
    
    /**
     * Calculates performance trend from historical samples.
     */
    private PerformanceTrend calculatePerformanceTrend(List<PerformanceSample> history) {
        // Fewer than five samples cannot fill the recent window, so the trend defaults to STABLE.
        if (history.size() < 5) return PerformanceTrend.STABLE;
        
        // Calculate trend from recent vs. historical data
        List<PerformanceSample> recent = history.subList(history.size() - 5, history.size());
        // The baseline is the oldest samples, at most 20 of them, not the ones just before the
        // recent window: with 12 samples, recent is indexes 7 to 11 and the baseline 0 to 6; with
        // 30, the baseline is 0 to 19 and 20 to 24 are left out.
        List<PerformanceSample> historical = history.subList(0, Math.min(20, history.size() - 5));
        
        double recentAvgDuration = recent.stream().mapToLong(PerformanceSample::getDurationMs).average().orElse(0);
        double historicalAvgDuration = historical.stream().mapToLong(PerformanceSample::getDurationMs).average().orElse(0);
        
        // Also covers exactly five samples, where the baseline is empty and its average falls back
        // to 0, and so avoids dividing by zero.
        if (historicalAvgDuration == 0) return PerformanceTrend.STABLE;
        
        // Relative change in mean duration: a baseline of 1000 ms and a recent mean of 1300 ms
        // give 0.3, which is DEGRADING because longer scans count as worse.
        double change = (recentAvgDuration - historicalAvgDuration) / historicalAvgDuration;
        
        // Both bounds are exclusive: a change of exactly 0.2 or -0.2 stays STABLE.
        if (change > 0.2) return PerformanceTrend.DEGRADING;
        if (change < -0.2) return PerformanceTrend.IMPROVING;
        return PerformanceTrend.STABLE;
    }
    
    /**
     * Generates performance recommendations based on metrics.
     */
    private List<String> generatePerformanceRecommendations(Map<String, ScannerPerformanceDetails> scannerDetails) {
        List<String> recommendations = new ArrayList<>();
        
        // Overall performance recommendations
        long totalScans = totalScansProcessed.get();
        // No recommendations are produced before the first completed scan, even if scanners have
        // already failed.
        if (totalScans > 0) {
            double avgDuration = (double) totalScanTimeMs.get() / totalScans;
            if (avgDuration > SLOW_SCAN_THRESHOLD_MS) {
                recommendations.add("Consider increasing memory allocation or thread pool size to improve overall scan performance");
            }
            
            // Check for uneven scanner performance
            double maxThroughput = scannerDetails.values().stream()
                .mapToDouble(ScannerPerformanceDetails::getAverageThroughput)
                .max().orElse(0);
            double minThroughput = scannerDetails.values().stream()
                .mapToDouble(ScannerPerformanceDetails::getAverageThroughput)
                .min().orElse(0);
            
            // Flags a spread of more than double, e.g. 12 and 5 deps/sec since 12 > 10. A scanner
            // with no successful scan averages 0 throughput, so any other scanner with positive
            // throughput then triggers this.
            if (maxThroughput > minThroughput * 2) {
                recommendations.add("Uneven performance detected across scanners - consider load balancing optimization");
            }
        }
        
        return recommendations;
    }
    
    /**
     * Collects current system resource metrics.
     */
    private SystemMetrics collectSystemMetrics() {
        // Runtime figures are read at call time and describe the whole JVM, not just scanning.
        Runtime runtime = Runtime.getRuntime();
        
        // Byte counts are divided by 1048576 with integer division, so 1610612736 bytes becomes
        // 1536 MB and any remainder under a megabyte is dropped.
        return new SystemMetrics(
            runtime.totalMemory() / (1024 * 1024), // MB
            runtime.freeMemory() / (1024 * 1024), // MB
            runtime.maxMemory() / (1024 * 1024), // MB
            runtime.availableProcessors(),
            System.currentTimeMillis()
        );
    }
    
    /**
     * Shuts down the performance monitor.
     */
    public void shutdown() {
        try {
            scheduler.shutdown();
            // Lets running tasks finish for up to ten seconds, then interrupts whatever is still
            // running; the record methods keep working afterwards, but the periodic tasks stop.
            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
            logger.info("Scanner performance monitor shutdown completed");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            logger.warn("Performance monitor shutdown interrupted", e);
        }
    }
    
    // Supporting classes
    
    public enum PerformanceTrend {
        /**
         * Chosen by calculatePerformanceTrend from the relative change in mean scan duration.
         */
        IMPROVING, STABLE, DEGRADING
    }
    
    /**
     * One started scan, held in ScannerMetrics.activeSessions until a completion or failure for
     * the same project path removes it.
     */
    public static class ScanSession {
        private final String projectPath;
        private final int dependencyCount;
        private final long startTimeMs;
        
        public ScanSession(String projectPath, int dependencyCount, long startTimeMs) {
            this.projectPath = projectPath;
            this.dependencyCount = dependencyCount;
            this.startTimeMs = startTimeMs;
        }
        
        public String getProjectPath() { return projectPath; }
        public int getDependencyCount() { return dependencyCount; }
        public long getStartTimeMs() { return startTimeMs; }
    }
    
    /**
     * Caller-supplied results of one successful scan; the cache hit rate is treated as a fraction
     * from 0 to 1, since it is compared to 0.6 and multiplied by 100 for display, and throughput
     * as dependencies per second.
     */
    public static class ScanCompletionDetails {
        private final int dependenciesScanned;
        private final double cacheHitRate;
        private final double throughput;
        private final Map<String, Object> additionalMetrics;
        
        public ScanCompletionDetails(int dependenciesScanned, double cacheHitRate, double throughput) {
            this.dependenciesScanned = dependenciesScanned;
            this.cacheHitRate = cacheHitRate;
            this.throughput = throughput;
            // Starts empty, and getAdditionalMetrics returns this same map, so callers fill it in
            // place.
            this.additionalMetrics = new HashMap<>();
        }
        
        public int getDependenciesScanned() { return dependenciesScanned; }
        public double getCacheHitRate() { return cacheHitRate; }
        public double getThroughput() { return throughput; }
        public Map<String, Object> getAdditionalMetrics() { return additionalMetrics; }
    }
    
    /**
     * Unchanging record of one completed scan; its timestamp drives the 24-hour cleanup and its
     * duration drives the trend.
     */
    public static class PerformanceSample {
        private final LocalDateTime timestamp;
        private final String scannerId;
        private final String projectPath;
        private final long durationMs;
        private final int dependenciesScanned;
        private final int vulnerabilitiesFound;
        private final double cacheHitRate;
        private final double throughput;
        
        public PerformanceSample(LocalDateTime timestamp, String scannerId, String projectPath,
                               long durationMs, int dependenciesScanned, int vulnerabilitiesFound,
                               double cacheHitRate, double throughput) {
            this.timestamp = timestamp;
            this.scannerId = scannerId;
            this.projectPath = projectPath;
            this.durationMs = durationMs;
            this.dependenciesScanned = dependenciesScanned;
            this.vulnerabilitiesFound = vulnerabilitiesFound;
            this.cacheHitRate = cacheHitRate;
            this.throughput = throughput;
        }
        
        // Getters
        public LocalDateTime getTimestamp() { return timestamp; }
        public String getScannerId() { return scannerId; }
        public String getProjectPath() { return projectPath; }
        public long getDurationMs() { return durationMs; }
        public int getDependenciesScanned() { return dependenciesScanned; }
        public int getVulnerabilitiesFound() { return vulnerabilitiesFound; }
        public double getCacheHitRate() { return cacheHitRate; }
        public double getThroughput() { return throughput; }
    }
    
    /**
     * Per-scanner running totals kept in atomic counters so concurrent recordings need no lock;
     * averages are worked out on each read.
     */
    public static class ScannerMetrics {
        private final String scannerId;
        private final AtomicInteger totalScans = new AtomicInteger(0);
        private final AtomicInteger successfulScans = new AtomicInteger(0);
        private final AtomicInteger failedScans = new AtomicInteger(0);
        private final AtomicLong totalDurationMs = new AtomicLong(0);
        private final AtomicLong totalThroughput = new AtomicLong(0);
        /**
         * Throughput and cache rate are summed as longs scaled by 1000, since the atomic types
         * hold no doubles: a rate of 0.8567 adds 856 and the rest is lost.
         */
        private final AtomicLong totalCacheHitRate = new AtomicLong(0);
        /**
         * A plain ArrayList, so every access goes through synchronized (activeSessions).
         */
        private final List<ScanSession> activeSessions = new ArrayList<>();
        
        public ScannerMetrics(String scannerId) {
            this.scannerId = scannerId;
        }
        
        public void addActiveSession(ScanSession session) {
            synchronized (activeSessions) {
                activeSessions.add(session);
            }
        }
        
        /**
         * Ends the oldest open session of the project, if any.
         */
        public void removeActiveSession(String projectPath) {
            // Sessions are appended in start order, so findFirst gets the oldest match. The lock
            // spans search and removal, so two completions cannot pick the same session, and since
            // ScanSession does not override equals, remove drops that exact instance.
            synchronized (activeSessions) {
                activeSessions.stream().filter(s -> s.getProjectPath().equals(projectPath)).findFirst()
                    .ifPresent(activeSessions::remove);
            }
        }
        
        public void recordScanCompletion(long durationMs, int vulnerabilitiesFound, ScanCompletionDetails details) {
            totalScans.incrementAndGet();
            // Completions raise both the total and the successful count, while failures raise
            // total and failed, so once each call finishes successful plus failed equals total.
            successfulScans.incrementAndGet();
            totalDurationMs.addAndGet(durationMs);
            // The cast truncates toward zero: a throughput of 4.56789 is stored as 4567, read back
            // as 4.567.
            totalThroughput.addAndGet((long)(details.getThroughput() * 1000));
            totalCacheHitRate.addAndGet((long)(details.getCacheHitRate() * 1000));
        }
        
        public void recordScanFailure(long durationMs, String errorMessage, Exception exception) {
            totalScans.incrementAndGet();
            failedScans.incrementAndGet();
            // Failures add to the duration sum but not to the throughput or cache sums, which are
            // averaged over successful scans only.
            totalDurationMs.addAndGet(durationMs);
        }
        
        // Calculated metrics
        public int getTotalScans() { return totalScans.get(); }
        public int getSuccessfulScans() { return successfulScans.get(); }
        public int getFailedScans() { return failedScans.get(); }
        
        public double getAverageDurationMs() {
            int total = totalScans.get();
            // Divides by all scans, failures included: a 10000 ms success and a 2000 ms failure
            // average 6000 ms.
            return total > 0 ? (double) totalDurationMs.get() / total : 0;
        }
        
        public double getAverageThroughput() {
            int successful = successfulScans.get();
            // Undoes the 1000 scale: sums of 3200 and 5000 over two successes give 8200 / 2000 =
            // 4.1; zero successes yield 0 rather than a division by zero.
            return successful > 0 ? (double) totalThroughput.get() / (successful * 1000) : 0;
        }
        
        public double getAverageCacheHitRate() {
            int successful = successfulScans.get();
            // Same scaling as throughput: rates 0.5 and 0.9 store 500 and 900 and average 1400 /
            // 2000 = 0.7.
            return successful > 0 ? (double) totalCacheHitRate.get() / (successful * 1000) : 0;
        }
        
        public double getSuccessRate() {
            int total = totalScans.get();
            // Returns 0 for a scanner with no finished scans; getActiveAlerts skips those, so they
            // do not read as a 100 percent failure rate.
            return total > 0 ? (double) successfulScans.get() / total : 0;
        }
    }
    
    /**
     * Mutable holder filled by generatePerformanceReport; fields left unset keep their defaults,
     * such as zero totals before the first completion.
     */
    public static class EnterprisePerformanceReport {
        private long totalScansProcessed;
        private double averageScanDurationMs;
        private double averageVulnerabilitiesPerScan;
        private double overallThroughputScansPerHour;
        private Map<String, ScannerPerformanceDetails> scannerPerformance;
        private List<String> recommendations;
        private SystemMetrics systemMetrics;
        
        // Getters and Setters
        public long getTotalScansProcessed() { return totalScansProcessed; }
        public void setTotalScansProcessed(long totalScansProcessed) { this.totalScansProcessed = totalScansProcessed; }
        
        public double getAverageScanDurationMs() { return averageScanDurationMs; }
        public void setAverageScanDurationMs(double averageScanDurationMs) { this.averageScanDurationMs = averageScanDurationMs; }
        
        public double getAverageVulnerabilitiesPerScan() { return averageVulnerabilitiesPerScan; }
        public void setAverageVulnerabilitiesPerScan(double averageVulnerabilitiesPerScan) { this.averageVulnerabilitiesPerScan = averageVulnerabilitiesPerScan; }
        
        public double getOverallThroughputScansPerHour() { return overallThroughputScansPerHour; }
        public void setOverallThroughputScansPerHour(double overallThroughputScansPerHour) { this.overallThroughputScansPerHour = overallThroughputScansPerHour; }
        
        public Map<String, ScannerPerformanceDetails> getScannerPerformance() { return scannerPerformance; }
        public void setScannerPerformance(Map<String, ScannerPerformanceDetails> scannerPerformance) { this.scannerPerformance = scannerPerformance; }
        
        public List<String> getRecommendations() { return recommendations; }
        public void setRecommendations(List<String> recommendations) { this.recommendations = recommendations; }
        
        public SystemMetrics getSystemMetrics() { return systemMetrics; }
        public void setSystemMetrics(SystemMetrics systemMetrics) { this.systemMetrics = systemMetrics; }
    }
    
    /**
     * Per-scanner values copied out of ScannerMetrics when the report is built, so later scans do
     * not change them.
     */
    public static class ScannerPerformanceDetails {
        private String scannerId;
        private int totalScans;
        private int successfulScans;
        private int failedScans;
        private double averageDurationMs;
        private double averageThroughput;
        private double averageCacheHitRate;
        private double successRate;
        private PerformanceTrend performanceTrend;
        /**
         * Holds at most ten samples, oldest first, in a list separate from the stored history.
         */
        private List<PerformanceSample> recentSamples;
        
        // Getters and Setters
        public String getScannerId() { return scannerId; }
        public void setScannerId(String scannerId) { this.scannerId = scannerId; }
        
        public int getTotalScans() { return totalScans; }
        public void setTotalScans(int totalScans) { this.totalScans = totalScans; }
        
        public int getSuccessfulScans() { return successfulScans; }
        public void setSuccessfulScans(int successfulScans) { this.successfulScans = successfulScans; }
        
        public int getFailedScans() { return failedScans; }
        public void setFailedScans(int failedScans) { this.failedScans = failedScans; }
        
        public double getAverageDurationMs() { return averageDurationMs; }
        public void setAverageDurationMs(double averageDurationMs) { this.averageDurationMs = averageDurationMs; }
        
        public double getAverageThroughput() { return averageThroughput; }
        public void setAverageThroughput(double averageThroughput) { this.averageThroughput = averageThroughput; }
        
        public double getAverageCacheHitRate() { return averageCacheHitRate; }
        public void setAverageCacheHitRate(double averageCacheHitRate) { this.averageCacheHitRate = averageCacheHitRate; }
        
        public double getSuccessRate() { return successRate; }
        public void setSuccessRate(double successRate) { this.successRate = successRate; }
        
        public PerformanceTrend getPerformanceTrend() { return performanceTrend; }
        public void setPerformanceTrend(PerformanceTrend performanceTrend) { this.performanceTrend = performanceTrend; }
        
        public List<PerformanceSample> getRecentSamples() { return recentSamples; }
        public void setRecentSamples(List<PerformanceSample> recentSamples) { this.recentSamples = recentSamples; }
    }
    
    /**
     * Built on demand by getActiveAlerts; its timestamp is the time of that call, not of the scans
     * that caused it.
     */
    public static class PerformanceAlert {
        private final AlertType alertType;
        private final String scannerId;
        private final String description;
        private final LocalDateTime timestamp;
        
        public enum AlertType {
            HIGH_FAILURE_RATE,
            SLOW_PERFORMANCE,
            LOW_CACHE_EFFICIENCY,
            MEMORY_PRESSURE
        }
        
        public PerformanceAlert(AlertType alertType, String scannerId, String description, LocalDateTime timestamp) {
            this.alertType = alertType;
            this.scannerId = scannerId;
            this.description = description;
            this.timestamp = timestamp;
        }
        
        public AlertType getAlertType() { return alertType; }
        public String getScannerId() { return scannerId; }
        public String getDescription() { return description; }
        public LocalDateTime getTimestamp() { return timestamp; }
        
        @Override
        public String toString() {
            // Gives a one-line form such as HIGH_FAILURE_RATE - scanner-a: High failure rate:
            // 20.0%.
            return alertType + " - " + scannerId + ": " + description;
        }
    }
    
    /**
     * Suggestions per scanner id, filled within one generateOptimizationSuggestions call.
     */
    public static class OptimizationSuggestions {
        public enum SuggestionType {
            INCREASE_THREADS,
            OPTIMIZE_BATCH_SIZE,
            INCREASE_MEMORY,
            TUNE_CACHE
        }
        
        private final Map<String, List<Suggestion>> scannerSuggestions;
        
        public OptimizationSuggestions() {
            this.scannerSuggestions = new HashMap<>();
        }
        
        public void addSuggestion(String scannerId, SuggestionType type, String description) {
            // Creates the scanner's list on its first suggestion; later ones append in the order
            // the checks run.
            scannerSuggestions.computeIfAbsent(scannerId, k -> new ArrayList<>())
                .add(new Suggestion(type, description));
        }
        
        public Map<String, List<Suggestion>> getScannerSuggestions() { return scannerSuggestions; }
        
        public static class Suggestion {
            private final SuggestionType type;
            private final String description;
            
            public Suggestion(SuggestionType type, String description) {
                this.type = type;
                this.description = description;
            }
            
            public SuggestionType getType() { return type; }
            public String getDescription() { return description; }
        }
    }
    
    /**
     * Memory figures in whole megabytes as read from Runtime at report time, plus the
     * epoch-millisecond time of that read.
     */
    public static class SystemMetrics {
        private final long totalMemoryMB;
        private final long freeMemoryMB;
        private final long maxMemoryMB;
        private final int availableProcessors;
        private final long timestamp;
        
        public SystemMetrics(long totalMemoryMB, long freeMemoryMB, long maxMemoryMB, int availableProcessors, long timestamp) {
            this.totalMemoryMB = totalMemoryMB;
            this.freeMemoryMB = freeMemoryMB;
            this.maxMemoryMB = maxMemoryMB;
            this.availableProcessors = availableProcessors;
            this.timestamp = timestamp;
        }
        
        public long getTotalMemoryMB() { return totalMemoryMB; }
        public long getFreeMemoryMB() { return freeMemoryMB; }
        public long getMaxMemoryMB() { return maxMemoryMB; }
        public int getAvailableProcessors() { return availableProcessors; }
        public long getTimestamp() { return timestamp; }
    }
}
