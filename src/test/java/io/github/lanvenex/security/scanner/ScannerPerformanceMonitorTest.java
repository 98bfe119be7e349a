/*
 * Drives ScannerPerformanceMonitor with recorded scan starts, completions and failures, then reads
 * back its active alerts, its optimization suggestions per scanner and its enterprise report. A
 * test first builds the history of one or more named scanners through the helper methods and then
 * checks all three views against it. Alerts are compared as sorted strings so map ordering cannot
 * affect the result.
 */
package io.github.lanvenex.security.scanner;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanvenex.security.scanner.ScannerPerformanceMonitor.OptimizationSuggestions.Suggestion;
import io.github.lanvenex.security.scanner.ScannerPerformanceMonitor.OptimizationSuggestions.SuggestionType;
import io.github.lanvenex.security.scanner.ScannerPerformanceMonitor.PerformanceAlert;
import io.github.lanvenex.security.scanner.ScannerPerformanceMonitor.PerformanceSample;
import io.github.lanvenex.security.scanner.ScannerPerformanceMonitor.PerformanceTrend;
import io.github.lanvenex.security.scanner.ScannerPerformanceMonitor.ScanCompletionDetails;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScannerPerformanceMonitorTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * monitor.
     */
    private final ScannerPerformanceMonitor monitor = new ScannerPerformanceMonitor();

    @AfterEach
    void shutdown() {
        // Each monitor is shut down after its test so nothing it started outlives that test.
        monitor.shutdown();
    }

    /**
     * Records a start and then a successful completion for the same scanner and path. The
     * duration, cache hit rate and throughput are the values the thresholds are tested against.
     */
    private void complete(String scanner, long ms, double cacheHitRate, double throughput) {
        monitor.recordScanStart(scanner, "/p", 10);
        monitor.recordScanCompletion(scanner, "/p", ms, 1, new ScanCompletionDetails(10, cacheHitRate, throughput));
    }

    private List<String> alerts() {
        return monitor.getActiveAlerts().stream().map(PerformanceAlert::toString).sorted().collect(Collectors.toList());
    }

    /**
     * A scanner with no suggestions is missing from the map, so it maps to an empty list here.
     */
    private List<SuggestionType> suggestions(String scanner) {
        return monitor.generateOptimizationSuggestions().getScannerSuggestions().getOrDefault(scanner, List.of())
            .stream().map(Suggestion::getType).collect(Collectors.toList());
    }

    @Test
    void slowFailingScannerIsAlertedAndReported() {
        complete("fast", 1000, 0.9, 10);
        complete("fast", 1000, 0.9, 10);
        // The slow scanner gets a 100000 ms success and a 60000 ms failure. That gives the 80000
        // ms average, one failure in two scans (50%) and a 0.5 hit rate, which together raise the
        // three alerts below.
        complete("slow", 100000, 0.5, 1);
        monitor.recordScanStart("slow", "/p", 10);
        monitor.recordScanFailure("slow", "/p", 60000, "boom", new RuntimeException("boom"));

        assertEquals(List.of(
            "HIGH_FAILURE_RATE - slow: High failure rate: 50.0%",
            "LOW_CACHE_EFFICIENCY - slow: Low cache hit rate: 50.0%",
            "SLOW_PERFORMANCE - slow: Average scan duration exceeds threshold: 80000.0ms"), alerts());
        assertEquals(List.of(SuggestionType.INCREASE_THREADS, SuggestionType.OPTIMIZE_BATCH_SIZE,
            SuggestionType.INCREASE_MEMORY), suggestions("slow"));
        assertEquals(List.of(), suggestions("fast"));

        ScannerPerformanceMonitor.EnterprisePerformanceReport report = monitor.generatePerformanceReport();
        // failures count per scanner but not in the totals: (1000 + 1000 + 100000) / 3
        assertEquals(3, report.getTotalScansProcessed());
        assertEquals(34000, report.getAverageScanDurationMs());
        // The failure counts toward this scanner's scans and success rate, even though the report
        // totals leave it out.
        assertEquals(2, report.getScannerPerformance().get("slow").getTotalScans());
        assertEquals(0.5, report.getScannerPerformance().get("slow").getSuccessRate());
        assertEquals(2, report.getRecommendations().size());
        assertTrue(report.getRecommendations().get(0).startsWith("Consider increasing memory"));
        assertTrue(report.getRecommendations().get(1).startsWith("Uneven performance"));
    }

    @Test
    void thresholdsAreStrictAndTrendFollowsRecentDurations() {
        monitor.recordScanStart(null, "/p", 10); // rejected: leaves no scanner behind
        // 30000 ms, a 0.6 hit rate and throughput 5 raise no alert, which shows the alert checks
        // do not fire at exactly these values. Only the batch-size suggestion still appears.
        complete("edge", 30000, 0.6, 5);
        // Three 1000 ms scans are followed by five 1500 ms scans, so the most recent durations are
        // longer than the earlier ones.
        for (int i = 0; i < 8; i++) {
            complete("trend", i < 3 ? 1000 : 1500, 0.9, 10);
        }

        assertEquals(List.of(), alerts());
        assertEquals(List.of(SuggestionType.OPTIMIZE_BATCH_SIZE), suggestions("edge"));
        assertEquals(List.of(), suggestions("trend"));

        ScannerPerformanceMonitor.EnterprisePerformanceReport report = monitor.generatePerformanceReport();
        Map<String, ScannerPerformanceMonitor.ScannerPerformanceDetails> details = report.getScannerPerformance();
        assertEquals(2, details.size());
        // A single sample gives no change to measure, so the trend is STABLE.
        assertEquals(PerformanceTrend.STABLE, details.get("edge").getPerformanceTrend());
        assertEquals(PerformanceTrend.DEGRADING, details.get("trend").getPerformanceTrend());
        assertEquals(List.of(), report.getRecommendations()); // throughput 10 is not more than twice 5
    }

    @Test
    void unfinishedScansRaiseNothingAndReportedSamplesStayReadable() {
        // A start with no completion leaves no sample to judge, so no alert and no suggestion
        // appear.
        monitor.recordScanStart("pending", "/p", 10);
        assertEquals(List.of(), alerts());
        assertEquals(List.of(), suggestions("pending"));

        complete("s", 1000, 0.9, 10);
        List<PerformanceSample> recent = monitor.generatePerformanceReport().getScannerPerformance().get("s").getRecentSamples();
        complete("s", 2000, 0.9, 10);
        // The sample list taken from the earlier report keeps one entry after a second completion
        // is recorded, so later recording does not change it.
        assertEquals(1, recent.size());
        assertEquals(1000, recent.get(0).getDurationMs());
    }
}
