package io.github.lanvenex.security.scanner.owasp;

import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;
import io.github.lanvenex.security.scanner.VulnerabilityScanner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adapter that wraps OWASP dependency-check plugin to implement {@link VulnerabilityScanner}.
 *
 * <p>This adapter integrates the OWASP dependency-check plugin into the
 * Bastion scanning architecture through the {@link VulnerabilityScanner} interface.</p>
 *
 * <p><strong>Key Features:</strong></p>
 * <ul>
 *   <li>Wraps existing OWASP infrastructure (OwaspPluginInvoker, OwaspJsonParser, OwaspToScanResultConverter)</li>
 *   <li>Implements standard VulnerabilityScanner interface</li>
 *   <li>Non-blocking async scanning via CompletableFuture</li>
 *   <li>Automatic report generation and parsing</li>
 *   <li>NVD API key support for faster vulnerability database updates</li>
 *   <li>Error handling and health monitoring</li>
 * </ul>
 *
 * <p><strong>JSON Report Output:</strong></p>
 * <p>OWASP dependency-check generates a JSON report that this adapter:</p>
 * <ol>
 *   <li>Generates via OWASP plugin (OwaspPluginInvoker)</li>
 *   <li>Parses JSON report (OwaspJsonParser)</li>
 *   <li>Converts to ScanResult format (OwaspToScanResultConverter)</li>
 *   <li>Returns to caller via CompletableFuture</li>
 * </ol>
 *
 * <p><strong>Performance:</strong></p>
 * <ul>
 *   <li>Blocking: Internal OWASP invocation is blocking but wrapped in future</li>
 *   <li>Recommended concurrent scans: 1-2 (OWASP is resource intensive)</li>
 * </ul>
 *
 * @see VulnerabilityScanner
 * @see OwaspPluginInvoker
 * @see OwaspJsonParser
 * @see OwaspToScanResultConverter
 */
public class OwaspScannerAdapter implements VulnerabilityScanner {

    private final String nvdApiKey;
    /**
     * Read when the async task runs, not when scanProject is called, so a later configure() can
     * affect a scan still pending.
     */
    private ScannerConfiguration configuration;
    private final AtomicInteger totalScansCompleted = new AtomicInteger(0);
    private final AtomicInteger totalScansFailed = new AtomicInteger(0);
    private final AtomicLong lastSuccessfulScanMs = new AtomicLong(0);

    /**
     * Constructs an adapter with NVD API key.
     *
     * @param nvdApiKey Optional NVD API key for faster vulnerability database updates
     */
    public OwaspScannerAdapter(String nvdApiKey) {
        this.nvdApiKey = nvdApiKey;
    }

    /**
     * Constructs an adapter without API key.
     */
    public OwaspScannerAdapter() {
        this(null);
    }

    @Override
    public String getName() {
        return "OWASP Dependency Check";
    }

    @Override
    public boolean isEnabled() {
        // OWASP scanner is always available
        return true;
    }

    @Override
    public CompletableFuture<ScanResult> scanProject(String projectPath) {
        // With no executor given, this runs on the common ForkJoinPool, and the blocking Maven run
        // holds a pool thread for the whole scan.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();

            try {
                // Checked inside the task, so a missing configure() shows up as a failed future
                // and counts as a failed scan.
                if (configuration == null) {
                    throw new IllegalStateException("Scanner not configured. Call configure() first.");
                }

                // Create projectBaseDir File object from projectPath
                File projectBaseDir = new File(projectPath);

                // Get report output directory
                File reportOutputDir = new File(projectBaseDir, "target");
                // A configured path replaces the default <project>/target. It is not resolved
                // against projectPath.
                if (configuration.getReportOutputPath() != null) {
                    reportOutputDir = new File(configuration.getReportOutputPath());
                }

                // Ensure output directory exists
                if (!reportOutputDir.exists()) {
                    reportOutputDir.mkdirs();
                }

                // Invoke OWASP plugin (blocking inside the future)
                OwaspPluginInvoker invoker = new OwaspPluginInvoker(
                    configuration.getOwaspVersion() != null ? configuration.getOwaspVersion() : "12.1.3",
                    projectBaseDir,
                    reportOutputDir,
                    nvdApiKey,
                    msg -> {}, msg -> {}, msg -> {}, msg -> {}
                );

                // Default version "12.1.3" here must match the one in getOwaspVersion().
                File reportFile = invoker.invokeOwaspPlugin();

                // Parse the generated JSON report
                OwaspJsonParser parser = new OwaspJsonParser();
                Map<String, Object> owaspReport = parser.parseOwaspJsonReport(reportFile);

                // Convert OWASP report to Bastion's ScanResult format
                OwaspToScanResultConverter converter = new OwaspToScanResultConverter();
                // Covers the plugin run and parsing but not the conversion below.
                long scanDurationMs = System.currentTimeMillis() - startTime;

                // groupId and artifactId are always "unknown". Name and version fall back to
                // "unknown" when not configured.
                io.github.lanvenex.security.model.ScanResult result = converter.convertOwaspToBastion(
                    owaspReport,
                    configuration.getProjectName() != null ? configuration.getProjectName() : "unknown",
                    "unknown", // groupId
                    "unknown", // artifactId
                    configuration.getProjectVersion() != null ? configuration.getProjectVersion() : "unknown",
                    scanDurationMs
                );

                // Update metrics
                totalScansCompleted.incrementAndGet();
                // Wall-clock epoch milliseconds. It stays 0 until the first success.
                lastSuccessfulScanMs.set(System.currentTimeMillis());

                return result;

            } catch (Exception e) {
                totalScansFailed.incrementAndGet();
                // Any failure, including the configuration check, is counted and rethrown. Callers
                // joining the future see it wrapped again in CompletionException.
                throw new RuntimeException("OWASP scan failed", e);
            }
        });
    }

    /**
     * Always an already-completed empty list. No lookup is done.
     */
    @Override
    public CompletableFuture<List<Vulnerability>> scanDependencies(List<String> dependencies) {
        // OWASP scanner doesn't support lightweight dependency lookup
        // Return empty list (graceful fallback)
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public boolean supportsBatchScanning() {
        return true;
    }

    @Override
    public int getMaxConcurrentScans() {
        // OWASP is resource intensive, recommend 1-2 concurrent scans
        return 2;
    }

    @Override
    public void configure(ScannerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public ScannerHealth getHealth() {
        boolean healthy = true;
        String status = "Ready";

        int completed = totalScansCompleted.get();
        int failed = totalScansFailed.get();

        // With no scans yet, health is true with status "Ready". The two counters are read
        // separately, not as one snapshot.
        if (failed > 0 && completed == 0) {
            healthy = false;
            status = "All scans failed";
        } else if (failed > 0) {
            // Example: 3 failed, 2 completed gives 0.6, which is unhealthy as "60.0%". 1 failed, 1
            // completed gives exactly 0.5, which stays operational.
            double failureRate = (double) failed / (completed + failed);
            if (failureRate > 0.5) {
                healthy = false;
                status = "High failure rate: " + String.format("%.1f%%", failureRate * 100);
            } else {
                status = "Operational (some failures)";
            }
        }

        return new ScannerHealth(
            healthy,
            status,
            lastSuccessfulScanMs.get(),
            completed,
            failed
        );
    }

    /**
     * Gets the configured NVD API key.
     *
     * @return NVD API key or null if not configured
     */
    public String getNvdApiKey() {
        return nvdApiKey;
    }

    /**
     * Checks if an NVD API key is configured.
     *
     * @return true if an NVD API key is set
     */
    public boolean hasApiKey() {
        return nvdApiKey != null && !nvdApiKey.isEmpty();
    }

    /**
     * Gets the configured OWASP plugin version.
     *
     * @return OWASP plugin version string
     */
    public String getOwaspVersion() {
        return (configuration != null && configuration.getOwaspVersion() != null)
            ? configuration.getOwaspVersion()
            : "12.1.3";
    }

    /**
     * Gets statistics about completed scans.
     *
     * @return Formatted statistics string
     */
    public String getStatistics() {
        int completed = totalScansCompleted.get();
        int failed = totalScansFailed.get();
        return String.format("Scans: %d completed, %d failed", completed, failed);
    }
}
