/*
 * Checks that OwaspScannerAdapter's health counters reflect failed scans. The test runs one scan
 * without configuration, one against a pom that cannot be read, and one on a project directory
 * that does not exist. The health values are packed into a list after each step so each stage is a
 * single comparison.
 */
package io.github.lanvenex.security.scanner.owasp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.lanvenex.security.scanner.VulnerabilityScanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OwaspScannerAdapterTest {

    /**
     * Order: healthy flag, status text, scans completed, scans failed.
     */
    private static List<Object> health(OwaspScannerAdapter adapter) {
        VulnerabilityScanner.ScannerHealth health = adapter.getHealth();
        return List.of(health.isHealthy(), health.getStatus(), health.getTotalScansCompleted(), health.getTotalScansFailed());
    }

    @Test
    void failedScansCountTowardsHealth(@TempDir Path dir) throws Exception {
        OwaspScannerAdapter adapter = new OwaspScannerAdapter();
        assertEquals(List.of(true, "Ready", 0, 0), health(adapter));

        // Before configure() is called, the returned future completes exceptionally. join() wraps
        // the cause in a CompletionException, and the cause in turn wraps an
        // IllegalStateException.
        CompletionException unconfigured = assertThrows(CompletionException.class,
            () -> adapter.scanProject(dir.toString()).join());
        assertEquals("OWASP scan failed", unconfigured.getCause().getMessage());
        assertInstanceOf(IllegalStateException.class, unconfigured.getCause().getCause());
        // A single failure with no successes already marks the adapter unhealthy.
        assertEquals(List.of(false, "All scans failed", 0, 1), health(adapter));
        // With no successful scan yet, the last-success time stays 0.
        assertEquals(0, adapter.getHealth().getLastSuccessfulScanMs());

        // The child mvn stops at the unreadable pom, before dependency-check runs, so the report an
        // earlier scan left in the output directory is not taken for this one.
        Files.writeString(dir.resolve("pom.xml"), "<project>");
        // A leftover report is planted in the output directory before the scan runs.
        Files.writeString(dir.resolve("dependency-check-report.json"), "{\"dependencies\": []}");
        VulnerabilityScanner.ScannerConfiguration configuration = new VulnerabilityScanner.ScannerConfiguration();
        configuration.setReportOutputPath(dir.toString());
        adapter.configure(configuration);
        assertThrows(CompletionException.class, () -> adapter.scanProject(dir.toString()).join());
        // After the scan the planted report is gone.
        assertFalse(Files.exists(dir.resolve("dependency-check-report.json")));

        // No such project directory: the process cannot start.
        assertThrows(CompletionException.class, () -> adapter.scanProject(dir.resolve("missing").toString()).join());
        // Every failure increments the failed count, reaching 3, and the completed count stays 0.
        assertEquals(List.of(false, "All scans failed", 0, 3), health(adapter));
    }
}
