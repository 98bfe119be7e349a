/*
 * Turns a finished vulnerability scan into SMTP alert emails for up to three recipient groups.
 * processScanResults runs on a two-thread pool. shouldSendNotification decides whether to mail at
 * all, createAlerts renders one shared subject, HTML body and plain-text body (plus an executive
 * HTML body for management), and sendEmail delivers each alert as a multipart message. The
 * FreeMarker configuration and JavaMail session are built once in the constructor and reused by
 * every scan, while recipients and thresholds are read from the config on each call. Any exception
 * during a run becomes an ERROR result rather than a failed future, and shutdown stops the pool.
 */
package io.github.lanvenex.security.notifications;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import io.github.lanvenex.security.model.ScanResult;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Email notification service for Bastion Maven Plugin
 *
 * Features:
 * - HTML email templates with vulnerability details
 * - Severity-based alerting (Critical, High, Medium)
 * - Multi-recipient support with role-based notifications
 * - Executive summary and technical details
 * - Sending through a configurable SMTP server
 */
public class EmailNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(EmailNotificationService.class);

    /**
     * Read at construction for the SMTP session and again on each scan for thresholds, recipients
     * and sender fields. Later edits to thresholds or recipients apply to the next scan, but host,
     * port and TLS flags do not.
     */
    private final NotificationConfig config;
    /**
     * Built once and shared by both pool threads; it loads templates from the email-templates
     * classpath folder.
     */
    private final Configuration freemarkerConfig;
    private final ObjectMapper objectMapper;
    /**
     * Two worker threads, so at most two scans are processed at once and further calls queue. The
     * default thread factory makes non-daemon threads, so the JVM keeps running until shutdown is
     * called.
     */
    private final ExecutorService executorService;
    /**
     * Assigned once by initializeMailSession. Every MimeMessage built in sendEmail binds to it,
     * and Transport.send uses its properties and authenticator.
     */
    private Session mailSession;

    /**
     * config must be assigned first, because initializeMailSession reads its SMTP settings; a null
     * config throws there. Construction also runs a blocking SMTP connection test, so creating the
     * service waits on the network. A failed test is only logged, and the object is still
     * returned.
     */
    public EmailNotificationService(NotificationConfig config) {
        this.config = config;
        this.objectMapper = new ObjectMapper();
        this.executorService = Executors.newFixedThreadPool(2);
        this.freemarkerConfig = createFreemarkerConfig();
        initializeMailSession();

        logger.info("Bastion Email Notification Service initialized");
    }

    private Configuration createFreemarkerConfig() {
        // Pins FreeMarker's behaviour to a fixed compatibility level, so template output does not
        // shift with library defaults.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
        // The leading slash makes the folder an absolute classpath path rather than one relative
        // to this class's package.
        cfg.setClassForTemplateLoading(this.getClass(), "/email-templates");
        cfg.setDefaultEncoding("UTF-8");
        return cfg;
    }

    /**
     * Builds the JavaMail session from SmtpConfig. Authentication is switched on only when a
     * username is set, so a relay without credentials is used unauthenticated.
     */
    private void initializeMailSession() {
        Properties props = new Properties();
        SmtpConfig smtp = config.getSmtp();

        props.put("mail.smtp.host", smtp.getHost());
        props.put("mail.smtp.port", String.valueOf(smtp.getPort()));
        // String.valueOf yields "true" for any non-null username, even an empty one. With "false",
        // JavaMail never asks the authenticator for credentials.
        props.put("mail.smtp.auth", String.valueOf(smtp.getUsername() != null));

        // STARTTLS upgrades a plain connection after it opens, which suits the default port 587.
        // The SSL flag below instead encrypts the socket from the start. Each flag is copied
        // independently.
        if (smtp.isUseStartTLS()) {
            props.put("mail.smtp.starttls.enable", "true");
        }

        if (smtp.isUseSsl()) {
            props.put("mail.smtp.ssl.enable", "true");
        }

        // The username and password are read from the SmtpConfig object each time JavaMail asks
        // for them. A later change to those two fields on the same object is therefore seen,
        // unlike host and port, which are copied into props now.
        Authenticator authenticator = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtp.getUsername(), smtp.getPassword());
            }
        };

        // getInstance builds a private session rather than the JVM-wide default one, so these
        // properties are not shared with other JavaMail users in the process.
        mailSession = Session.getInstance(props, authenticator);

        // Test connection
        try {
            // connect() with no arguments takes host, port and credentials from the session. A
            // failure here only logs, so a wrong host surfaces later as an ERROR result from
            // processScanResults.
            Transport transport = mailSession.getTransport("smtp");
            transport.connect();
            transport.close();
            logger.info("SMTP connection test successful");
        } catch (MessagingException e) {
            logger.error("SMTP connection test failed", e);
        }
    }

    /**
     * Send notification emails based on scan results
     */
    public CompletableFuture<NotificationResult> processScanResults(ScanResult scanResult) {

        // The work runs on this service's own pool, not the common pool, and the future completes
        // only after every send has finished. Callers that need the outcome must join it. A null
        // scanResult throws inside the lambda and so becomes an ERROR result.
        return CompletableFuture.supplyAsync(() -> {
            try {
                NotificationResult result = new NotificationResult();
                // For example, group grp and artifact app give "grp:app"; a null part prints as
                // "null".
                result.setScanId(scanResult.getProjectGroupId() + ":" + scanResult.getProjectArtifactId());
                result.setNotificationTime(LocalDateTime.now());

                // Determine if notifications should be sent
                if (!shouldSendNotification(scanResult)) {
                    result.setStatus("SKIPPED");
                    result.setMessage("No notification criteria met");
                    return result;
                }

                // Create and send different types of alerts
                List<EmailAlert> alerts = createAlerts(scanResult);

                // Sends one message at a time. If any send throws, the loop stops, the catch below
                // replaces the result with ERROR, and addresses already mailed are not reported.
                for (EmailAlert alert : alerts) {
                    sendEmail(alert);
                    // Appends to the list the getter returns, so emailsSent grows in place on this
                    // result object.
                    result.getEmailsSent().add(alert.getRecipient());
                }

                result.setStatus("SUCCESS");
                result.setMessage(String.format("Sent %d email alerts", alerts.size()));
                // The count equals the alerts built, so an address listed in two groups is mailed
                // and counted twice. With every recipient list empty, the status is still SUCCESS
                // with a count of 0.
                result.setEmailCount(alerts.size());

                logger.info("Notification processing completed: {}", result);
                return result;

            } catch (Exception e) {
                logger.error("Failed to process scan notifications", e);
                // A fresh object, so the scan id and notification time set above are not carried
                // over and stay null.
                NotificationResult errorResult = new NotificationResult();
                errorResult.setStatus("ERROR");
                errorResult.setMessage("Failed to send notifications: " + e.getMessage());
                return errorResult;
            }
        }, executorService);
    }

    /**
     * Any one rule is enough, and the first match returns. With the defaults (critical and high
     * on, medium off, count threshold 0), a scan with 0 critical, 0 high and 3 medium findings is
     * skipped: medium is off, and a threshold of 0 disables the count rule. Setting the count
     * threshold to 2 would send that scan, because 3 > 2. The comparison is strict, so a total
     * equal to the threshold does not send.
     */
    private boolean shouldSendNotification(ScanResult scanResult) {
        AlertThresholds thresholds = config.getAlertThresholds();

        // Check threshold-based criteria
        if (thresholds.isCritical() && scanResult.getCriticalVulnerabilities() > 0) {
            return true;
        }

        if (thresholds.isHigh() && scanResult.getHighVulnerabilities() > 0) {
            return true;
        }

        if (thresholds.isMedium() && scanResult.getMediumVulnerabilities() > 0) {
            return true;
        }

        // Check if total vulnerability count exceeds threshold
        return thresholds.getVulnerabilityCountThreshold() > 0 &&
                scanResult.getTotalVulnerabilities() > thresholds.getVulnerabilityCountThreshold();

    }

    /**
     * Each body is rendered once and the same strings are shared by all alerts, so rendering cost
     * does not grow with the number of recipients. Groups are evaluated independently. A scan with
     * 1 critical finding reaches all three groups. A scan with only 2 high findings reaches
     * security and development, but not management under the default threshold of 5. A
     * TemplateException from rendering propagates up to processScanResults.
     */
    private List<EmailAlert> createAlerts(ScanResult scanResult) throws IOException, TemplateException {
        List<EmailAlert> alerts = new ArrayList<>();

        // Shared content for all recipient groups
        String severityLevel = determineSeverityLevel(scanResult);
        String templateName = getTemplateForSeverity(severityLevel);
        Map<String, Object> templateData = createTemplateData(scanResult, severityLevel);

        String subject = generateSubject(scanResult, severityLevel);
        String htmlContent = generateHtmlContent(templateName, templateData);
        // The plain-text part is shared by all groups, including management, whose HTML part is
        // swapped for the executive summary below.
        String textContent = generateTextContent(scanResult, severityLevel);

        RecipientConfig recipients = config.getRecipients();

        // Security team (critical and high only)
        if (shouldAlertSecurityTeam(scanResult)) {
            alerts.addAll(createAlertsForRecipients(recipients.getSecurityTeam(),
                    subject, htmlContent, textContent, "SECURITY_TEAM"));
        }

        // Development teams (any vulnerabilities)
        if (shouldAlertDevelopmentTeam(scanResult)) {
            alerts.addAll(createAlertsForRecipients(recipients.getDevelopmentTeam(),
                    subject, htmlContent, textContent, "DEVELOPMENT_TEAM"));
        }

        // Management (critical issues or management threshold exceeded)
        if (shouldAlertManagement(scanResult)) {
            String executiveSubject = "[EXECUTIVE ALERT] " + subject;
            // Built directly in code rather than from a template, so it renders even when the
            // template folder is absent.
            String executiveContent = generateExecutiveSummary(scanResult);
            alerts.addAll(createAlertsForRecipients(recipients.getManagement(),
                    executiveSubject, executiveContent, textContent, "MANAGEMENT"));
        }

        return alerts;
    }

    /**
     * Picks the highest severity with a non-zero count. For example, 0 critical, 2 high and 5
     * medium give HIGH, which selects high-alert.ftl. Low counts are never checked, so any scan
     * without critical, high or medium findings is labelled LOW.
     */
    private String determineSeverityLevel(ScanResult scanResult) {
        if (scanResult.getCriticalVulnerabilities() > 0) {
            return "CRITICAL";
        } else if (scanResult.getHighVulnerabilities() > 0) {
            return "HIGH";
        } else if (scanResult.getMediumVulnerabilities() > 0) {
            return "MEDIUM";
        } else {
            return "LOW";
        }
    }

    /**
     * Any value other than the three named levels, including LOW, gets the general template. The
     * names must match files under email-templates, or generateHtmlContent falls back to its
     * built-in HTML.
     */
    private String getTemplateForSeverity(String severity) {
        switch (severity) {
            case "CRITICAL":
                return "critical-alert.ftl";
            case "HIGH":
                return "high-alert.ftl";
            case "MEDIUM":
                return "medium-alert.ftl";
            default:
                return "general-alert.ftl";
        }
    }

    /**
     * The keys here are the variable names the templates read, so renaming one means editing every
     * template. generateDefaultHtmlContent also reads scanResult and severityLevel back by these
     * keys.
     */
    private Map<String, Object> createTemplateData(ScanResult scanResult, String severityLevel) {
        Map<String, Object> data = new HashMap<>();
        data.put("scanResult", scanResult);
        data.put("severityLevel", severityLevel);
        data.put("timestamp", LocalDateTime.now());
        data.put("companyName", config.getCompanyName());
        data.put("supportEmail", config.getSupportEmail());

        // Vulnerability breakdown
        Map<String, Integer> vulnerabilityCounts = new HashMap<>();
        vulnerabilityCounts.put("critical", scanResult.getCriticalVulnerabilities());
        vulnerabilityCounts.put("high", scanResult.getHighVulnerabilities());
        vulnerabilityCounts.put("medium", scanResult.getMediumVulnerabilities());
        vulnerabilityCounts.put("low", scanResult.getLowVulnerabilities());
        data.put("vulnerabilityCounts", vulnerabilityCounts);

        // Top vulnerable dependencies
        List<ScanResult.DependencyResult> topVulnerable = scanResult.getDependencies().stream()
                .filter(dep -> !dep.getVulnerabilityIds().isEmpty())
                .sorted((a, b) -> Integer.compare(b.getVulnerabilityIds().size(), a.getVulnerabilityIds().size()))
                .limit(10)
                .collect(Collectors.toList());
        // topVulnerable keeps only dependencies with at least one vulnerability id, ordered by id
        // count from highest to lowest, and capped at 10. Stream sorting is stable, so ties keep
        // the scan's order. For example, dependencies with 3, 0 and 7 ids become [7, 3].
        data.put("topVulnerableDependencies", topVulnerable);

        return data;
    }

    private String generateSubject(ScanResult scanResult, String severityLevel) {
        // Falls back to the artifact id when no project name is set. For example, severity HIGH, a
        // total of 2 and artifact app give a subject starting "[HIGH]" and ending "2
        // vulnerabilities in app".
        String projectName = scanResult.getProjectName() != null ?
                scanResult.getProjectName() : scanResult.getProjectArtifactId();

        return String.format("[%s] Bastion Alert: %d vulnerabilities in %s",
                severityLevel,
                scanResult.getTotalVulnerabilities(),
                projectName);
    }

    /**
     * Only an IOException, such as a missing or unreadable template, triggers the built-in
     * fallback. A TemplateException from a broken template or unexpected data is not caught here
     * and ends the run as ERROR.
     */
    private String generateHtmlContent(String templateName, Map<String, Object> data)
            throws IOException, TemplateException {
        try {
            // FreeMarker caches parsed templates in the shared Configuration, so later scans reuse
            // them.
            Template template = freemarkerConfig.getTemplate(templateName);
            StringWriter writer = new StringWriter();
            template.process(data, writer);
            return writer.toString();
        } catch (IOException e) {
            logger.warn("Template {} not found, using default", templateName);
            return generateDefaultHtmlContent(data);
        }
    }

    private String generateDefaultHtmlContent(Map<String, Object> data) {
        // Relies on createTemplateData having stored a ScanResult and a String under these exact
        // keys. A different type would fail this cast with a ClassCastException.
        ScanResult scanResult = (ScanResult) data.get("scanResult");
        String severityLevel = (String) data.get("severityLevel");

        StringBuilder html = new StringBuilder();
        html.append("<html><body style='font-family: Arial, sans-serif;'>");

        // Header
        html.append("<div style='background: linear-gradient(135deg, #2c5aa0 0%, #1a365d 100%); color: white; padding: 20px; text-align: center;'>");
        html.append("<h1>\ud83c\udff0 Bastion Security Alert</h1>");
        html.append("</div>");

        // Content body
        html.append("<div style='padding: 20px;'>");
        html.append(String.format("<h2>%s Vulnerabilities Detected</h2>", severityLevel));

        // Prints group:artifact:version, with "null" for any missing part. The counts below appear
        // only when non-zero, so a low-only scan shows just the total.
        html.append(String.format("<p><strong>Project:</strong> %s:%s:%s</p>",
                scanResult.getProjectGroupId(),
                scanResult.getProjectArtifactId(),
                scanResult.getProjectVersion()));

        html.append(String.format("<p><strong>Total Vulnerabilities:</strong> %d</p>",
                scanResult.getTotalVulnerabilities()));

        if (scanResult.getCriticalVulnerabilities() > 0) {
            html.append(String.format("<p><strong style='color: #dc3545;'>Critical:</strong> %d</p>",
                    scanResult.getCriticalVulnerabilities()));
        }
        if (scanResult.getHighVulnerabilities() > 0) {
            html.append(String.format("<p><strong style='color: #fd7e14;'>High:</strong> %d</p>",
                    scanResult.getHighVulnerabilities()));
        }
        if (scanResult.getMediumVulnerabilities() > 0) {
            html.append(String.format("<p><strong style='color: #ffc107;'>Medium:</strong> %d</p>",
                    scanResult.getMediumVulnerabilities()));
        }

        html.append("<h3>Action Required</h3>");
        html.append("<p>Please review the detailed security report and prioritize remediation of critical and high severity vulnerabilities.</p>");

        html.append("</div>");

        // Footer
        html.append("<div style='background: #f8f9fa; padding: 15px; font-size: 12px; color: #666;'>");
        html.append("<p>This email was generated by Bastion Maven Plugin</p>");
        // The time printed is when this fallback HTML is built, not a time taken from the scan.
        html.append(String.format("<p>Scan completed at: %s</p>",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        html.append("</div>");

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Unlike the HTML fallback, every count is printed, including zeros and low findings.
     */
    private String generateTextContent(ScanResult scanResult, String severityLevel) {
        StringBuilder text = new StringBuilder();
        text.append("BASTION SECURITY ALERT\n");
        text.append("======================\n\n");

        text.append(String.format("Severity: %s\n", severityLevel));
        text.append(String.format("Project: %s:%s:%s\n",
                scanResult.getProjectGroupId(),
                scanResult.getProjectArtifactId(),
                scanResult.getProjectVersion()));
        text.append(String.format("Total Vulnerabilities: %d\n\n", scanResult.getTotalVulnerabilities()));

        text.append("Breakdown:\n");
        text.append(String.format("- Critical: %d\n", scanResult.getCriticalVulnerabilities()));
        text.append(String.format("- High: %d\n", scanResult.getHighVulnerabilities()));
        text.append(String.format("- Medium: %d\n", scanResult.getMediumVulnerabilities()));
        text.append(String.format("- Low: %d\n\n", scanResult.getLowVulnerabilities()));

        text.append("ACTION REQUIRED:\n");
        text.append("Please review the detailed security report and prioritize remediation.\n\n");

        text.append("--\n");
        text.append("Bastion Maven Plugin\n");
        text.append(String.format("Generated: %s\n",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));

        return text.toString();
    }

    /**
     * Uses only the project name and counts; the impact and action lists are fixed text, the same
     * for every scan. The critical box appears only when at least one critical finding exists,
     * which is one of the two conditions that send mail to management.
     */
    private String generateExecutiveSummary(ScanResult scanResult) {
        StringBuilder html = new StringBuilder();
        html.append("<html><body style='font-family: Arial, sans-serif;'>");

        // Executive header
        html.append("<div style='background: #dc3545; color: white; padding: 20px; text-align: center;'>");
        html.append("<h1>\ud83d\udea8 BASTION EXECUTIVE ALERT</h1>");
        html.append("</div>");

        html.append("<div style='padding: 20px;'>");
        html.append("<h2>Security Issue Detected</h2>");

        html.append(String.format("<p>A security scan of <strong>%s</strong> has identified <strong>%d vulnerabilities</strong> that require immediate attention.</p>",
                scanResult.getProjectName() != null ? scanResult.getProjectName() : scanResult.getProjectArtifactId(),
                scanResult.getTotalVulnerabilities()));

        if (scanResult.getCriticalVulnerabilities() > 0) {
            html.append("<div style='background: #f8d7da; border-left: 4px solid #dc3545; padding: 15px; margin: 10px 0;'>");
            html.append(String.format("<strong>%d CRITICAL vulnerabilities</strong> require immediate remediation.", scanResult.getCriticalVulnerabilities()));
            html.append("</div>");
        }

        html.append("<h3>Business Impact</h3>");
        html.append("<ul>");
        html.append("<li>Potential security breaches and data loss</li>");
        html.append("<li>Compliance violations and regulatory penalties</li>");
        html.append("<li>Reputation damage and customer trust issues</li>");
        html.append("<li>Operational disruption and downtime</li>");
        html.append("</ul>");

        html.append("<h3>Recommended Actions</h3>");
        html.append("<ol>");
        html.append("<li>Immediately review the detailed security report</li>");
        html.append("<li>Assign security team to prioritize critical vulnerabilities</li>");
        html.append("<li>Implement emergency patches for critical issues</li>");
        html.append("<li>Schedule regular security review meetings</li>");
        html.append("</ol>");

        html.append("</div>");
        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Ignores the severity flags in AlertThresholds. Turning high off there still mails the
     * security team about high findings whenever another rule let the scan through.
     */
    private boolean shouldAlertSecurityTeam(ScanResult scanResult) {
        // Security team should be alerted for any high or critical vulnerabilities
        return scanResult.getCriticalVulnerabilities() > 0 ||
                scanResult.getHighVulnerabilities() > 0;
    }

    /**
     * Uses the total, so low findings count here even though no threshold flag checks them. For
     * example, with a count threshold of 2, a scan with 3 low findings passes and mails only the
     * development team.
     */
    private boolean shouldAlertDevelopmentTeam(ScanResult scanResult) {
        // Development team for any vulnerabilities
        return scanResult.getTotalVulnerabilities() > 0;
    }

    /**
     * Strictly greater than: with the default of 5, a total of 6 with no critical findings mails
     * management, and a total of 5 does not.
     */
    private boolean shouldAlertManagement(ScanResult scanResult) {
        // Management only for critical issues or high threshold breaches
        return scanResult.getCriticalVulnerabilities() > 0 ||
                scanResult.getTotalVulnerabilities() > config.getAlertThresholds().getManagementThreshold();
    }

    /**
     * A null recipient list throws here, and an empty list yields no alerts. Duplicates within a
     * list yield duplicate alerts. Every alert shares the same content strings but gets its own
     * creation timestamp.
     */
    private List<EmailAlert> createAlertsForRecipients(List<String> recipients,
                                                       String subject, String htmlContent,
                                                       String textContent, String group) {
        return recipients.stream()
                .map(email -> {
                    EmailAlert alert = new EmailAlert();
                    alert.setRecipient(email);
                    alert.setSubject(subject);
                    alert.setHtmlContent(htmlContent);
                    alert.setTextContent(textContent);
                    alert.setRecipientGroup(group);
                    alert.setTimestamp(LocalDateTime.now());
                    return alert;
                })
                .collect(Collectors.toList());
    }

    /**
     * Each call builds one message and hands it to Transport.send, which opens a connection, sends
     * and closes it. A malformed recipient address throws AddressException, a MessagingException,
     * which ends the whole run. The sender's display name can raise UnsupportedEncodingException.
     */
    private void sendEmail(EmailAlert alert) throws MessagingException, UnsupportedEncodingException {
        MimeMessage message = new MimeMessage(mailSession);

        // Set sender
        message.setFrom(new InternetAddress(config.getFromEmail(), config.getFromName()));

        // Set recipient
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(alert.getRecipient()));

        // Set subject
        message.setSubject(alert.getSubject());

        // Set reply-to
        if (StringUtils.isNotBlank(config.getReplyToEmail())) {
            // A blank or null reply-to is skipped, so replies then go to the From address.
            message.setReplyTo(new Address[]{new InternetAddress(config.getReplyToEmail())});
        }

        // Create multipart message
        MimeMultipart multipart = new MimeMultipart("alternative");

        // Text part
        MimeBodyPart textPart = new MimeBodyPart();
        // The text part goes first: in a multipart/alternative message, clients show the last part
        // they can render. HTML is therefore preferred, and the text is the fallback.
        textPart.setText(alert.getTextContent(), "utf-8");
        multipart.addBodyPart(textPart);

        // HTML part
        MimeBodyPart htmlPart = new MimeBodyPart();
        // The explicit charset in the content type keeps non-ASCII characters in the HTML intact.
        htmlPart.setContent(alert.getHtmlContent(), "text/html; charset=utf-8");
        multipart.addBodyPart(htmlPart);

        message.setContent(multipart);

        // Set sent date
        message.setSentDate(Date.from(Instant.now()));

        // Add custom headers
        message.setHeader("X-Bastion-Scanner", "1.0.0");
        // Priority is 1 for a CRITICAL alert, whose subject carries "[CRITICAL]" in every group,
        // and 3 otherwise.
        message.setHeader("X-Priority", alert.getSubject().contains("[CRITICAL]") ? "1" : "3");

        // Send the message
        Transport.send(message);

        logger.info("Email sent successfully to {} (group: {})", alert.getRecipient(), alert.getRecipientGroup());
    }

    /**
     * Stops accepting new scans; already submitted ones still run, and this call does not wait for
     * them. A later processScanResults call throws RejectedExecutionException instead of returning
     * a future.
     */
    public void shutdown() {
        executorService.shutdown();
        logger.info("EmailNotificationService shutdown completed");
    }

    // Configuration classes
    public static class NotificationConfig {
        private boolean enabled = false;
        /**
         * The nested settings start as default objects, so their getters return null only if a
         * setter was passed null.
         */
        private SmtpConfig smtp = new SmtpConfig();
        private RecipientConfig recipients = new RecipientConfig();
        private AlertThresholds alertThresholds = new AlertThresholds();
        private String fromEmail = "noreply@company.com";
        private String fromName = "Bastion Security Scanner";
        /**
         * No default. While it is null or blank, no Reply-To header is set.
         */
        private String replyToEmail;
        private String companyName = "Your Company";
        private String supportEmail = "security@company.com";

        // Getters and setters
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public SmtpConfig getSmtp() { return smtp; }
        public void setSmtp(SmtpConfig smtp) { this.smtp = smtp; }

        public RecipientConfig getRecipients() { return recipients; }
        public void setRecipients(RecipientConfig recipients) { this.recipients = recipients; }

        public AlertThresholds getAlertThresholds() { return alertThresholds; }
        public void setAlertThresholds(AlertThresholds alertThresholds) { this.alertThresholds = alertThresholds; }

        public String getFromEmail() { return fromEmail; }
        public void setFromEmail(String fromEmail) { this.fromEmail = fromEmail; }

        public String getFromName() { return fromName; }
        public void setFromName(String fromName) { this.fromName = fromName; }

        public String getReplyToEmail() { return replyToEmail; }
        public void setReplyToEmail(String replyToEmail) { this.replyToEmail = replyToEmail; }

        public String getCompanyName() { return companyName; }
        public void setCompanyName(String companyName) { this.companyName = companyName; }

        public String getSupportEmail() { return supportEmail; }
        public void setSupportEmail(String supportEmail) { this.supportEmail = supportEmail; }
    }

    /**
     * Copied into the JavaMail session once, at construction, except username and password, which
     * the authenticator reads on each login.
     */
    public static class SmtpConfig {
        private String host = "localhost";
        private int port = 587;
        /**
         * Leaving this null sets mail.smtp.auth to false, so no credentials are sent.
         */
        private String username;
        private String password;
        private boolean useStartTLS = true;
        private boolean useSsl = false;

        // Getters and setters
        public String getHost() { return host; }
        public void setHost(String host) { this.host = host; }

        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }

        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }

        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }

        public boolean isUseStartTLS() { return useStartTLS; }
        public void setUseStartTLS(boolean useStartTLS) { this.useStartTLS = useStartTLS; }

        public boolean isUseSsl() { return useSsl; }
        public void setUseSsl(boolean useSsl) { this.useSsl = useSsl; }
    }

    /**
     * Each list is one group. An address in several lists receives one email per matching group.
     */
    public static class RecipientConfig {
        private List<String> securityTeam = new ArrayList<>();
        private List<String> developmentTeam = new ArrayList<>();
        private List<String> management = new ArrayList<>();

        // Getters and setters
        public List<String> getSecurityTeam() { return securityTeam; }
        public void setSecurityTeam(List<String> securityTeam) { this.securityTeam = securityTeam; }

        public List<String> getDevelopmentTeam() { return developmentTeam; }
        public void setDevelopmentTeam(List<String> developmentTeam) { this.developmentTeam = developmentTeam; }

        public List<String> getManagement() { return management; }
        public void setManagement(List<String> management) { this.management = management; }
    }

    /**
     * Read on every scan. The critical, high and medium flags gate sending in
     * shouldSendNotification, and both counts are compared with strict greater-than.
     */
    public static class AlertThresholds {
        private boolean critical = true;
        private boolean high = true;
        private boolean medium = false;
        private boolean low = false;
        /**
         * 0 or less disables the total-count rule; a positive value sends when the total exceeds
         * it.
         */
        private int vulnerabilityCountThreshold = 0;
        /**
         * The total above which management is mailed even when there are no critical findings.
         */
        private int managementThreshold = 5;

        // Getters and setters
        public boolean isCritical() { return critical; }
        public void setCritical(boolean critical) { this.critical = critical; }

        public boolean isHigh() { return high; }
        public void setHigh(boolean high) { this.high = high; }

        public boolean isMedium() { return medium; }
        public void setMedium(boolean medium) { this.medium = medium; }

        public boolean isLow() { return low; }
        public void setLow(boolean low) { this.low = low; }

        public int getVulnerabilityCountThreshold() { return vulnerabilityCountThreshold; }
        public void setVulnerabilityCountThreshold(int vulnerabilityCountThreshold) { this.vulnerabilityCountThreshold = vulnerabilityCountThreshold; }

        public int getManagementThreshold() { return managementThreshold; }
        public void setManagementThreshold(int managementThreshold) { this.managementThreshold = managementThreshold; }
    }

    /**
     * Returned through the future. Status is SKIPPED, SUCCESS or ERROR, and only SUCCESS sets
     * emailCount.
     */
    public static class NotificationResult {
        private String scanId;
        private LocalDateTime notificationTime;
        private String status;
        private String message;
        private int emailCount;
        /**
         * Filled in place by processScanResults in send order. On ERROR, a new result with an
         * empty list is returned instead.
         */
        private List<String> emailsSent = new ArrayList<>();

        // Getters and setters
        public String getScanId() { return scanId; }
        public void setScanId(String scanId) { this.scanId = scanId; }

        public LocalDateTime getNotificationTime() { return notificationTime; }
        public void setNotificationTime(LocalDateTime notificationTime) { this.notificationTime = notificationTime; }

        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }

        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }

        public int getEmailCount() { return emailCount; }
        public void setEmailCount(int emailCount) { this.emailCount = emailCount; }

        public List<String> getEmailsSent() { return emailsSent; }
        public void setEmailsSent(List<String> emailsSent) { this.emailsSent = emailsSent; }

        @Override
        public String toString() {
            // Leaves out emailsSent and notificationTime, so the log line shows how many emails
            // went out but not to whom.
            return String.format("NotificationResult{scanId='%s', status='%s', emailCount=%d, message='%s'}",
                    scanId, status, emailCount, message);
        }
    }

    /**
     * One per recipient and group pair. The subject is also used to pick the X-Priority header.
     */
    private static class EmailAlert {
        /**
         * An address taken as a plain string; it is parsed into an InternetAddress only in
         * sendEmail.
         */
        private String recipient;
        private String subject;
        private String htmlContent;
        private String textContent;
        private String recipientGroup;
        private LocalDateTime timestamp;

        // Getters and setters
        public String getRecipient() { return recipient; }
        public void setRecipient(String recipient) { this.recipient = recipient; }

        public String getSubject() { return subject; }
        public void setSubject(String subject) { this.subject = subject; }

        public String getHtmlContent() { return htmlContent; }
        public void setHtmlContent(String htmlContent) { this.htmlContent = htmlContent; }

        public String getTextContent() { return textContent; }
        public void setTextContent(String textContent) { this.textContent = textContent; }

        public String getRecipientGroup() { return recipientGroup; }
        public void setRecipientGroup(String recipientGroup) { this.recipientGroup = recipientGroup; }

        public LocalDateTime getTimestamp() { return timestamp; }
        public void setTimestamp(LocalDateTime timestamp) { this.timestamp = timestamp; }
    }
}
