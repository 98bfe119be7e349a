package io.github.lanvenex.security.scanner.owasp;

import io.github.lanvenex.security.scanner.OwaspOutputProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Invokes the official OWASP dependency-check Maven plugin programmatically.
 *
 * <p>This component is responsible for executing the OWASP dependency-check
 * analysis as a subprocess, handling configuration, API key injection for
 * NVD access, and progress monitoring during scan execution.</p>
 *
 * <p>The invoker builds the appropriate Maven command with all necessary
 * configuration options including:
 * - OWASP plugin version selection
 * - NVD API key configuration
 * - Auto-update enabled (fetches latest NVD data)
 * - JSON and HTML report formats
 *
 * <p><strong>Hybrid Mode</strong>: OWASP scans for vulnerabilities,
 * then Bastion enhances the output with better categorization and reporting.</p>
 */
public class OwaspPluginInvoker {

    private final String owaspVersion;

    private final File projectBaseDir;
    private final File reportOutputDir;
    private final String nvdApiKey;
    private final Consumer<String> infoLogger;
    private final Consumer<String> warnLogger;
    private final Consumer<String> errorLogger;
    private final Consumer<String> debugLogger;

    /**
     * Constructor with configuration and logging.
     *
     * @param owaspVersion OWASP dependency-check plugin version to use
     * @param projectBaseDir Base directory of the project to scan
     * @param reportOutputDir Directory for OWASP report output
     * @param nvdApiKey Optional NVD API key for faster vulnerability database updates
     * @param infoLogger Consumer for info-level log messages
     * @param warnLogger Consumer for warning-level log messages
     * @param errorLogger Consumer for error-level log messages
     * @param debugLogger Consumer for debug-level log messages
     */
    public OwaspPluginInvoker(
            String owaspVersion,
            File projectBaseDir,
            File reportOutputDir,
            String nvdApiKey,
            Consumer<String> infoLogger,
            Consumer<String> warnLogger,
            Consumer<String> errorLogger,
            Consumer<String> debugLogger) {
        this.owaspVersion = owaspVersion;
        this.projectBaseDir = projectBaseDir;
        this.reportOutputDir = reportOutputDir;
        this.nvdApiKey = nvdApiKey;
        this.infoLogger = infoLogger;
        this.warnLogger = warnLogger;
        this.errorLogger = errorLogger;
        this.debugLogger = debugLogger;
    }

    /**
     * No NVD API key, and all four loggers discard their messages.
     */
    public OwaspPluginInvoker(String owaspVersion, File projectBaseDir, File reportOutputDir) {
        this(owaspVersion, projectBaseDir, reportOutputDir, null,
             msg -> {}, msg -> {}, msg -> {}, msg -> {});
    }

    /**
     * Invokes OWASP plugin programmatically and returns the generated JSON report.
     *
     * <p><strong>Hybrid Mode Configuration:</strong></p>
     * <ul>
     *   <li>autoUpdate=true: Fetches latest NVD data automatically</li>
     *   <li>JSON output: Enables programmatic parsing by Bastion</li>
     *   <li>HTML output: Provides human-readable report</li>
     *   <li>Version pinning: Runs the configured plugin version</li>
     * </ul>
     *
     * @return Path to generated OWASP JSON report
     * @throws IOException if analysis fails or report not found
     * @throws InterruptedException if the Maven process is interrupted
     */
    public File invokeOwaspPlugin() throws IOException, InterruptedException {
        infoLogger.accept("🔄 Invoking official OWASP Dependency-Check plugin v" + owaspVersion + "...");
        infoLogger.accept("📋 Hybrid mode: OWASP for scanning + Bastion for enhanced reporting");
        infoLogger.accept("🔄 Auto-update enabled: OWASP will check for latest NVD data");

        List<String> command = new ArrayList<>();
        command.add("mvn");
        // Full plugin coordinates with an explicit version, so the configured version runs
        // whatever the project's own build declares.
        command.add("org.owasp:dependency-check-maven:" + owaspVersion + ":check");
        command.add("-DautoUpdate=true");
        command.add("-Dformats=JSON,HTML");
        command.add("-Dodc.outputDirectory=" + reportOutputDir.getAbsolutePath());

        // Add NVD API key if provided
        if (nvdApiKey != null && !nvdApiKey.isEmpty()) {
            // The key travels on the command line, which is why it is masked before the command is
            // logged.
            command.add("-DnvdApiKey=" + nvdApiKey);
            infoLogger.accept("🔑 Using NVD API key for faster updates");
        } else {
            warnLogger.accept("⚠️  No NVD API key provided - updates may be slower");
            warnLogger.accept("💡 Get a free API key: https://nvd.nist.gov/developers/request-an-api-key");
        }

        // Mask the API key before logging the command line
        String commandLine = String.join(" ", command);
        // Same test as the key check above. It keeps replace() from running with a null or empty
        // target, and masks every occurrence of the key text.
        if (hasApiKey()) {
            commandLine = commandLine.replace(nvdApiKey, "****");
        }
        debugLogger.accept("Executing: " + commandLine);

        // The list form runs "mvn" directly with no shell, so arguments are not re-split or
        // expanded.
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(projectBaseDir);
        // Merging the streams lets the single reader below drain everything. An unread stderr
        // could fill its pipe and stall the child.
        pb.redirectErrorStream(true); // Redirect stderr to stdout

        // Set JVM heap size for OWASP subprocess unless a max heap is already configured
        Map<String, String> env = pb.environment();
        // This map is a copy of this process's environment, so changes reach only the subprocess.
        String mavenOpts = env.get("MAVEN_OPTS");
        if (mavenOpts != null && mavenOpts.contains("-Xmx")) {
            infoLogger.accept("💾 Using existing MAVEN_OPTS: " + mavenOpts);
        } else {
            // Replaces MAVEN_OPTS whole. For example, "-Dfoo=1" without -Xmx becomes just
            // "-Xmx2g".
            env.put("MAVEN_OPTS", "-Xmx2g");
            infoLogger.accept("💾 Setting MAVEN_OPTS=-Xmx2g for OWASP subprocess");
        }

        // A report left by an earlier scan is removed, so the report found below is this run's.
        Files.deleteIfExists(new File(reportOutputDir, "dependency-check-report.json").toPath());

        // Execute the process
        Process process = pb.start();

        // Capture output for troubleshooting
        StringBuilder output = new StringBuilder();
        OwaspOutputProcessor outputProcessor = new OwaspOutputProcessor();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            // Output is read to end-of-stream before waitFor(), so the child never blocks on a
            // full pipe.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");

                // Process output for progress monitoring
                boolean isProgress = outputProcessor.processLine(line);

                // Lines the processor takes as progress are not logged again here.
                if (!isProgress) {
                    // ERROR/FATAL is tested first, so a line that also contains WARN is logged as
                    // an error.
                    if (line.contains("ERROR") || line.contains("FATAL")) {
                        errorLogger.accept("  " + line);
                    } else if (line.contains("WARNING") || line.contains("WARN")) {
                        warnLogger.accept("  " + line);
                    } else if (line.contains("vulnerabilities found") || line.contains("Analysis complete")) {
                        infoLogger.accept("  " + line);
                    }
                }
            }
        }

        // Called only after the stream closes, so every line has already been passed to the
        // processor.
        outputProcessor.complete();

        int exitCode = process.waitFor();
        // A non-zero exit is not fatal here. Success is decided by whether the report file exists.
        if (exitCode != 0) {
            warnLogger.accept("OWASP plugin exited with code " + exitCode);
            debugLogger.accept("OWASP plugin output:\n" + output);
        } else {
            infoLogger.accept("✅ OWASP scan completed successfully");
        }

        // Locate the JSON report
        File reportFile = new File(reportOutputDir, "dependency-check-report.json");
        if (!reportFile.exists()) {
            throw new IOException("OWASP report not generated at: " + reportFile.getAbsolutePath());
        }

        // Integer division: a 1500-byte file shows as 1 KB, and anything under 1024 bytes shows as
        // 0 KB.
        infoLogger.accept("📄 OWASP JSON report: " + reportFile.getAbsolutePath() +
                " (" + (reportFile.length() / 1024) + " KB)");

        return reportFile;
    }

    /**
     * Gets the configured OWASP plugin version.
     *
     * @return OWASP plugin version string
     */
    public String getOwaspVersion() {
        return owaspVersion;
    }

    /**
     * Gets the project base directory.
     *
     * @return Project base directory
     */
    public File getProjectBaseDir() {
        return projectBaseDir;
    }

    /**
     * Gets the report output directory.
     *
     * @return Report output directory
     */
    public File getReportOutputDir() {
        return reportOutputDir;
    }

    /**
     * Checks if an NVD API key is configured.
     *
     * @return true if an NVD API key is set
     */
    public boolean hasApiKey() {
        return nvdApiKey != null && !nvdApiKey.isEmpty();
    }
}
