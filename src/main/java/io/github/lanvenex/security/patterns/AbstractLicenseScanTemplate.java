/*
 * Runs a fixed license-scan sequence and lets subclasses fill in the steps: initialize, detect
 * licenses from the dependency list, optionally transform them, analyze them into a result, enrich
 * it, optionally write reports, then clean up. executeScan is final, so subclasses cannot change
 * this order. They must supply the three abstract steps and may override the empty hooks and the
 * two boolean switches. An exception from any step is logged, passed to handleError, and rethrown
 * wrapped in a RuntimeException, so cleanup is skipped on failure.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicenseInfo;
import io.github.lanvenex.security.license.LicensePolicyEngine;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicenseScanTemplate {

    /**
     * Built with getClass(), so log lines carry the concrete subclass name rather than this base
     * class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public final LicensePolicyEngine.LicenseAnalysisResult executeScan(String projectPath, List<String> dependencies) {
        logger.info("Starting license scan for project: {}", projectPath);

        try {
            initialize();

            List<LicenseInfo> licenses = detectLicenses(dependencies);
            logger.info("Detected {} licenses", licenses.size());

            // processLicenses may return a different list, so a subclass can drop or alter entries
            // before analysis; the default returns the same list object.
            if (shouldProcessLicenses()) {
                licenses = processLicenses(licenses);
            }

            LicensePolicyEngine.LicenseAnalysisResult result = analyzeLicenses(licenses);

            enrichResult(result);

            if (shouldGenerateReports()) {
                generateReports(result);
            }

            // Runs only on the success path, not in a finally block, so resources opened in
            // initialize stay open when a step throws.
            cleanup();

            logger.info("License scan completed: {} violations found", result.getViolationCount());
            return result;

        } catch (Exception e) {
            logger.error("License scan failed: {}", e.getMessage(), e);
            handleError(e);
            // After handleError returns, the caller always gets a RuntimeException whose cause is
            // the original exception; if handleError itself throws, that exception propagates
            // instead.
            throw new RuntimeException("License scan failed", e);
        }
    }

    protected abstract void initialize();

    protected abstract List<LicenseInfo> detectLicenses(List<String> dependencies);

    protected List<LicenseInfo> processLicenses(List<LicenseInfo> licenses) {
        return licenses;
    }

    protected abstract LicensePolicyEngine.LicenseAnalysisResult analyzeLicenses(List<LicenseInfo> licenses);

    protected void enrichResult(LicensePolicyEngine.LicenseAnalysisResult result) {
    }

    protected void generateReports(LicensePolicyEngine.LicenseAnalysisResult result) {
    }

    protected void cleanup() {
    }

    protected void handleError(Exception e) {
        logger.error("Error during license scan", e);
    }

    protected boolean shouldProcessLicenses() {
        return true;
    }

    protected boolean shouldGenerateReports() {
        return true;
    }
}
