/*
 * Runs a dependency security audit of a Maven project as the scan goal, which resolves test-scope
 * dependencies. execute asks the license key for its feature gates once and attaches SIEM and
 * e-mail adapters to the event publisher. It then runs the OWASP scan under a performance monitor
 * and hands the single ScanResult to threat enrichment, the predictive analysis and the senders;
 * the license scan works from the project's artifacts instead. The publisher, the report directory
 * and the object mapper are shared by all steps. Every service created here is released in the
 * finally block, whether the run succeeded or not.
 */
package io.github.lanvenex.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.github.lanvenex.security.database.VulnerabilityDatabase;
import io.github.lanvenex.security.intelligence.ThreatIntelligenceService;
import io.github.lanvenex.security.license.LicenseDetectionService;
import io.github.lanvenex.security.license.LicenseInfo;
import io.github.lanvenex.security.license.LicensePolicyEngine;
import io.github.lanvenex.security.license.LicenseReportGenerator;
import io.github.lanvenex.security.license.LicenseRiskAnalyzer;
import io.github.lanvenex.security.license.LicenseViolation;
import io.github.lanvenex.security.licensing.LemonSqueezyLicenseManager;
import io.github.lanvenex.security.licensing.LemonSqueezyLicenseManager.BastionFeature;
import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.notifications.EmailNotificationService;
import io.github.lanvenex.security.patterns.AbstractLicenseScanTemplate;
import io.github.lanvenex.security.patterns.EmailNotificationAdapter;
import io.github.lanvenex.security.patterns.EnterpriseEventListener;
import io.github.lanvenex.security.patterns.EnterpriseEventPublisher;
import io.github.lanvenex.security.patterns.LicenseEngineFactory;
import io.github.lanvenex.security.patterns.PredictiveAnalysisFactory;
import io.github.lanvenex.security.patterns.SiemEventAdapter;
import io.github.lanvenex.security.patterns.ThreatIntelligenceFactory;
import io.github.lanvenex.security.predictive.MavenCentralClient;
import io.github.lanvenex.security.predictive.PredictiveAnalysisEngine;
import io.github.lanvenex.security.predictive.PredictiveAnalysisReport;
import io.github.lanvenex.security.predictive.PredictiveReportGenerator;
import io.github.lanvenex.security.scanner.ScannerPerformanceMonitor;
import io.github.lanvenex.security.scanner.VulnerabilityScanner;
import io.github.lanvenex.security.scanner.owasp.OwaspScannerAdapter;
import io.github.lanvenex.security.siem.SiemIntegrationService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * The scan goal: runs the vulnerability scan, threat intelligence, license compliance, predictive
 * update analysis, SIEM export and e-mail alerts on the project, in that order.
 */
@Mojo(name = "scan", requiresDependencyResolution = ResolutionScope.TEST)
public class ScanMojo extends AbstractMojo {

    /**
     * Injected by Maven as the project being built; its base directory, name, version, build
     * directory and resolved artifacts feed every step below.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    /**
     * Created by execute if absent. Every report of this goal is written here under a fixed file
     * name, so a rerun overwrites the previous reports.
     */
    @Parameter(property = "security.reportOutputDirectory", defaultValue = "${project.build.directory}/security-reports")
    private File reportOutputDirectory;

    /**
     * Passed unchanged to the OWASP scanner adapter; stays null when the property is not set.
     */
    @Parameter(property = "security.nvdApiKey")
    private String nvdApiKey;

    @Parameter(property = "security.owaspVersion", defaultValue = "12.1.3")
    private String owaspVersion;

    @Parameter(property = "security.licensePolicy", defaultValue = "DEFAULT")
    private LicenseEngineFactory.EngineType licensePolicy;

    @Parameter(property = "security.threatIntelligence", defaultValue = "DEFAULT")
    private ThreatIntelligenceFactory.ServiceType threatIntelligence;

    /**
     * The commercial license key. Without a valid one the commercial features are skipped.
     */
    @Parameter(property = "security.apiKey")
    private String apiKey;

    /**
     * Optional nested configuration. When it is present, results go to SIEM whatever the edition,
     * since no feature gate guards this step.
     */
    @Parameter
    private SiemIntegrationService.SiemConfiguration siem;

    /**
     * Optional nested configuration; it takes effect only if it is enabled and the license key
     * also allows e-mail notifications.
     */
    @Parameter
    private EmailNotificationService.NotificationConfig email;

    /**
     * Event sink for threat, license, predictive and SIEM events; the adapters attached in execute
     * receive what is published here during the run.
     */
    private final EnterpriseEventPublisher publisher = EnterpriseEventPublisher.getInstance();
    /**
     * Writes the threat report as indented JSON; the time module lets java.time values serialise,
     * and with timestamps disabled they come out as ISO-8601 text rather than numbers.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Any exception from a step ends the run and fails the build as a MojoExecutionException.
     * Later steps are skipped, but the finally block still detaches the listeners and shuts every
     * service down.
     */
    @Override
    public void execute() throws MojoExecutionException {
        // Made before the try so the report writers below can rely on the directory; mkdirs
        // returns false when it already exists, and that result is ignored.
        reportOutputDirectory.mkdirs();
        LemonSqueezyLicenseManager licenseManager = new LemonSqueezyLicenseManager();
        ScannerPerformanceMonitor monitor = new ScannerPerformanceMonitor();
        // These stay null unless configured, which is how both the sending steps and the finally
        // block know whether to use them or shut them down.
        SiemIntegrationService siemService = null;
        EmailNotificationService emailService = null;
        List<EnterpriseEventListener> listeners = new ArrayList<>();

        try {
            getLog().info("Edition: " + licenseManager.getCurrentEdition(apiKey).getDisplayName());
            // Each gate is asked once and logged when refused; the flags are then passed down
            // instead of asking the license manager again.
            boolean emailAllowed = isAllowed(licenseManager, BastionFeature.EMAIL_NOTIFICATIONS);
            boolean pdfAllowed = isAllowed(licenseManager, BastionFeature.PDF_REPORTS);
            boolean predictiveAllowed = isAllowed(licenseManager, BastionFeature.PREDICTIVE_ANALYSIS);

            if (siem != null) {
                siemService = new SiemIntegrationService(siem);
                listeners.add(new SiemEventAdapter(siemService));
            }
            if (email != null && email.isEnabled() && emailAllowed) {
                emailService = new EmailNotificationService(email);
                listeners.add(new EmailNotificationAdapter(emailService));
            }
            // Attached before any step runs, so the listeners receive every event of threat
            // enrichment, license analysis and predictive analysis.
            listeners.forEach(publisher::addListener);

            OwaspScannerAdapter scanner = new OwaspScannerAdapter(nvdApiKey);
            ScanResult scanResult = scan(scanner, monitor);

            // Threat enrichment needs the scan's vulnerabilities. The license scan takes each
            // artifact as a group:artifact:version string and does not use the scan result.
            writeThreatReport(scanResult);
            new ProjectLicenseScan(pdfAllowed).executeScan(project.getBasedir().getAbsolutePath(),
                project.getArtifacts().stream().map(a -> a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion())
                    .collect(Collectors.toList()));
            if (predictiveAllowed) {
                analyzeUpdates(scanResult, scanner, pdfAllowed);
            }

            if (siemService != null) {
                // join waits for the asynchronous send to finish. A failing connector is only
                // logged and does not fail the build; each successful one publishes one
                // SIEM-data-sent event with a count of 1.
                SiemIntegrationService.SiemIntegrationResult siemResult = siemService.sendScanResults(scanResult).join();
                siemResult.getConnectorResults().forEach((siemType, connectorResult) -> {
                    if (connectorResult.isSuccess()) {
                        publisher.publishSiemDataSent(siemType, 1);
                    } else {
                        getLog().warn("SIEM " + siemType + " failed: " + connectorResult.getErrorMessage());
                    }
                });
            }
            if (emailService != null) {
                getLog().info("E-mail notification: " + emailService.processScanResults(scanResult).join().getStatus());
            }

            ScannerPerformanceMonitor.EnterprisePerformanceReport performance = monitor.generatePerformanceReport();
            getLog().info(String.format("Performance: %d scans, average %.0f ms", performance.getTotalScansProcessed(),
                performance.getAverageScanDurationMs()));
            performance.getRecommendations().forEach(r -> getLog().info("Performance: " + r));
            monitor.getActiveAlerts().forEach(a -> getLog().warn("Performance alert: " + a));
        } catch (Exception e) {
            // Checked and unchecked failures alike, including the IllegalStateException thrown by
            // the license reports, become the build failure, with the original kept as the cause.
            throw new MojoExecutionException("Security scan failed: " + e.getMessage(), e);
        } finally {
            // Detaching the listeners first keeps any later event from reaching the services that
            // are shut down next.
            listeners.forEach(publisher::removeListener);
            if (siemService != null) {
                siemService.shutdown();
            }
            if (emailService != null) {
                emailService.shutdown();
            }
            monitor.shutdown();
            licenseManager.shutdown();
        }
    }

    /**
     * Returns the license manager's answer for the configured key, and logs the feature's display
     * name when the feature is refused.
     */
    private boolean isAllowed(LemonSqueezyLicenseManager licenseManager, BastionFeature feature) {
        boolean allowed = licenseManager.isFeatureAllowed(apiKey, feature);
        if (!allowed) {
            getLog().info(feature.getDisplayName() + " skipped: it needs the commercial edition");
        }
        return allowed;
    }

    /**
     * Configures the scanner from the project, then runs it synchronously by joining its future.
     * The monitor sees a start, then either a completion or a failure; the caught exception is
     * rethrown unchanged so that execute can wrap it.
     */
    private ScanResult scan(VulnerabilityScanner scanner, ScannerPerformanceMonitor monitor) throws Exception {
        VulnerabilityScanner.ScannerConfiguration configuration = new VulnerabilityScanner.ScannerConfiguration();
        configuration.setProjectName(project.getName());
        configuration.setProjectVersion(project.getVersion());
        configuration.setOwaspVersion(owaspVersion);
        configuration.setReportOutputPath(project.getBuild().getDirectory());
        scanner.configure(configuration);

        String projectPath = project.getBasedir().getAbsolutePath();
        // Uses the count of resolved artifacts, which can differ from the dependency count that
        // the scan reports later.
        monitor.recordScanStart(scanner.getName(), projectPath, project.getArtifacts().size());
        long start = System.currentTimeMillis();
        try {
            ScanResult result = scanner.scanProject(projectPath).join();
            long durationMs = System.currentTimeMillis() - start;
            // The last figure is dependencies per second: 250 dependencies in 5000 ms give 250 *
            // 1000 / 5000 = 50.0. Math.max keeps a 0 ms scan from dividing by zero.
            monitor.recordScanCompletion(scanner.getName(), projectPath, durationMs, result.getTotalVulnerabilities(),
                new ScannerPerformanceMonitor.ScanCompletionDetails(result.getTotalDependencies(), 0.0,
                    result.getTotalDependencies() * 1000.0 / Math.max(1, durationMs)));
            getLog().info(String.format("Vulnerabilities: %d in %d dependencies (critical %d, high %d, medium %d, low %d)",
                result.getTotalVulnerabilities(), result.getTotalDependencies(), result.getCriticalVulnerabilities(),
                result.getHighVulnerabilities(), result.getMediumVulnerabilities(), result.getLowVulnerabilities()));
            return result;
        } catch (Exception e) {
            monitor.recordScanFailure(scanner.getName(), projectPath, System.currentTimeMillis() - start, e.getMessage(), e);
            throw e;
        }
    }

    private void writeThreatReport(ScanResult scanResult) throws Exception {
        // A new service is created on each call and shut down in the finally block, even when
        // enrichment or writing fails.
        ThreatIntelligenceService service = ThreatIntelligenceFactory.createByType(threatIntelligence);
        try {
            long start = System.currentTimeMillis();
            // Published in order: started, then one enriched event per CVE with its risk score and
            // exploit flags, then completed with the count and the elapsed milliseconds.
            publisher.publishThreatIntelligenceStarted(scanResult.getVulnerabilities().size());
            ThreatIntelligenceService.ThreatIntelligenceReport report = service.generateThreatReport(scanResult.getVulnerabilities());
            for (ThreatIntelligenceService.EnrichedVulnerability enriched : report.getEnrichedVulnerabilities()) {
                publisher.publishThreatIntelligenceEnriched(enriched.getCveId(), Map.of(
                    "riskScore", enriched.getRiskScore(),
                    "exploitAvailable", enriched.isExploitAvailable(),
                    "activelyExploited", enriched.isActivelyExploited()));
            }
            publisher.publishThreatIntelligenceCompleted(report.getEnrichedVulnerabilities().size(),
                System.currentTimeMillis() - start);
            objectMapper.writeValue(new File(reportOutputDirectory, "threat-intelligence-report.json"), report);
            getLog().info(String.format("Threat intelligence: %d actively exploited, %d with exploits",
                report.getActivelyExploitedCount(), report.getExploitsAvailableCount()));
        } finally {
            service.shutdown();
        }
    }

    private void analyzeUpdates(ScanResult scanResult, VulnerabilityScanner scanner, boolean pdfAllowed) throws Exception {
        // Each run uses an in-memory H2 database. DB_CLOSE_DELAY=-1 keeps its contents while no
        // connection is open, for the life of the JVM.
        VulnerabilityDatabase database = new VulnerabilityDatabase("jdbc:h2:mem:security;DB_CLOSE_DELAY=-1");
        MavenCentralClient client = PredictiveAnalysisFactory.createMavenCentralClient();
        PredictiveAnalysisEngine engine = PredictiveAnalysisFactory.create(database, scanner, client);
        try {
            // The scan result goes into the database the engine was built with before the analysis
            // runs.
            database.storeScanResult(scanResult);
            publisher.publishPredictiveAnalysisStarted(scanResult.getDependencies().size());
            PredictiveAnalysisReport report = engine.analyzeDependencyUpdates(scanResult.getDependencies(), scanResult, project);
            publisher.publishPredictiveAnalysisCompleted(report.getRecommendations().size());

            PredictiveReportGenerator generator = PredictiveAnalysisFactory.createReportGenerator();
            // An absolute path without an extension; the HTML, JSON and optional PDF reports share
            // it and differ only in their suffix.
            String base = new File(reportOutputDirectory, "predictive-analysis-report").getAbsolutePath();
            generator.generateHtmlReport(report, base + ".html");
            generator.generateJsonReport(report, base + ".json");
            if (pdfAllowed) {
                generator.generatePdfReport(report, base + ".pdf");
            }
        } finally {
            engine.shutdown();
            client.close();
            database.close();
        }
    }

    /**
     * The license scan of this project: detects from the project's artifacts, analyses with the
     * configured policy while sending the publisher's events, and writes the risk report.
     */
    private class ProjectLicenseScan extends AbstractLicenseScanTemplate {

        private final boolean pdfAllowed;
        private final LicenseDetectionService detectionService = LicenseEngineFactory.createDetectionService();
        /**
         * Null until initialize runs; analyzeLicenses needs it set.
         */
        private LicensePolicyEngine engine;
        /**
         * Kept by analyzeLicenses because generateReports receives only the analysis result, yet
         * the risk analysis and the CSV report need the license list. generateReports therefore
         * has to run after analyzeLicenses.
         */
        private List<LicenseInfo> licenses;

        ProjectLicenseScan(boolean pdfAllowed) {
            this.pdfAllowed = pdfAllowed;
        }

        @Override
        protected void initialize() {
            engine = LicenseEngineFactory.createByType(licensePolicy);
        }

        @Override
        protected List<LicenseInfo> detectLicenses(List<String> dependencies) {
            return detectionService.detectLicenses(project);
        }

        @Override
        protected LicensePolicyEngine.LicenseAnalysisResult analyzeLicenses(List<LicenseInfo> licenses) {
            this.licenses = licenses;
            // Events go out in order: started with the project name and the license count, one per
            // violation, then completed with the full result.
            publisher.publishLicenseAnalysisStarted(project.getName(), licenses.size());
            LicensePolicyEngine.LicenseAnalysisResult result = engine.analyzeLicenses(licenses);
            for (LicenseViolation violation : result.getViolations()) {
                publisher.publishLicenseViolationFound(violation);
            }
            publisher.publishLicenseAnalysisCompleted(result);
            return result;
        }

        @Override
        protected void generateReports(LicensePolicyEngine.LicenseAnalysisResult result) {
            // The risk report is computed from the licenses kept by analyzeLicenses, not from the
            // policy result.
            LicenseRiskAnalyzer.LicenseRiskReport report = LicenseEngineFactory.createRiskAnalyzer().analyzeRisks(licenses);
            LicenseReportGenerator generator = LicenseEngineFactory.createReportGenerator();
            // Text, JSON, CSV and HTML are always written, PDF only when the gate allows it. This
            // override declares no checked exception, so any failure is rethrown unchecked and
            // reaches the catch in execute.
            try {
                generator.saveToFile(generator.generateTextReport(report), new File(reportOutputDirectory, "license-report.txt"));
                generator.saveToFile(generator.generateJsonReport(report), new File(reportOutputDirectory, "license-report.json"));
                generator.saveToFile(generator.generateCsvReport(licenses, report), new File(reportOutputDirectory, "license-report.csv"));
                generator.saveToFile(generator.generateHtmlReport(report), new File(reportOutputDirectory, "license-report.html"));
                if (pdfAllowed) {
                    generator.generatePdfReport(report, new File(reportOutputDirectory, "license-report.pdf"));
                }
            } catch (Exception e) {
                throw new IllegalStateException("License reports failed: " + e.getMessage(), e);
            }
            // %% prints a literal percent sign: 3 violations at 92.5 compliance are logged as "3
            // violations, 92.5% compliant".
            getLog().info(String.format("License compliance: %d violations, %.1f%% compliant",
                result.getViolationCount(), result.getCompliancePercentage()));
        }
    }
}
