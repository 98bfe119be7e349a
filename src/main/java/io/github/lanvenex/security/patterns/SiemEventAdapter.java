/*
 * Forwards license-analysis events to a SIEM integration service. Each CRITICAL violation is
 * converted to a vulnerability alert and sent as soon as it is reported. When the analysis
 * completes, the whole result is converted to one scan-result summary and sent. The project name
 * captured on the start event is shared by both conversions, so the start event must come before
 * the others. Threat-intelligence, data-sent and error callbacks only log.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicensePolicyEngine;
import io.github.lanvenex.security.license.LicenseViolation;
import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;
import io.github.lanvenex.security.siem.SiemIntegrationService;

import java.time.LocalDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event listener for SIEM/SOC integration
 * Automatically sends security findings to configured SIEM platforms
 */
public class SiemEventAdapter implements EnterpriseEventListener {
    private static final Logger logger = LoggerFactory.getLogger(SiemEventAdapter.class);
    
    private final SiemIntegrationService siemService;
    /**
     * Set only by onLicenseAnalysisStarted. It is null until that runs, and it keeps the previous
     * project's name until the next start event.
     */
    private String projectName;
    
    public SiemEventAdapter(SiemIntegrationService siemService) {
        this.siemService = siemService;
    }
    
    @Override
    public void onLicenseAnalysisStarted(String projectName, int totalDependencies) {
        this.projectName = projectName;
        logger.debug("SIEM adapter: License analysis started for {}", projectName);
    }
    
    @Override
    public void onLicenseViolationFound(LicenseViolation violation) {
        // Send critical violations to SIEM immediately
        if (violation.getSeverity() == LicenseViolation.ViolationSeverity.CRITICAL) {
            // Violations below CRITICAL are not sent one by one; they reach the SIEM only as
            // counts in the completion summary.
            Vulnerability vuln = convertToVulnerability(violation);
            siemService.sendVulnerabilityAlert(vuln, projectName, SiemIntegrationService.AlertSeverity.CRITICAL);
        }
    }
    
    @Override
    public void onLicenseAnalysisCompleted(LicensePolicyEngine.LicenseAnalysisResult result) {
        // Send complete license analysis summary to SIEM
        ScanResult scanResult = convertToScanResult(result);
        // The summary is sent even when the analysis found zero violations.
        siemService.sendScanResults(scanResult);
        
        logger.info("SIEM notification sent for license analysis with {} violations", result.getViolationCount());
    }
    
    @Override
    public void onThreatIntelligenceEnriched(String cveId, Map<String, Object> threatData) {
        // The enrichment map is ignored; only the CVE id is logged.
        logger.debug("SIEM adapter: Threat data enriched for {}", cveId);
    }
    
    @Override
    public void onSiemDataSent(String siemType, int eventCount) {
        logger.info("SIEM data sent to {}: {} events", siemType, eventCount);
    }
    
    @Override
    public void onError(String message, Exception exception) {
        // The exception is the last argument with no placeholder left for it, so SLF4J logs its
        // stack trace.
        logger.error("Enterprise event error (SIEM): {}", message, exception);
    }
    
    /**
     * Convert license violation to vulnerability for SIEM reporting
     */
    private Vulnerability convertToVulnerability(LicenseViolation violation) {
        Vulnerability vuln = new Vulnerability();
        // For example, license id "GPL-3.0" becomes "LICENSE-GPL-3.0", so the alert carries a
        // license-derived id instead of a real CVE id.
        vuln.setCveId("LICENSE-" + violation.getLicense().getLicenseId());
        // This is the enum constant name, for example "CRITICAL".
        vuln.setSeverity(violation.getSeverity().toString());
        vuln.setAffectedComponent(violation.getComponent());
        vuln.setDescription(violation.getReason());
        // The discovery time is when the conversion runs, not when the violation was detected.
        vuln.setDiscoveredDate(LocalDateTime.now());
        return vuln;
    }
    
    /**
     * Convert license analysis result to scan result
     */
    private ScanResult convertToScanResult(LicensePolicyEngine.LicenseAnalysisResult licenseResult) {
        ScanResult scanResult = new ScanResult();
        scanResult.setProjectName(projectName);
        // The captured project name fills both the project name and the artifact id.
        scanResult.setProjectArtifactId(projectName);
        scanResult.setStartTime(LocalDateTime.now());
        scanResult.setCriticalVulnerabilities(licenseResult.getCriticalViolations());
        scanResult.setHighVulnerabilities(licenseResult.getHighViolations());
        scanResult.setMediumVulnerabilities(licenseResult.getMediumViolations());
        scanResult.setLowVulnerabilities(licenseResult.getLowViolations());
        // The total comes from getViolationCount and is not summed from the four severity counts
        // above.
        scanResult.setTotalVulnerabilities(licenseResult.getViolationCount());
        return scanResult;
    }
}
