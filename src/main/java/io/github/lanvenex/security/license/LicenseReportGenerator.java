/*
 * Turns a license risk report from the analyzer into plain text, JSON, CSV, HTML or PDF output,
 * and writes string output to a file. The text and HTML builders walk the report in a fixed order
 * (summary figures, license distribution, policy violations, then recommendations) and add most
 * sections only when their data is present. Only the text form lists compatibility issues and
 * high-risk dependencies, and only the HTML form suggests replacement libraries from a static
 * table keyed by group:artifact. The PDF path renders that same HTML through ITextRenderer. CSV
 * rows join the caller's license list with the report's violations and high-risk items by exact
 * component string.
 */
package io.github.lanvenex.security.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Generates license compliance reports in various formats.
 */
public class LicenseReportGenerator {
    
    private static final Logger logger = LoggerFactory.getLogger(LicenseReportGenerator.class);
    
    /**
     * Configured once in the constructor and read only by generateJsonReport, so the settings
     * applied there fix the JSON layout.
     */
    private final ObjectMapper objectMapper;
    
    // Map of known problematic libraries to their approved alternatives
    private static final Map<String, LibraryAlternative> ALTERNATIVES = new HashMap<>();
    
    static {
        // Hibernate alternatives
        ALTERNATIVES.put("org.hibernate:hibernate-core", 
            new LibraryAlternative("EclipseLink", "org.eclipse.persistence:eclipselink", "4.0.2", 
                "Apache-2.0 / EPL-2.0", "JPA implementation with dual licensing (Apache-2.0 and EPL-2.0), fully compatible", 
                "https://www.eclipse.org/eclipselink/"));
        // Every key in this table is a group:artifact pair with no version, because the HTML
        // generator strips the last colon-separated segment of a violating component before the
        // lookup. Each groupArtifact value holds exactly one colon, which the Maven snippet relies
        // on when it splits it into groupId and artifactId.
        ALTERNATIVES.put("org.hibernate.common:hibernate-commons-annotations", 
            new LibraryAlternative("Jakarta Annotations API", "jakarta.annotation:jakarta.annotation-api", "2.1.1", 
                "EPL-2.0", "Standard annotations API with Eclipse Public License 2.0", 
                "https://jakarta.ee/specifications/annotations/"));
        
        // JBoss alternatives  
        ALTERNATIVES.put("org.jboss.spec.javax.transaction:jboss-transaction-api_1.2_spec", 
            new LibraryAlternative("Jakarta Transaction API", "jakarta.transaction:jakarta.transaction-api", "2.0.1", 
                "EPL-2.0", "Modern JTA API with Eclipse Public License 2.0", 
                "https://jakarta.ee/specifications/transactions/"));
    }
    
    /**
     * Sets up the JSON mapper. The report carries a java.time value as its analysis date, which
     * the plain mapper cannot serialize without the JavaTimeModule.
     */
    public LicenseReportGenerator() {
        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new JavaTimeModule());
        // With timestamps disabled, dates come out as ISO-8601 strings rather than numeric epoch
        // values.
        this.objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Pretty-prints the JSON with line breaks and indentation.
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }
    
    /**
     * Generate a text report of license compliance.
     */
    public String generateTextReport(LicenseRiskAnalyzer.LicenseRiskReport report) {
        // Builds the report as fixed-width box-drawing text. Apart from the header, summary box
        // and footer, each section is appended only when its data is non-empty.
        StringBuilder sb = new StringBuilder();
        
        sb.append("═══════════════════════════════════════════════════════════\n");
        sb.append("              LICENSE COMPLIANCE REPORT                    \n");
        sb.append("═══════════════════════════════════════════════════════════\n\n");
        
        // The analysis date is printed to the second on a 24-hour clock, and the report must carry
        // a date for this call to succeed.
        sb.append("Analysis Date: ").append(report.getAnalysisDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n");
        sb.append("Total Dependencies: ").append(report.getTotalDependencies()).append("\n\n");
        
        // Risk Assessment Summary
        sb.append("┌─────────────────────────────────────────────────────────┐\n");
        sb.append("│ OVERALL RISK ASSESSMENT                                  │\n");
        sb.append("├─────────────────────────────────────────────────────────┤\n");
        
        // The score is followed by a ten-cell bar from getRiskBar. A score of 73, for example,
        // prints "73/100" then seven full blocks and three light blocks.
        sb.append(String.format("│ Risk Score: %d/100 %s                               %s│\n", 
            report.getOverallRiskScore(),
            getRiskBar(report.getOverallRiskScore()),
            "    "));
        // %-45s pads the emoji and display name on the right to 45 characters so the closing
        // border lines up.
        sb.append(String.format("│ Risk Level: %-45s│\n", 
            getRiskEmoji(report.getRiskLevel()) + " " + report.getRiskLevel().getDisplayName()));
        // %.1f%% prints one decimal place and a literal percent sign, so 87.46 becomes "87.5%".
        sb.append(String.format("│ Compliance: %.1f%%                                        │\n", 
            report.getCompliancePercentage()));
        sb.append("└─────────────────────────────────────────────────────────┘\n\n");
        
        // License Distribution
        if (report.getLicenseStatistics() != null) {
            sb.append("LICENSE DISTRIBUTION\n");
            sb.append("────────────────────────────────────────────────────────────\n");
            
            Map<String, Long> distribution = report.getLicenseStatistics().getLicenseDistribution();
            // Licenses are listed from most to least used. Each share is the license's count over
            // all dependencies: 12 of 40 gives 30.0%, and the bar truncates that to 30 and draws
            // three blocks.
            distribution.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEach(entry -> {
                    double percentage = (entry.getValue() * 100.0) / report.getTotalDependencies();
                    // Columns are the license ID padded to 20, the count right-aligned in 3, and
                    // the share in 5 characters with one decimal.
                    sb.append(String.format("  %-20s: %3d (%5.1f%%) %s\n", 
                        entry.getKey(), entry.getValue(), percentage, getPercentageBar((int) percentage)));
                });
            sb.append("\n");
        }
        
        // Policy Violations
        if (!report.getPolicyViolations().isEmpty()) {
            // The count in the heading is the number of violation entries, not the number of
            // distinct components.
            sb.append("❌ POLICY VIOLATIONS (").append(report.getPolicyViolations().size()).append(")\n");
            sb.append("────────────────────────────────────────────────────────────\n");
            
            for (LicenseViolation violation : report.getPolicyViolations()) {
                // Each entry begins on a new line with the severity emoji and the violation type,
                // and the indented details follow.
                sb.append(String.format("\n%s %s\n", 
                    getSeverityEmoji(violation.getSeverity()),
                    violation.getViolationType()));
                sb.append(String.format("  Component: %s\n", violation.getComponent()));
                sb.append(String.format("  License: %s (%s)\n", 
                    violation.getLicense().getLicenseId(), 
                    violation.getLicense().getLicenseName()));
                sb.append(String.format("  Severity: %s\n", violation.getSeverity()));
                sb.append(String.format("  Reason: %s\n", violation.getReason()));
                // The recommendation line is optional and left out entirely when the violation has
                // none.
                if (violation.getRecommendation() != null) {
                    sb.append(String.format("  Recommendation: %s\n", violation.getRecommendation()));
                }
            }
            sb.append("\n");
        }
        
        // Compatibility Issues
        if (!report.getCompatibilityIssues().isEmpty()) {
            sb.append("⚠️  LICENSE COMPATIBILITY ISSUES (").append(report.getCompatibilityIssues().size()).append(")\n");
            sb.append("────────────────────────────────────────────────────────────\n");
            
            for (LicenseCompatibilityMatrix.CompatibilityIssue issue : report.getCompatibilityIssues()) {
                // Each issue names the two licenses in conflict, marked by the emoji for its
                // compatibility level.
                sb.append(String.format("\n%s %s ↔️ %s\n", 
                    getCompatibilityEmoji(issue.getCompatibilityLevel()),
                    issue.getLicense1(),
                    issue.getLicense2()));
                sb.append(String.format("  Status: %s\n", issue.getCompatibilityLevel().getDisplayName()));
                // Only the sizes of the two component lists are shown, not the components
                // themselves.
                sb.append(String.format("  Components with %s: %d\n", issue.getLicense1(), issue.getComponentsWithLicense1().size()));
                sb.append(String.format("  Components with %s: %d\n", issue.getLicense2(), issue.getComponentsWithLicense2().size()));
            }
            sb.append("\n");
        }
        
        // High Risk Dependencies
        if (!report.getHighRiskDependencies().isEmpty()) {
            sb.append("🚨 HIGH RISK DEPENDENCIES (").append(report.getHighRiskDependencies().size()).append(")\n");
            sb.append("────────────────────────────────────────────────────────────\n");
            
            // Unlike violations, high-risk items always print a recommendation line, even when its
            // value is null.
            for (LicenseRiskAnalyzer.LicenseRiskItem item : report.getHighRiskDependencies()) {
                sb.append(String.format("\n%s %s\n", 
                    getRiskEmoji(item.getRiskLevel()),
                    item.getComponent()));
                sb.append(String.format("  License: %s\n", item.getLicense().getLicenseId()));
                sb.append(String.format("  Risk: %s\n", item.getRiskLevel().getDisplayName()));
                sb.append(String.format("  Reason: %s\n", item.getReason()));
                sb.append(String.format("  Recommendation: %s\n", item.getRecommendation()));
            }
            sb.append("\n");
        }
        
        // Recommendations
        if (!report.getRecommendations().isEmpty()) {
            sb.append("💡 RECOMMENDATIONS\n");
            sb.append("────────────────────────────────────────────────────────────\n");
            // Recommendations are numbered from 1 in list order.
            for (int i = 0; i < report.getRecommendations().size(); i++) {
                sb.append(String.format("%d. %s\n", i + 1, report.getRecommendations().get(i)));
            }
            sb.append("\n");
        }
        
        sb.append("═══════════════════════════════════════════════════════════\n");
        sb.append("Report generated by Bastion Maven Plugin Enterprise\n");
        sb.append("═══════════════════════════════════════════════════════════\n");
        
        return sb.toString();
    }
    
    /**
     * Generate a JSON report of license compliance.
     */
    public String generateJsonReport(LicenseRiskAnalyzer.LicenseRiskReport report) throws IOException {
        // Serializes the whole report bean with the configured mapper. Getters on the report
        // decide which fields appear, and any serialization failure surfaces as the declared
        // IOException.
        return objectMapper.writeValueAsString(report);
    }
    
    /**
     * Generate a CSV report of licenses.
     */
    public String generateCsvReport(List<LicenseInfo> licenses, 
                                   LicenseRiskAnalyzer.LicenseRiskReport riskReport) {
        // Builds one CSV row per license, in the order of the given list, under a fixed
        // nine-column header.
        StringBuilder sb = new StringBuilder();
        
        // Header
        sb.append("Component,License ID,License Name,Category,OSI Approved,FSF Libre,Has Violation,Violation Severity,Risk Level\n");
        
        // Data rows
        for (LicenseInfo license : licenses) {
            // Both lookups need an exact component match and take the first hit. A component with
            // several violations therefore reports only the first one's severity.
            LicenseViolation violation = findViolation(license.getComponent(), riskReport.getPolicyViolations());
            LicenseRiskAnalyzer.LicenseRiskItem riskItem = findRiskItem(license.getComponent(), riskReport.getHighRiskDependencies());
            
            // Text columns are wrapped in quotes with embedded quotes doubled. Category and the
            // three booleans are printed bare. Severity and risk level fall back to an empty
            // quoted string, so a clean MIT component ends with ,false,"","".
            sb.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\",%s,%s,%s,\"%s\",\"%s\"\n",
                escapeCSV(license.getComponent()),
                escapeCSV(license.getLicenseId()),
                escapeCSV(license.getLicenseName()),
                license.getCategory(),
                license.isOsiApproved(),
                license.isFsfLibre(),
                violation != null,
                violation != null ? violation.getSeverity() : "",
                riskItem != null ? riskItem.getRiskLevel() : ""
            ));
        }
        
        return sb.toString();
    }
    
    /**
     * Save report to file.
     */
    public void saveToFile(String content, File outputFile) throws IOException {
        // Writes any generated string report. Existing content in the file is replaced, not
        // appended to.
        logger.info("Saving license report to: {}", outputFile.getAbsolutePath());
        
        File parentDir = outputFile.getParentFile();
        // getParentFile is null for a bare file name, which resolves against the working
        // directory, so no directories need creating then.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        
        // try-with-resources closes the writer even when write throws. FileWriter encodes with the
        // JVM's default charset.
        try (FileWriter writer = new FileWriter(outputFile)) {
            writer.write(content);
        }
        
        logger.info("License report saved successfully");
    }
    
    /**
     * Generate an HTML report of license compliance.
     */
    public String generateHtmlReport(LicenseRiskAnalyzer.LicenseRiskReport report) {
        // The public HTML entry point always produces the enhanced layout, and generatePdfReport
        // renders this same output.
        return generateEnhancedHtmlReport(report);
    }
    
    /**
     * Generate an enhanced HTML report with alternatives table.
     */
    private String generateEnhancedHtmlReport(LicenseRiskAnalyzer.LicenseRiskReport report) {
        // Emits a self-contained page with the stylesheet inlined. Sections run in order: metric
        // boxes, distribution chart, violation table with alternative cards, summary, and footer.
        StringBuilder html = new StringBuilder();
        
        html.append("<!DOCTYPE html>\n");
        html.append("<html>\n");
        html.append("<head>\n");
        html.append("<title>License Compliance Report</title>\n");
        html.append("<style>\n");
        html.append(getEnhancedStyles());
        html.append("</style>\n");
        html.append("</head>\n");
        html.append("<body>\n");
        
        html.append("<div class='container'>\n");
        html.append("<h1>📊 Enhanced License Compliance Report</h1>\n");
        html.append("<p class='subtitle'>Detailed analysis of library compliance and alternatives</p>\n");
        
        // Summary Metrics
        html.append("<div class='metrics'>\n");
        // The risk level picks a colour class from getRiskClass. NONE maps to an empty class, so
        // the value keeps the default text colour.
        html.append(String.format("<div class='metric-box'><div class='metric-label'>Risk Score</div><div class='metric-value %s'>%d/100</div></div>\n",
            getRiskClass(report.getRiskLevel()),
            report.getOverallRiskScore()));
        html.append(String.format("<div class='metric-box'><div class='metric-label'>Compliance</div><div class='metric-value'>%.1f%%</div></div>\n",
            report.getCompliancePercentage()));
        html.append(String.format("<div class='metric-box'><div class='metric-label'>Total Dependencies</div><div class='metric-value'>%d</div></div>\n",
            report.getTotalDependencies()));
        
        // A null violation list counts as zero. Compliant is the rest of the total: 40
        // dependencies with 3 violations shows 37 compliant and 3 non-compliant.
        int nonCompliantCount = report.getPolicyViolations() != null ? report.getPolicyViolations().size() : 0;
        int compliantCount = report.getTotalDependencies() - nonCompliantCount;
        html.append(String.format("<div class='metric-box'><div class='metric-label'>Compliant</div><div class='metric-value low'>%d</div></div>\n",
            compliantCount));
        html.append(String.format("<div class='metric-box'><div class='metric-label'>Non-Compliant</div><div class='metric-value high'>%d</div></div>\n",
            nonCompliantCount));
        html.append("</div>\n");
        
        // License Distribution Chart
        if (report.getLicenseStatistics() != null && report.getLicenseStatistics().getLicenseDistribution() != null) {
            html.append("<h2>📈 License Distribution</h2>\n");
            html.append("<div class='chart-container'>\n");
            
            Map<String, Long> distribution = report.getLicenseStatistics().getLicenseDistribution();
            for (Map.Entry<String, Long> entry : distribution.entrySet()) {
                String licenseId = entry.getKey();
                long count = entry.getValue();
                // The same share is used for the bar width and the label: 10 of 40 gives width
                // 25.0% and "10 (25.0%)".
                double percentage = (count * 100.0) / report.getTotalDependencies();
                // The bar colour class is picked from the license ID alone, through getBarClass.
                String barClass = getBarClass(licenseId);
                
                html.append("<div class='chart-bar'>\n");
                html.append(String.format("<div class='chart-label'>%s</div>\n", escapeHtml(licenseId)));
                html.append("<div class='chart-bar-container'>\n");
                html.append(String.format("<div class='chart-bar-fill %s' style='width: %.1f%%'></div>\n", barClass, percentage));
                html.append("</div>\n");
                html.append(String.format("<div class='chart-value'>%d (%.1f%%)</div>\n", count, percentage));
                html.append("</div>\n");
            }
            html.append("</div>\n");
        }
        
        // Non-Compliant Libraries with Alternatives
        if (report.getPolicyViolations() != null && !report.getPolicyViolations().isEmpty()) {
            html.append("<h2>❌ Policy Violations</h2>\n");
            html.append("<p class='section-desc'>These libraries use unapproved licenses and should be replaced or reviewed for legal compliance.</p>\n");
            
            html.append("<table class='violation-table'>\n");
            html.append("<tr><th>#</th><th>Component</th><th>Current License</th><th>Severity</th><th>Reason</th></tr>\n");
            
            // Rows are numbered from 1 in the order the violations are listed.
            int violationIndex = 1;
            for (LicenseViolation violation : report.getPolicyViolations()) {
                html.append("<tr class='violation-row'>\n");
                html.append(String.format("<td>%d</td>\n", violationIndex++));
                html.append(String.format("<td class='component-cell'>%s</td>\n", escapeHtml(violation.getComponent())));
                // Every piece of report text is passed through escapeHtml before insertion, which
                // also keeps the markup well-formed for the PDF parser.
                html.append(String.format("<td><span class='license-badge non-compliant'>%s</span></td>\n", 
                    escapeHtml(violation.getLicense().getLicenseId())));
                html.append(String.format("<td><span class='severity %s'>%s</span></td>\n", 
                    getSeverityClass(violation.getSeverity()),
                    violation.getSeverity()));
                html.append(String.format("<td>%s</td>\n", escapeHtml(violation.getReason())));
                html.append("</tr>\n");
            }
            html.append("</table>\n");
            
            // Alternatives Section
            html.append("<h2>🔄 Recommended Alternatives</h2>\n");
            html.append("<p class='section-desc'>Consider replacing non-compliant libraries with these approved alternatives.</p>\n");
            
            // A second pass over the same violations gives one card per violation, in table order.
            for (LicenseViolation violation : report.getPolicyViolations()) {
                String component = violation.getComponent();
                // Drops the last colon-separated segment to get the lookup key, so
                // "org.hibernate:hibernate-core:5.6.15" becomes "org.hibernate:hibernate-core". A
                // component with no colon, or whose only colon is at index 0, is used as it
                // stands.
                String artifactKey = component.contains(":") && component.lastIndexOf(':') > 0 ? 
                    component.substring(0, component.lastIndexOf(':')) : component;
                
                // A found entry yields a side-by-side card: current license, arrow, suggested
                // library, and a Maven snippet. A miss yields the generic manual-review card
                // below.
                LibraryAlternative alternative = ALTERNATIVES.get(artifactKey);
                if (alternative != null) {
                    html.append("<div class='alternative-card'>\n");
                    html.append(String.format("<h3 class='alternative-title'>Replace: %s</h3>\n", escapeHtml(component)));
                    html.append("<div class='alternative-details'>\n");
                    html.append("<div class='alternative-current'>\n");
                    html.append("<h4>❌ Current (Non-Compliant)</h4>\n");
                    html.append(String.format("<p><strong>License:</strong> <span class='license-badge non-compliant'>%s (%s)</span></p>\n", 
                        escapeHtml(violation.getLicense().getLicenseId()),
                        escapeHtml(violation.getLicense().getLicenseName())));
                    html.append(String.format("<p><strong>Issue:</strong> %s</p>\n", escapeHtml(violation.getReason())));
                    html.append("</div>\n");
                    html.append("<div class='alternative-arrow'>→</div>\n");
                    html.append("<div class='alternative-suggested'>\n");
                    // Fields of the alternative come straight from the static table and are still
                    // escaped, like report text.
                    html.append(String.format("<h4>✅ Recommended: %s</h4>\n", escapeHtml(alternative.name)));
                    html.append(String.format("<p><strong>Artifact:</strong> <code>%s:%s</code></p>\n", 
                        escapeHtml(alternative.groupArtifact),
                        escapeHtml(alternative.version)));
                    html.append(String.format("<p><strong>License:</strong> <span class='license-badge compliant'>%s</span></p>\n", 
                        escapeHtml(alternative.license)));
                    html.append(String.format("<p><strong>Why:</strong> %s</p>\n", escapeHtml(alternative.reason)));
                    // The same URL serves as both the link target and its visible text.
                    html.append(String.format("<p><strong>More Info:</strong> <a href='%s' target='_blank'>%s</a></p>\n", 
                        escapeHtml(alternative.url),
                        escapeHtml(alternative.url)));
                    html.append("</div>\n");
                    html.append("</div>\n");
                    html.append("<div class='maven-snippet'>\n");
                    html.append("<h4>Maven Dependency</h4>\n");
                    // The dependency XML is written with &lt; and &gt; so it shows as literal text
                    // inside the pre block rather than being parsed as elements.
                    html.append("<pre><code>&lt;dependency&gt;\n");
                    // Every table value holds exactly one colon, so parts always has two elements,
                    // groupId then artifactId.
                    String[] parts = alternative.groupArtifact.split(":");
                    html.append(String.format("    &lt;groupId&gt;%s&lt;/groupId&gt;\n", escapeHtml(parts[0])));
                    html.append(String.format("    &lt;artifactId&gt;%s&lt;/artifactId&gt;\n", escapeHtml(parts[1])));
                    html.append(String.format("    &lt;version&gt;%s&lt;/version&gt;\n", escapeHtml(alternative.version)));
                    html.append("&lt;/dependency&gt;</code></pre>\n");
                    html.append("</div>\n");
                    html.append("</div>\n");
                } else {
                    // Fallback card for components with no table entry, pointing the reader to a
                    // public search with a list of permissive licenses.
                    html.append("<div class='alternative-card'>\n");
                    html.append(String.format("<h3 class='alternative-title'>Replace: %s</h3>\n", escapeHtml(component)));
                    html.append("<p class='no-alternative'>⚠️ No automated alternative found. Manual review recommended.</p>\n");
                    html.append("<p>Consider searching for alternatives at <a href='https://mvnrepository.com' target='_blank'>Maven Repository</a> ");
                    html.append("with approved licenses (Apache-2.0, MIT, BSD-3-Clause, BSD-2-Clause, ISC).</p>\n");
                    html.append("</div>\n");
                }
            }
        }
        
        // Recommendations Summary
        html.append("<h2>📋 Summary &amp; Next Steps</h2>\n");
        html.append("<div class='recommendations'>\n");
        
        // The numbered action list appears if either violations or recommendations exist. When
        // neither does, only the best-practice list follows.
        if ((report.getPolicyViolations() != null && !report.getPolicyViolations().isEmpty()) || !report.getRecommendations().isEmpty()) {
            html.append("<h3>Immediate Actions Required:</h3>\n");
            html.append("<ol>\n");
            
            // The first action summarizes the violation count, and each analyzer recommendation is
            // added after it.
            if (report.getPolicyViolations() != null && !report.getPolicyViolations().isEmpty()) {
                html.append(String.format("<li>Replace %d non-compliant libraries with suggested alternatives</li>\n", 
                    report.getPolicyViolations().size()));
            }
            
            for (String recommendation : report.getRecommendations()) {
                html.append(String.format("<li>%s</li>\n", escapeHtml(recommendation)));
            }
            
            html.append("</ol>\n");
        }
        
        // The best-practice list is static and appears in every report.
        html.append("<h3>Best Practices:</h3>\n");
        html.append("<ul>\n");
        html.append("<li>✓ Prefer Apache-2.0, MIT, and BSD licenses for maximum compatibility</li>\n");
        html.append("<li>✓ Avoid LGPL and GPL licenses unless your project is also LGPL/GPL</li>\n");
        html.append("<li>✓ Always verify license information before adding new dependencies</li>\n");
        html.append("<li>✓ Run license compliance checks as part of your CI/CD pipeline</li>\n");
        html.append("</ul>\n");
        html.append("</div>\n");
        
        // The footer repeats the analysis date in the same second-precision format as the text
        // report.
        html.append("<p class='footer'>Generated by Bastion Maven Plugin Enterprise on " + 
            report.getAnalysisDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "</p>\n");
        html.append("</div>\n");
        html.append("</body>\n");
        html.append("</html>\n");
        
        return html.toString();
    }
    
    /**
     * Get enhanced CSS styles.
     */
    private String getEnhancedStyles() {
        // The class names in this stylesheet match those emitted by the HTML builder and helper
        // methods, such as critical, high, medium, low, approved, unapproved and unknown. The
        // media query stacks the alternative card and metric boxes on narrow screens.
        return """
    body {
        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif;
        margin: 0;
        padding: 20px;
        background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
        color: #333;
    }
    .container {
        max-width: 1400px;
        margin: 0 auto;
        background: white;
        padding: 40px;
        border-radius: 12px;
        box-shadow: 0 10px 40px rgba(0,0,0,0.2);
    }
    h1 {
        color: #2c3e50;
        border-bottom: 4px solid #3498db;
        padding-bottom: 15px;
        margin-bottom: 10px;
        font-size: 2.5em;
    }
    .subtitle {
        color: #7f8c8d;
        font-size: 1.1em;
        margin-bottom: 30px;
        font-style: italic;
    }
    h2 {
        color: #34495e;
        margin-top: 50px;
        margin-bottom: 20px;
        font-size: 1.8em;
        border-left: 5px solid #3498db;
        padding-left: 15px;
    }
    h3 {
        color: #2c3e50;
        margin-top: 30px;
        margin-bottom: 15px;
    }
    .section-desc {
        color: #7f8c8d;
        margin-bottom: 20px;
        font-size: 1.05em;
    }
    .metrics {
        display: flex;
        flex-wrap: wrap;
        gap: 15px;
        margin: 30px 0;
    }
    .metric-box {
        flex: 1;
        min-width: 180px;
        padding: 20px;
        background: linear-gradient(135deg, #f5f7fa 0%, #c3cfe2 100%);
        border-radius: 8px;
        text-align: center;
        box-shadow: 0 4px 6px rgba(0,0,0,0.1);
    }
    .metric-label {
        font-size: 13px;
        color: #5a6c7d;
        font-weight: 600;
        text-transform: uppercase;
        letter-spacing: 0.5px;
    }
    .metric-value {
        font-size: 32px;
        font-weight: bold;
        margin-top: 10px;
    }
    .critical { color: #e74c3c; }
    .high { color: #e67e22; }
    .medium { color: #f39c12; }
    .low { color: #27ae60; }
    
    .chart-container {
        background: #f8f9fa;
        padding: 20px;
        border-radius: 8px;
        margin: 20px 0;
    }
    .chart-bar {
        display: flex;
        align-items: center;
        margin: 15px 0;
        gap: 15px;
    }
    .chart-label {
        min-width: 150px;
        font-weight: 600;
        color: #2c3e50;
    }
    .chart-bar-container {
        flex: 1;
        height: 30px;
        background: #e0e0e0;
        border-radius: 15px;
        overflow: hidden;
    }
    .chart-bar-fill {
        height: 100%;
        border-radius: 15px;
        transition: width 0.3s ease;
    }
    .chart-bar-fill.approved { background: linear-gradient(90deg, #27ae60, #2ecc71); }
    .chart-bar-fill.unapproved { background: linear-gradient(90deg, #e74c3c, #c0392b); }
    .chart-bar-fill.unknown { background: linear-gradient(90deg, #95a5a6, #7f8c8d); }
    .chart-value {
        min-width: 100px;
        text-align: right;
        font-weight: 600;
        color: #2c3e50;
    }
    
    table {
        width: 100%;
        border-collapse: collapse;
        margin: 20px 0;
        box-shadow: 0 2px 8px rgba(0,0,0,0.1);
    }
    th {
        background: linear-gradient(135deg, #3498db, #2980b9);
        color: white;
        padding: 15px;
        text-align: left;
        font-weight: 600;
        text-transform: uppercase;
        font-size: 0.9em;
        letter-spacing: 0.5px;
    }
    td {
        padding: 15px;
        border-bottom: 1px solid #ecf0f1;
    }
    tr:hover {
        background: #f8f9fa;
    }
    .violation-table tr.violation-row:hover {
        background: #fadbd8;
    }
    
    .license-badge {
        display: inline-block;
        padding: 6px 12px;
        border-radius: 20px;
        font-size: 0.85em;
        font-weight: 600;
        text-transform: uppercase;
        letter-spacing: 0.3px;
    }
    .license-badge.compliant {
        background: linear-gradient(135deg, #27ae60, #2ecc71);
        color: white;
    }
    .license-badge.non-compliant {
        background: linear-gradient(135deg, #e74c3c, #c0392b);
        color: white;
    }
    
    .severity {
        display: inline-block;
        padding: 6px 12px;
        border-radius: 5px;
        font-weight: 600;
        text-transform: uppercase;
        font-size: 0.85em;
    }
    
    .component-cell {
        font-family: 'Courier New', monospace;
        font-size: 0.9em;
        color: #2c3e50;
    }
    
    .alternative-card {
        background: #f8f9fa;
        border: 2px solid #e0e0e0;
        border-radius: 10px;
        padding: 25px;
        margin: 20px 0;
        box-shadow: 0 4px 6px rgba(0,0,0,0.05);
    }
    .alternative-title {
        color: #e74c3c;
        margin-top: 0;
        font-size: 1.3em;
    }
    .alternative-details {
        display: grid;
        grid-template-columns: 1fr auto 1fr;
        gap: 20px;
        margin: 20px 0;
        align-items: start;
    }
    .alternative-current {
        background: #fadbd8;
        padding: 20px;
        border-radius: 8px;
        border-left: 4px solid #e74c3c;
    }
    .alternative-suggested {
        background: #d5f4e6;
        padding: 20px;
        border-radius: 8px;
        border-left: 4px solid #27ae60;
    }
    .alternative-arrow {
        font-size: 2em;
        color: #3498db;
        font-weight: bold;
        display: flex;
        align-items: center;
    }
    .alternative-current h4, .alternative-suggested h4 {
        margin-top: 0;
        font-size: 1.1em;
    }
    .alternative-current p, .alternative-suggested p {
        margin: 10px 0;
        font-size: 0.95em;
    }
    .maven-snippet {
        background: #2c3e50;
        color: #ecf0f1;
        padding: 15px;
        border-radius: 8px;
        margin-top: 15px;
    }
    .maven-snippet h4 {
        color: #ffffff;
        background: linear-gradient(135deg, #3498db, #2980b9);
        margin-top: 0;
        margin-bottom: 15px;
        font-size: 1em;
        padding: 10px 15px;
        border-radius: 6px;
        font-weight: 600;
    }
    .maven-snippet pre {
        margin: 10px 0 0 0;
        overflow-x: auto;
    }
    .maven-snippet code {
        font-family: 'Courier New', monospace;
        font-size: 0.9em;
        line-height: 1.6;
        background: transparent;
        color: #ecf0f1;
        padding: 0;
    }
    .no-alternative {
        color: #e67e22;
        font-weight: 600;
        font-size: 1.1em;
    }
    
    .recommendations {
        background: linear-gradient(135deg, #fff5e6, #ffe0b3);
        padding: 25px;
        border-radius: 10px;
        border-left: 5px solid #f39c12;
        margin: 30px 0;
    }
    .recommendations h3 {
        color: #e67e22;
        margin-top: 15px;
    }
    .recommendations ol, .recommendations ul {
        margin: 15px 0;
        padding-left: 30px;
    }
    .recommendations li {
        margin: 10px 0;
        line-height: 1.6;
    }
    
    .footer {
        margin-top: 50px;
        padding-top: 20px;
        border-top: 2px solid #ecf0f1;
        color: #95a5a6;
        font-size: 0.9em;
        text-align: center;
    }
    
    code {
        background: #ecf0f1;
        padding: 2px 6px;
        border-radius: 3px;
        font-family: 'Courier New', monospace;
        font-size: 0.9em;
    }
    
    a {
        color: #3498db;
        text-decoration: none;
        font-weight: 600;
    }
    a:hover {
        text-decoration: underline;
    }
    
    @media (max-width: 768px) {
        .alternative-details {
            grid-template-columns: 1fr;
        }
        .alternative-arrow {
            transform: rotate(90deg);
            justify-content: center;
        }
        .metrics {
            flex-direction: column;
        }
    }
""";
    }
    
    /**
     * Get CSS class for chart bar based on license ID.
     */
    private String getBarClass(String licenseId) {
        // Matching is exact and case-sensitive. "UNKNOWN" is grey, the four listed IDs are red,
        // and every other ID, such as "Apache-2.0", is drawn as approved.
        if (licenseId.equals("UNKNOWN")) {
            return "unknown";
        } else if (licenseId.equals("LGPL-2.1") || licenseId.equals("CDDL-1.0") || 
                   licenseId.equals("GPL-2.0") || licenseId.equals("GPL-3.0")) {
            return "unapproved";
        } else {
            return "approved";
        }
    }
    
    /**
     * Inner class representing a library alternative suggestion.
     */
    private static class LibraryAlternative {
        /**
         * Plain holder for one suggestion. Fields are set only by the constructor and read
         * directly by the HTML builder.
         */
        String name;
        String groupArtifact;
        String version;
        String license;
        String reason;
        String url;
        
        LibraryAlternative(String name, String groupArtifact, String version, String license, String reason, String url) {
            this.name = name;
            this.groupArtifact = groupArtifact;
            this.version = version;
            this.license = license;
            this.reason = reason;
            this.url = url;
        }
    }
    
    /**
     * Generate a PDF report of license compliance.
     * Uses HTML to PDF conversion via flying-saucer library.
     */
    public void generatePdfReport(LicenseRiskAnalyzer.LicenseRiskReport report, File outputFile) throws Exception {
        // Builds the HTML in memory first and then streams the rendered PDF into the output file.
        logger.info("Generating PDF license report: {}", outputFile.getAbsolutePath());
        
        try {
            // Generate HTML content
            String htmlContent = generateHtmlReport(report);
            
            // Convert HTML to PDF
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                // A new renderer is created for each call, so no layout state carries over between
                // reports.
                ITextRenderer renderer = new ITextRenderer();
                // setDocumentFromString parses the markup as XML. Everything the HTML generator
                // emits must therefore stay well-formed, with closed tags, escaped text and only
                // the XML-predefined entities such as &lt; and &gt;.
                renderer.setDocumentFromString(htmlContent);
                // Layout must run after the document is set and before createPDF, which writes the
                // laid-out pages to the stream.
                renderer.layout();
                renderer.createPDF(outputStream);
            }
            
            logger.info("PDF report generated successfully: {}", outputFile.getAbsolutePath());
        } catch (Exception e) {
            logger.error("Failed to generate PDF report", e);
            // Any failure, including I/O or parse errors, is logged and rethrown as a plain
            // Exception that keeps the original as its cause.
            throw new Exception("PDF report generation failed: " + e.getMessage(), e);
        }
    }
    
    // Utility methods
    
    private String getRiskBar(int score) {
        // Integer division gives one full block per ten points, and the light blocks fill the rest
        // to ten cells. For a score of 0 to 100 this gives 0 to 10 full blocks, so 45 shows four
        // full and six light.
        int bars = score / 10;
        return "█".repeat(bars) + "░".repeat(10 - bars);
    }
    
    private String getPercentageBar(int percentage) {
        // Draws only filled cells, one per ten percent, with no padding, so 9% draws nothing and
        // 100% draws ten.
        int bars = percentage / 10;
        return "▓".repeat(bars);
    }
    
    private String getRiskEmoji(LicenseRiskAnalyzer.RiskLevel level) {
        // Maps each risk level to a coloured marker. NONE gets a check mark, and any other value
        // falls back to a question mark.
        switch (level) {
            case CRITICAL: return "🔴";
            case HIGH: return "🟠";
            case MEDIUM: return "🟡";
            case LOW: return "🟢";
            case NONE: return "✅";
            default: return "❓";
        }
    }
    
    private String getSeverityEmoji(LicenseViolation.ViolationSeverity severity) {
        // LOW uses blue here, where getRiskEmoji uses green for low risk.
        switch (severity) {
            case CRITICAL: return "🔴";
            case HIGH: return "🟠";
            case MEDIUM: return "🟡";
            case LOW: return "🔵";
            default: return "⚪";
        }
    }
    
    private String getCompatibilityEmoji(LicenseCompatibilityMatrix.CompatibilityLevel level) {
        // Conditional compatibility and required review share the same warning marker, so only the
        // status line in the text tells them apart.
        switch (level) {
            case COMPATIBLE: return "✅";
            case COMPATIBLE_WITH_CONDITIONS: return "⚠️";
            case REVIEW_REQUIRED: return "⚠️";
            case INCOMPATIBLE: return "❌";
            default: return "❓";
        }
    }
    
    private String getRiskClass(LicenseRiskAnalyzer.RiskLevel level) {
        // Returns a class from the stylesheet's colour set. NONE and any unlisted level give an
        // empty string, which adds no colour.
        switch (level) {
            case CRITICAL: return "critical";
            case HIGH: return "high";
            case MEDIUM: return "medium";
            case LOW: return "low";
            default: return "";
        }
    }
    
    private String getSeverityClass(LicenseViolation.ViolationSeverity severity) {
        // Uses the same class names as getRiskClass, so severity badges and risk values share
        // colours.
        switch (severity) {
            case CRITICAL: return "critical";
            case HIGH: return "high";
            case MEDIUM: return "medium";
            case LOW: return "low";
            default: return "";
        }
    }
    
    private LicenseViolation findViolation(String component, List<LicenseViolation> violations) {
        // Linear scan returning the first violation for the exact component string, or null when
        // none matches.
        return violations.stream()
            .filter(v -> v.getComponent().equals(component))
            .findFirst()
            .orElse(null);
    }
    
    private LicenseRiskAnalyzer.LicenseRiskItem findRiskItem(String component, 
                                                             List<LicenseRiskAnalyzer.LicenseRiskItem> items) {
        // Same first-match scan over high-risk items. A null result leaves the CSV risk column
        // empty.
        return items.stream()
            .filter(i -> i.getComponent().equals(component))
            .findFirst()
            .orElse(null);
    }
    
    private String escapeCSV(String value) {
        // Only doubles embedded quotes, because the CSV format string already wraps these fields
        // in quotes. Commas and newlines stay inside the quoted field, and a"b becomes a""b.
        if (value == null) return "";
        return value.replace("\"", "\"\"");
    }
    
    /**
     * Ampersands are replaced first. Doing it later would turn the "&lt;" and similar entities
     * produced by the other replacements into "&amp;lt;". Null becomes an empty string, so
     * optional fields render as blank text.
     */
    private String escapeHtml(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }
}
