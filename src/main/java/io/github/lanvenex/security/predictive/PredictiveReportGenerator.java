package io.github.lanvenex.security.predictive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Generates HTML, JSON and PDF reports for predictive update analysis.
 * <p>
 * This class uses Freemarker templates to create comprehensive, interactive
 * HTML reports and Jackson for JSON export. Reports include executive summaries,
 * charts, detailed recommendations, and actionable insights.
 * <p>
 * <strong>Features:</strong>
 * <ul>
 *   <li>Interactive HTML reports with Bootstrap styling</li>
 *   <li>JSON export for programmatic processing</li>
 *   <li>Executive summary with key metrics</li>
 *   <li>Detailed recommendations with version analysis</li>
 *   <li>Visual charts and dashboards</li>
 * </ul>
 */
public class PredictiveReportGenerator {
    
    private static final Logger logger = LoggerFactory.getLogger(PredictiveReportGenerator.class);
    
    private final Configuration freemarkerConfig;
    private final ObjectMapper jsonMapper;
    
    /**
     * Creates a new PredictiveReportGenerator instance.
     */
    public PredictiveReportGenerator() {
        this.freemarkerConfig = createFreemarkerConfig();
        this.jsonMapper = createJsonMapper();
    }
    
    /**
     * Generates an HTML report for predictive update analysis.
     * 
     * @param report the predictive analysis report
     * @param outputPath the file path to write the HTML report
     * @throws Exception if report generation fails
     */
    public void generateHtmlReport(PredictiveAnalysisReport report, String outputPath) throws Exception {
        if (report == null) {
            throw new IllegalArgumentException("Report cannot be null");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("Output path cannot be null or empty");
        }
        
        logger.info("Generating HTML predictive analysis report: {}", outputPath);
        
        try {
            Template template = freemarkerConfig.getTemplate("predictive-analysis-report.html");
            
            Map<String, Object> model = createTemplateModel(report);
            
            // FileWriter uses the platform default charset, so non-ASCII text in the page depends
            // on the platform encoding.
            try (FileWriter writer = new FileWriter(outputPath)) {
                template.process(model, writer);
            }
            
            logger.info("HTML report generated successfully: {}", outputPath);
            
        } catch (Exception e) {
            logger.error("Failed to generate HTML report", e);
            // Validation errors are thrown before this try and reach callers unwrapped; anything
            // failing inside is rewrapped as a plain Exception with the cause kept.
            throw new Exception("HTML report generation failed", e);
        }
    }
    
    /**
     * Generates a JSON report for predictive update analysis.
     * 
     * @param report the predictive analysis report
     * @param outputPath the file path to write the JSON report
     * @throws Exception if report generation fails
     */
    public void generateJsonReport(PredictiveAnalysisReport report, String outputPath) throws Exception {
        if (report == null) {
            throw new IllegalArgumentException("Report cannot be null");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("Output path cannot be null or empty");
        }
        
        logger.info("Generating JSON predictive analysis report: {}", outputPath);
        
        try {
            try (FileWriter writer = new FileWriter(outputPath)) {
                jsonMapper.writeValue(writer, report);
            }
            
            logger.info("JSON report generated successfully: {}", outputPath);
            
        } catch (Exception e) {
            logger.error("Failed to generate JSON report", e);
            throw new Exception("JSON report generation failed", e);
        }
    }
    
    /**
     * Generates a PDF report for predictive update analysis.
     * 
     * @param report the predictive analysis report
     * @param outputPath the file path to write the PDF report
     * @throws Exception if report generation fails
     */
    public void generatePdfReport(PredictiveAnalysisReport report, String outputPath) throws Exception {
        logger.info("Generating PDF predictive analysis report: {}", outputPath);
        
        try {
            // Generate HTML content using PDF-specific template
            Template template = freemarkerConfig.getTemplate("predictive-analysis-report-pdf.html");
            Map<String, Object> model = createPdfTemplateModel(report);
            
            // Process template to generate HTML content
            String htmlContent;
            try (StringWriter stringWriter = new StringWriter()) {
                template.process(model, stringWriter);
                htmlContent = stringWriter.toString();
            }
            
            // Convert HTML to PDF
            generatePdfFromHtml(htmlContent, outputPath);
            
            logger.info("PDF report generated successfully: {}", outputPath);
            
        } catch (Exception e) {
            logger.error("Failed to generate PDF report", e);
            throw new Exception("PDF report generation failed", e);
        }
    }
    
    /**
     * Converts HTML content to PDF, falling back to a simple PDF on failure.
     */
    private void generatePdfFromHtml(String htmlContent, String outputPath) throws Exception {
        // Any exception here, including one from layout or rendering, hands over to the fallback,
        // which reopens the same path and truncates whatever was partly written.
        try (FileOutputStream outputStream = new FileOutputStream(outputPath)) {
            // Render the HTML into the PDF output stream
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocumentFromString(htmlContent);
            renderer.layout();
            renderer.createPDF(outputStream);
        } catch (Exception e) {
            logger.warn("Advanced PDF generation failed, falling back to simple PDF: {}", e.getMessage());
            // The caller still logs success, because the fallback counts as a produced report.
            generateSimplePdfFallback(outputPath);
        }
    }
    
    /**
     * Simple PDF generation as fallback.
     */
    private void generateSimplePdfFallback(String outputPath) throws Exception {
        try (FileOutputStream outputStream = new FileOutputStream(outputPath)) {
            Document document = new Document();
            PdfWriter.getInstance(document, outputStream);
            document.open();
            
            // Add title with better formatting
            Font titleFont = new Font(Font.HELVETICA, 18, Font.BOLD);
            Paragraph title = new Paragraph("Bastion Predictive Update Analysis Report", titleFont);
            title.setAlignment(Paragraph.ALIGN_CENTER);
            title.setSpacingAfter(20);
            document.add(title);
            
            // Add explanation
            Font normalFont = new Font(Font.HELVETICA, 12);
            document.add(new Paragraph("This is a simplified PDF report. " +
                    "For full interactive features, please use the HTML report.", normalFont));
            document.add(new Paragraph("\nNote: Advanced PDF features require additional dependencies. " +
                    "Please check the documentation for PDF generation setup.", normalFont));
            
            document.close();
            logger.info("Simple PDF fallback report generated: {}", outputPath);
        }
    }
    
    /**
     * Creates and configures the Freemarker template engine.
     */
    private Configuration createFreemarkerConfig() {
        Configuration config = new Configuration(Configuration.VERSION_2_3_31);
        // Templates are read from the classpath under /templates through this class's loader, not
        // from the file system.
        config.setClassForTemplateLoading(this.getClass(), "/templates");
        // Rethrowing makes a template error abort processing, so the caller's catch sees it and
        // the output holds no half-rendered error text.
        config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // Template errors are logged by the report methods' catch blocks; this avoids logging them
        // twice.
        config.setLogTemplateExceptions(false);
        config.setWrapUncheckedExceptions(true);
        // A loop variable that is null stays null instead of resolving to an outer variable with
        // the same name.
        config.setFallbackOnNullLoopVariable(false);
        return config;
    }
    
    /**
     * Creates and configures Jackson JSON mapper.
     */
    private ObjectMapper createJsonMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Needed to serialize LocalDateTime fields such as the analysis timestamp.
        mapper.registerModule(new JavaTimeModule());
        // Dates come out as ISO-8601 strings rather than numeric arrays.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        return mapper;
    }
    
    /**
     * Creates the template model with all necessary data and helper methods.
     */
    private Map<String, Object> createTemplateModel(PredictiveAnalysisReport report) {
        Map<String, Object> model = new HashMap<>();
        
        // Main data
        model.put("report", report);
        
        // Formatted timestamp for display
        if (report.getAnalysisTimestamp() != null) {
            // The key is absent when the timestamp is null, so templates must test for it before
            // use.
            model.put("formattedTimestamp", 
                report.getAnalysisTimestamp().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        
        // Calculated metrics
        model.put("totalDependencies", report.getTotalDependenciesAnalyzed());
        model.put("safeUpdates", report.getSafeUpdatesCount());
        model.put("riskyUpdates", report.getRiskyUpdatesCount());
        model.put("noSafeUpdates", report.getNoSafeUpdatesCount());
        model.put("resolvableCves", report.getTotalResolvableCves());
        model.put("potentialNewCves", report.getPotentialNewCves());
        model.put("netCveReduction", report.getNetCveReduction());
        
        // Success rate as percentage
        double successRate = report.getSuccessRate() * 100;
        // For example, 0.8734 becomes "87.3". The default locale is used, so the decimal separator
        // may be a comma.
        model.put("successRate", String.format("%.1f", successRate));
        
        // Chart data
        model.put("chartData", createChartData(report));
        
        // Helper methods for template
        model.put("formatDuration", new FormatDurationMethod());
        model.put("truncateText", new TruncateTextMethod());
        model.put("getRecommendationClass", new GetRecommendationClassMethod());
        model.put("getRiskClass", new GetRiskClassMethod());
        
        return model;
    }
    
    /**
     * Creates the template model for PDF reports.
     */
    private Map<String, Object> createPdfTemplateModel(PredictiveAnalysisReport report) {
        // PDF flags are put after the shared model is built, so they override any same-named keys.
        Map<String, Object> model = createTemplateModel(report);
        
        // Add PDF-specific styling and options
        model.put("isPdfReport", true);
        model.put("includeCharts", false);
        model.put("pdfStyling", true);
        
        return model;
    }
    
    /**
     * Creates chart-specific data for visualization.
     */
    private Map<String, Object> createChartData(PredictiveAnalysisReport report) {
        Map<String, Object> chartData = new HashMap<>();
        
        // Recommendation distribution
        Map<String, Integer> recommendationTypeData = new HashMap<>();
        recommendationTypeData.put("Safe Updates", report.getSafeUpdatesCount());
        recommendationTypeData.put("Risky Updates", report.getRiskyUpdatesCount());
        recommendationTypeData.put("No Safe Updates", report.getNoSafeUpdatesCount());
        chartData.put("recommendationTypes", recommendationTypeData);
        
        // CVE impact data
        Map<String, Integer> cveImpactData = new HashMap<>();
        cveImpactData.put("CVEs Resolvable", report.getTotalResolvableCves());
        cveImpactData.put("Potential New CVEs", report.getPotentialNewCves());
        chartData.put("cveImpact", cveImpactData);
        
        return chartData;
    }
    
    /**
     * Helper method class for formatting durations in templates.
     */
    public static class FormatDurationMethod implements TemplateMethodModelEx {
        @Override
        public Object exec(List arguments) throws TemplateModelException {
            if (arguments.size() != 1) {
                throw new TemplateModelException("formatDuration expects 1 argument");
            }
            
            try {
                // The argument's text form must parse as a whole number; anything else yields
                // "N/A" instead of failing the template.
                long milliseconds = Long.parseLong(arguments.get(0).toString());
                if (milliseconds < 1000) {
                    return milliseconds + "ms";
                } else if (milliseconds < 60000) {
                    // For example, 1500 gives "1.5s". Values below 1000, negative ones included,
                    // stay in milliseconds.
                    return String.format("%.1fs", milliseconds / 1000.0);
                } else {
                    // Seconds are zero-padded: 125000 gives "2m 05s". Leftover milliseconds are
                    // dropped.
                    return String.format("%dm %02ds", milliseconds / 60000, (milliseconds % 60000) / 1000);
                }
            } catch (NumberFormatException e) {
                return "N/A";
            }
        }
    }
    
    /**
     * Helper method class for truncating text in templates.
     */
    public static class TruncateTextMethod implements TemplateMethodModelEx {
        @Override
        public Object exec(List arguments) throws TemplateModelException {
            if (arguments.size() != 2) {
                throw new TemplateModelException("truncateText expects 2 arguments");
            }
            
            String text = arguments.get(0).toString();
            // A non-numeric length is not caught here and propagates out of the template call.
            int maxLength = Integer.parseInt(arguments.get(1).toString());
            
            if (text.length() <= maxLength) {
                return text;
            }
            
            // The result is exactly maxLength characters including the ellipsis: a length of 20
            // keeps 17 characters plus "...". maxLength must be at least 3 so the substring end is
            // not negative.
            return text.substring(0, maxLength - 3) + "...";
        }
    }
    
    /**
     * Helper method class for getting Bootstrap classes for recommendation types.
     */
    public static class GetRecommendationClassMethod implements TemplateMethodModelEx {
        @Override
        public Object exec(List arguments) throws TemplateModelException {
            if (arguments.size() != 1) {
                throw new TemplateModelException("getRecommendationClass expects 1 argument");
            }
            
            // Cases match RecommendationType constant names. Any other text, including a renamed
            // constant, maps to "secondary".
            String type = arguments.get(0).toString();
            switch (type) {
                case "SAFE_UPDATE": return "success";
                case "BENEFICIAL_UPDATE": return "info";
                case "RISKY_UPDATE": return "warning";
                case "NO_SAFE_UPDATE": return "danger";
                case "NO_SECURITY_BENEFIT": return "secondary";
                case "ANALYSIS_FAILED": return "dark";
                default: return "secondary";
            }
        }
    }
    
    /**
     * Helper method class for getting Bootstrap classes for risk levels.
     */
    public static class GetRiskClassMethod implements TemplateMethodModelEx {
        @Override
        public Object exec(List arguments) throws TemplateModelException {
            if (arguments.size() != 1) {
                throw new TemplateModelException("getRiskClass expects 1 argument");
            }
            
            // RiskLevel.UNKNOWN has no case and falls to "secondary", as does any unrecognised
            // value.
            String risk = arguments.get(0).toString();
            switch (risk) {
                case "LOW": return "success";
                case "MEDIUM": return "warning";
                case "HIGH": return "danger";
                default: return "secondary";
            }
        }
    }
}
