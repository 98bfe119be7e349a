/*
 * Drives the e-mail notification service against an in-process GreenMail SMTP server and inspects
 * the delivered MIME messages. Helpers build a config that points at GreenMail, and build scans
 * with given counts per severity. A third helper collects received mail keyed by recipient and
 * purges the server, so each check sees only mail sent since the last collection. The tests cover
 * recipient groups chosen by severity and counts, the text and HTML parts, the management variant,
 * skipping below the thresholds, and mail triggered through the event publisher adapter.
 */
package io.github.lanvenex.security.notifications;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import io.github.lanvenex.security.license.LicensePolicyEngine.LicenseAnalysisResult;
import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.notifications.EmailNotificationService.NotificationConfig;
import io.github.lanvenex.security.notifications.EmailNotificationService.NotificationResult;
import io.github.lanvenex.security.patterns.EmailNotificationAdapter;
import io.github.lanvenex.security.patterns.EnterpriseEventPublisher;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Alert mails of the notification service, and of its adapter on the event publisher, delivered to
 * an in-process GreenMail SMTP server.
 */
class EmailNotificationServiceTest {

    /**
     * GreenMail runs on its test SMTP port and accepts the login alerts/secret that config() uses.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
        .withConfiguration(GreenMailConfiguration.aConfig().withUser("alerts@acme.test", "alerts", "secret"));

    /**
     * Plain SMTP without STARTTLS, one address in each recipient group (security, development,
     * management). Tests change the returned object in place to vary thresholds and credentials.
     */
    static NotificationConfig config() {
        NotificationConfig config = new NotificationConfig();
        config.getSmtp().setHost("127.0.0.1");
        config.getSmtp().setPort(ServerSetupTest.SMTP.getPort());
        config.getSmtp().setUsername("alerts");
        config.getSmtp().setPassword("secret");
        config.getSmtp().setUseStartTLS(false);
        config.setFromEmail("alerts@acme.test");
        config.getRecipients().getSecurityTeam().add("sec@acme.test");
        config.getRecipients().getDevelopmentTeam().add("dev@acme.test");
        config.getRecipients().getManagement().add("boss@acme.test");
        return config;
    }

    /**
     * The total is set to the sum of the four counts, so scan(1, 2, 0, 0) has total 3, which is
     * the number the subjects report.
     */
    static ScanResult scan(int critical, int high, int medium, int low) {
        ScanResult scan = new ScanResult();
        scan.setProjectGroupId("com.acme");
        scan.setProjectArtifactId("shop-api");
        scan.setProjectVersion("2.1.0");
        scan.setCriticalVulnerabilities(critical);
        scan.setHighVulnerabilities(high);
        scan.setMediumVulnerabilities(medium);
        scan.setLowVulnerabilities(low);
        scan.setTotalVulnerabilities(critical + high + medium + low);
        return scan;
    }

    /** Received mails by recipient; purges the server. */
    static Map<String, MimeMessage> mails() throws Exception {
        // Keyed by the first recipient. Collectors.toMap throws IllegalStateException on duplicate
        // keys, so two mails to one address would fail the test here.
        Map<String, MimeMessage> byRecipient = Arrays.stream(greenMail.getReceivedMessages())
            .collect(Collectors.toMap(m -> {
                try {
                    return m.getAllRecipients()[0].toString();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, Function.identity()));
        // Purging means the next call returns only mail sent after this point.
        greenMail.purgeEmailFromAllMailboxes();
        return byRecipient;
    }

    static String part(MimeMessage m, int i) throws Exception {
        // Part 0 is the plain text and part 1 the HTML. CRLF is turned into LF so the assertions
        // can use \n.
        return ((MimeMultipart) m.getContent()).getBodyPart(i).getContent().toString().replace("\r\n", "\n");
    }

    @Test
    void criticalScanMailsEveryGroupWithTextAndHtml() throws Exception {
        // processScanResults is asynchronous, and join waits for the sending to finish before the
        // mailbox is read.
        NotificationResult result = new EmailNotificationService(config()).processScanResults(scan(1, 2, 0, 0)).join();

        assertEquals("SUCCESS", result.getStatus());
        assertEquals("com.acme:shop-api", result.getScanId());
        // Recipients are reported in group order: security, development, then management.
        assertEquals(List.of("sec@acme.test", "dev@acme.test", "boss@acme.test"), result.getEmailsSent());
        Map<String, MimeMessage> mails = mails();
        assertEquals(3, mails.size());

        MimeMessage sec = mails.get("sec@acme.test");
        // The word before "Alert" is matched loosely with \w+. The count 3 is the total of 1
        // critical plus 2 high.
        assertTrue(sec.getSubject().matches("\\[CRITICAL\\] \\w+ Alert: 3 vulnerabilities in shop-api"), sec.getSubject());
        // Strips any display name so only the bare address is compared.
        assertEquals("alerts@acme.test", sec.getFrom()[0].toString().replaceAll(".*<|>", ""));
        assertTrue(sec.getContentType().startsWith("multipart/alternative"));
        String text = part(sec, 0);
        assertTrue(text.contains("Severity: CRITICAL\nProject: com.acme:shop-api:2.1.0\nTotal Vulnerabilities: 3\n"), text);
        assertTrue(text.contains("- Critical: 1\n- High: 2\n- Medium: 0\n- Low: 0\n"), text);
        String html = part(sec, 1);
        assertTrue(html.contains("<h2>CRITICAL Vulnerabilities Detected</h2>"), html);
        assertTrue(html.contains("Critical:</strong> 1</p>") && html.contains("High:</strong> 2</p>"), html);
        // The HTML lists only severities with a non-zero count; this scan has 0 medium.
        assertFalse(html.contains("Medium:"), html);
        assertEquals(sec.getSubject(), mails.get("dev@acme.test").getSubject());

        // Management gets the executive subject and HTML, and the same text part
        MimeMessage boss = mails.get("boss@acme.test");
        assertEquals("[EXECUTIVE ALERT] " + sec.getSubject(), boss.getSubject());
        assertEquals(text, part(boss, 0));
        assertTrue(part(boss, 1).contains("<strong>shop-api</strong> has identified <strong>3 vulnerabilities</strong>"));
        // The executive HTML names the critical count on its own: 1 of the 3 vulnerabilities.
        assertTrue(part(boss, 1).contains("<strong>1 CRITICAL vulnerabilities</strong>"));
    }

    @Test
    void recipientGroupsFollowTheCounts() throws Exception {
        NotificationConfig config = config();
        EmailNotificationService service = new EmailNotificationService(config);
        // High only: security and development, no management at 1 <= 5
        assertEquals(List.of("sec@acme.test", "dev@acme.test"), service.processScanResults(scan(0, 1, 0, 0)).join().getEmailsSent());
        Map<String, MimeMessage> mails = mails();
        assertEquals(2, mails.size());
        assertTrue(mails.get("dev@acme.test").getSubject().startsWith("[HIGH] "));

        // Medium only (medium flag on), total 6 above the management threshold of 5: no security team
        config.getAlertThresholds().setMedium(true);
        // The service reads the config object live, so the medium flag set just above applies to
        // this same service instance.
        NotificationResult result = service.processScanResults(scan(0, 0, 6, 0)).join();
        assertEquals(List.of("dev@acme.test", "boss@acme.test"), result.getEmailsSent());
        mails = mails();
        assertEquals(2, mails.size());
        assertTrue(mails.get("boss@acme.test").getSubject().startsWith("[EXECUTIVE ALERT] [MEDIUM] "));
    }

    @Test
    void relayWithoutCredentialsDelivers() throws Exception {
        NotificationConfig config = config();
        // With no username or password, the mail is sent without authentication and still
        // delivers.
        config.getSmtp().setUsername(null);
        config.getSmtp().setPassword(null);
        assertEquals("SUCCESS", new EmailNotificationService(config).processScanResults(scan(0, 1, 0, 0)).join().getStatus());
        // The high-only scan reaches two recipients: security and development.
        assertEquals(2, mails().size());
    }

    @Test
    void belowThresholdsIsSkippedUnlessTheCountThresholdIsPassed() throws Exception {
        NotificationConfig config = config();
        EmailNotificationService service = new EmailNotificationService(config);
        // With the default thresholds, 2 medium and 3 low (total 5) trigger nothing.
        NotificationResult skipped = service.processScanResults(scan(0, 0, 2, 3)).join();
        assertEquals("SKIPPED", skipped.getStatus());
        assertEquals("No notification criteria met", skipped.getMessage());
        assertEquals(0, skipped.getEmailCount());

        // Only the total (5 > 4) lets lows through: LOW severity, development team only
        config.getAlertThresholds().setVulnerabilityCountThreshold(4);
        NotificationResult low = service.processScanResults(scan(0, 0, 0, 5)).join();
        assertEquals("SUCCESS", low.getStatus());
        // Low severity reaches only the development team.
        assertEquals(List.of("dev@acme.test"), low.getEmailsSent());
        MimeMessage mail = mails().get("dev@acme.test");
        assertTrue(mail.getSubject().startsWith("[LOW] "));
        assertTrue(part(mail, 0).contains("- Low: 5\n"));
    }

    @Test
    void adapterMailsOnceForAnAnalysisWithViolations() throws Exception {
        // The publisher is a shared singleton, and the adapter registered on it turns completed
        // analyses into mails.
        EnterpriseEventPublisher publisher = EnterpriseEventPublisher.getInstance();
        NotificationConfig config = config();
        // With the security team emptied, a high alert goes only to dev, so exactly one mail is
        // expected.
        config.getRecipients().getSecurityTeam().clear();
        publisher.addListener(new EmailNotificationAdapter(new EmailNotificationService(config)));

        publisher.publishLicenseAnalysisStarted("clean-app", 10);
        // An analysis result with no violations must not produce mail.
        publisher.publishLicenseAnalysisCompleted(new LicenseAnalysisResult());
        LicenseAnalysisResult violations = new LicenseAnalysisResult();
        // One high violation is what makes the second analysis send an alert.
        violations.setViolationCount(1);
        violations.setHighViolations(1);
        publisher.publishLicenseAnalysisStarted("shop", 10);
        publisher.publishLicenseAnalysisCompleted(violations);

        // Delivery happens off the test thread, so the test waits up to 10 seconds for the first
        // mail.
        assertTrue(greenMail.waitForIncomingEmail(10_000, 1));
        // Waiting a further 1.5 seconds for a second mail must fail, proving the clean analysis
        // sent nothing.
        assertFalse(greenMail.waitForIncomingEmail(1_500, 2));
        MimeMessage mail = mails().get("dev@acme.test");
        // The violation count is reported as "1 vulnerabilities", and the project name is taken
        // from the matching analysis start.
        assertTrue(mail.getSubject().matches("\\[HIGH\\] \\w+ Alert: 1 vulnerabilities in shop"), mail.getSubject());
    }
}
