/*
 * Turns license-analysis events into an email. A started event records the project name and clears
 * the collected violations. Each violation event appends to the list. The completed event converts
 * the result's severity counts into a ScanResult and passes it to EmailNotificationService, but
 * only when the result reports at least one violation. The adapter keeps per-run state, so it
 * expects a started event before the matching completed event; otherwise it uses the previous
 * run's project name, or null.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicensePolicyEngine;
import io.github.lanvenex.security.license.LicenseViolation;
import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.notifications.EmailNotificationService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailNotificationAdapter implements EnterpriseEventListener {

    private static final Logger logger = LoggerFactory.getLogger(EmailNotificationAdapter.class);

    private final EmailNotificationService emailService;
    private String projectName;
    private final List<LicenseViolation> collectedViolations = new ArrayList<>();

    public EmailNotificationAdapter(EmailNotificationService emailService) {
        this.emailService = emailService;
    }

    @Override
    public void onLicenseAnalysisStarted(String projectName, int totalDependencies) {
        this.projectName = projectName;
        // Clearing here keeps violations from an earlier run out of the next one. The list is a
        // plain ArrayList, so one adapter's events are expected on one thread at a time.
        collectedViolations.clear();
        logger.debug("Email adapter: License analysis started for {}", projectName);
    }

    @Override
    public void onLicenseViolationFound(LicenseViolation violation) {
        collectedViolations.add(violation);
    }

    @Override
    public void onLicenseAnalysisCompleted(LicensePolicyEngine.LicenseAnalysisResult result) {
        // The decision uses the result's own count, not the size of the collected list. A run with
        // zero violations sends nothing.
        if (result.getViolationCount() > 0) {
            ScanResult scanResult = convertToScanResult(result);
            emailService.processScanResults(scanResult);
            logger.info("Email notification sent for {} license violations", result.getViolationCount());
        }
    }

    @Override
    public void onError(String message, Exception exception) {
        logger.error("Enterprise event error: {}", message, exception);
    }

    private ScanResult convertToScanResult(LicensePolicyEngine.LicenseAnalysisResult licenseResult) {
        ScanResult scanResult = new ScanResult();
        scanResult.setProjectName(projectName);
        // License events carry only a project name, so it fills both the name and the artifact id.
        // The start time is the moment of conversion, not when the analysis began.
        scanResult.setProjectArtifactId(projectName);
        scanResult.setStartTime(LocalDateTime.now());

        // The four license severity counts go into the vulnerability counters, so the email
        // service, which works on ScanResult, reports them through those fields.
        scanResult.setCriticalVulnerabilities(licenseResult.getCriticalViolations());
        scanResult.setHighVulnerabilities(licenseResult.getHighViolations());
        scanResult.setMediumVulnerabilities(licenseResult.getMediumViolations());
        scanResult.setLowVulnerabilities(licenseResult.getLowViolations());
        scanResult.setTotalVulnerabilities(licenseResult.getViolationCount());

        return scanResult;
    }
}
