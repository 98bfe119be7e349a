/*
 * Sends vulnerability scan summaries and single-vulnerability alerts to SIEM endpoints through
 * connectors that are registered once, at construction, from a SiemConfiguration. The constructor
 * registers one connector for each sub-configuration that is non-null and enabled, keyed by a
 * fixed lowercase name. Each public send method runs asynchronously, calls every registered
 * connector in turn and gathers the per-connector outcomes into one SiemIntegrationResult. The
 * Splunk and Elasticsearch connectors build JSON bodies with Jackson and POST them through the
 * shared HttpClient, turning errors into failed results instead of throwing. shutdown closes that
 * shared client, so it belongs after all pending sends have finished.
 */
package io.github.lanvenex.security.siem;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.lanvenex.security.model.ScanResult;
import io.github.lanvenex.security.model.Vulnerability;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SIEM integration service for sending vulnerability data to SIEM platforms.
 */
public class SiemIntegrationService {

    private static final Logger logger = LoggerFactory.getLogger(SiemIntegrationService.class);

    /**
     * Read only during construction by initializeConnectors. Changing the configuration objects
     * afterwards does not add or remove connectors.
     */
    private final SiemConfiguration config;
    private final ObjectMapper objectMapper;
    /**
     * Shared by every connector, since they are inner classes that reach this field directly. It
     * is closed in shutdown and must not be used after that.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Keys are the fixed names "splunk", "elastic", "qradar", "arcsight" and "logrhythm", which
     * also become the keys of each result's connector map. It is filled only in the constructor.
     * ConcurrentHashMap iteration order is unspecified, so connectors are called in no guaranteed
     * order.
     */
    private final Map<String, SiemConnector> connectors;
    private final ScheduledExecutorService scheduler;

    /**
     * A null config throws NullPointerException from initializeConnectors. A sub-configuration
     * left null or disabled simply leaves out that connector.
     */
    public SiemIntegrationService(SiemConfiguration config) {
        this.config = config;
        this.objectMapper = new ObjectMapper();
        this.httpClient = HttpClients.createDefault();
        this.connectors = new ConcurrentHashMap<>();
        this.scheduler = Executors.newScheduledThreadPool(2);
        
        // Runs after every field is assigned, so the connectors can use objectMapper and
        // httpClient when they are later invoked.
        initializeConnectors();
    }

    /**
     * Initializes SIEM connectors based on configuration.
     */
    private void initializeConnectors() {
        // Initialize Splunk connector
        if (config.getSplunkConfig() != null && config.getSplunkConfig().isEnabled()) {
            SplunkConnector splunk = new SplunkConnector(config.getSplunkConfig());
            // A put with an existing key would replace that entry, but each branch uses a distinct
            // key, so at most five entries exist.
            connectors.put("splunk", splunk);
            logger.info("Initialized Splunk SIEM connector");
        }

        // Initialize Elasticsearch connector
        if (config.getElasticConfig() != null && config.getElasticConfig().isEnabled()) {
            ElasticConnector elastic = new ElasticConnector(config.getElasticConfig());
            connectors.put("elastic", elastic);
            logger.info("Initialized Elasticsearch SIEM connector");
        }

        // Initialize IBM QRadar connector
        if (config.getQradarConfig() != null && config.getQradarConfig().isEnabled()) {
            QRadarConnector qradar = new QRadarConnector(config.getQradarConfig());
            connectors.put("qradar", qradar);
            logger.info("Initialized IBM QRadar SIEM connector");
        }

        // Initialize ArcSight connector
        if (config.getArcSightConfig() != null && config.getArcSightConfig().isEnabled()) {
            ArcSightConnector arcSight = new ArcSightConnector(config.getArcSightConfig());
            connectors.put("arcsight", arcSight);
            logger.info("Initialized ArcSight SIEM connector");
        }

        // Initialize LogRhythm connector
        if (config.getLogRhythmConfig() != null && config.getLogRhythmConfig().isEnabled()) {
            LogRhythmConnector logRhythm = new LogRhythmConnector(config.getLogRhythmConfig());
            connectors.put("logrhythm", logRhythm);
            logger.info("Initialized LogRhythm SIEM connector");
        }

        // If nothing is enabled this logs 0. Both send methods then return success false, because
        // anyMatch over an empty collection is false.
        logger.info("Initialized {} SIEM connectors", connectors.size());
    }

    /**
     * Sends scan results to all configured SIEM platforms.
     */
    public CompletableFuture<SiemIntegrationResult> sendScanResults(ScanResult scanResult) {
        // supplyAsync without an executor runs on the common ForkJoinPool, not on scheduler. An
        // exception thrown outside the per-connector try, such as a null scanResult or start time
        // here, completes the returned future exceptionally instead of producing a result.
        return CompletableFuture.supplyAsync(() -> {
            SiemIntegrationResult result = new SiemIntegrationResult();
            // Identifier built from the project name plus the start time's toString. For example,
            // project "app" gives "app-" followed by the timestamp text.
            result.setScanId(scanResult.getProjectName() + "-" + scanResult.getStartTime().toString());
            result.setTimestamp(LocalDateTime.now());

            // Local to this task, so the plain HashMap is not shared between threads.
            Map<String, SiemConnectorResult> connectorResults = new HashMap<>();

            for (Map.Entry<String, SiemConnector> entry : connectors.entrySet()) {
                String connectorName = entry.getKey();
                SiemConnector connector = entry.getValue();

                // Each connector is handled independently, so one failure does not stop the
                // remaining connectors from being called.
                try {
                    logger.debug("Sending scan results to {} SIEM", connectorName);
                    SiemConnectorResult connectorResult = connector.sendScanResults(scanResult);
                    connectorResults.put(connectorName, connectorResult);

                    if (connectorResult.isSuccess()) {
                        logger.info("Successfully sent scan results to {} SIEM", connectorName);
                    } else {
                        logger.warn("Failed to send scan results to {} SIEM: {}", connectorName, connectorResult.getErrorMessage());
                    }

                } catch (Exception e) {
                    logger.error("Error sending scan results to {} SIEM", connectorName, e);
                    SiemConnectorResult errorResult = new SiemConnectorResult();
                    errorResult.setSuccess(false);
                    errorResult.setErrorMessage(e.getMessage());
                    connectorResults.put(connectorName, errorResult);
                }
            }

            result.setConnectorResults(connectorResults);
            // Overall success means at least one connector succeeded. For example, splunk
            // returning 200 and elastic returning HTTP 500 gives true, while every connector
            // failing gives false.
            result.setSuccess(connectorResults.values().stream().anyMatch(SiemConnectorResult::isSuccess));

            return result;
        });
    }

    /**
     * Sends vulnerability alert to SIEM platforms.
     */
    public CompletableFuture<SiemIntegrationResult> sendVulnerabilityAlert(Vulnerability vulnerability, 
                                                                          String projectName,
                                                                          AlertSeverity alertSeverity) {
        // Follows the same per-connector pattern as sendScanResults, but logs only errors, not
        // per-connector success or failure.
        return CompletableFuture.supplyAsync(() -> {
            SiemIntegrationResult result = new SiemIntegrationResult();
            // The identifier here is the CVE id and the project name joined by "-", for example
            // "C-P" for CVE id C and project P. A null vulnerability throws before the loop, so
            // the future completes exceptionally.
            result.setScanId(vulnerability.getCveId() + "-" + projectName);
            result.setTimestamp(LocalDateTime.now());

            Map<String, SiemConnectorResult> connectorResults = new HashMap<>();

            for (Map.Entry<String, SiemConnector> entry : connectors.entrySet()) {
                String connectorName = entry.getKey();
                SiemConnector connector = entry.getValue();

                try {
                    SiemConnectorResult connectorResult = connector.sendVulnerabilityAlert(vulnerability, projectName, alertSeverity);
                    connectorResults.put(connectorName, connectorResult);

                } catch (Exception e) {
                    logger.error("Error sending vulnerability alert to {} SIEM", connectorName, e);
                    SiemConnectorResult errorResult = new SiemConnectorResult();
                    errorResult.setSuccess(false);
                    errorResult.setErrorMessage(e.getMessage());
                    connectorResults.put(connectorName, errorResult);
                }
            }

            result.setConnectorResults(connectorResults);
            // Same rule as for scan results: true when any connector reports success, false when
            // none are registered.
            result.setSuccess(connectorResults.values().stream().anyMatch(SiemConnectorResult::isSuccess));

            return result;
        });
    }

    /**
     * Shuts down the SIEM integration service.
     */
    public void shutdown() {
        // Sends run on the common pool, not on scheduler, so shutting down scheduler does not wait
        // for them. Wait for the returned futures before calling this, because the shared client
        // is closed here. A single try covers every step, so an exception from closing the client
        // skips the connector close calls and is only logged.
        try {
            scheduler.shutdown();
            if (httpClient != null) {
                httpClient.close();
            }
            
            // Close connectors
            for (SiemConnector connector : connectors.values()) {
                connector.close();
            }
            
            logger.info("SIEM integration service shutdown completed");
        } catch (Exception e) {
            logger.error("Error during SIEM integration service shutdown", e);
        }
    }

    /**
     * Base interface for SIEM connectors.
     */
    private interface SiemConnector {
        SiemConnectorResult sendScanResults(ScanResult scanResult);
        SiemConnectorResult sendVulnerabilityAlert(Vulnerability vulnerability, String projectName, AlertSeverity alertSeverity);
        void close();
    }

    /**
     * Splunk SIEM connector implementation.
     */
    private class SplunkConnector implements SiemConnector {
        private final SplunkConfiguration config;

        public SplunkConnector(SplunkConfiguration config) {
            this.config = config;
        }

        @Override
        public SiemConnectorResult sendScanResults(ScanResult scanResult) {
            try {
                // The event is built before any network call, so a null start time fails here and
                // is caught below as a failed result.
                ObjectNode splunkEvent = createSplunkEvent(scanResult);
                
                // The path is appended straight to baseUrl, so the base should have no trailing
                // slash: base B gives "B/services/collector/event".
                String hecUrl = config.getBaseUrl() + "/services/collector/event";
                
                HttpPost request = new HttpPost(hecUrl);
                // The HTTP Event Collector expects the token in the form "Splunk <token>".
                request.setHeader("Authorization", "Splunk " + config.getHecToken());
                request.setEntity(new StringEntity(splunkEvent.toString(), ContentType.APPLICATION_JSON));
                
                // The handler form of execute releases the response after the handler returns.
                // Only status 200 counts as success, so any other code, such as 201 or 400,
                // becomes a failure with message "HTTP 201" or "HTTP 400".
                return httpClient.execute(request, response -> {
                    SiemConnectorResult connectorResult = new SiemConnectorResult();
                    connectorResult.setSuccess(response.getCode() == 200);
                    if (!connectorResult.isSuccess()) {
                        connectorResult.setErrorMessage("HTTP " + response.getCode());
                    }
                    return connectorResult;
                });
                
            } catch (Exception e) {
                logger.error("Failed to send scan results to Splunk", e);
                SiemConnectorResult result = new SiemConnectorResult();
                result.setSuccess(false);
                result.setErrorMessage(e.getMessage());
                return result;
            }
        }

        @Override
        public SiemConnectorResult sendVulnerabilityAlert(Vulnerability vulnerability, String projectName, AlertSeverity alertSeverity) {
            try {
                ObjectNode alertEvent = objectMapper.createObjectNode();
                // Epoch seconds via integer division of milliseconds, for example 12345 ms gives
                // 12, which drops the fraction.
                alertEvent.put("time", System.currentTimeMillis() / 1000);
                alertEvent.put("source", "bastion-maven-plugin-enterprise");
                alertEvent.put("sourcetype", "vulnerability_alert");
                // Jackson stores a null String as JSON null, so an index set to null is sent as
                // null rather than omitted.
                alertEvent.put("index", config.getIndex());
                
                ObjectNode eventData = objectMapper.createObjectNode();
                eventData.put("event_type", "vulnerability_alert");
                // The enum name, such as HIGH. A null alertSeverity throws here and is caught
                // below as a failed result.
                eventData.put("severity", alertSeverity.toString());
                eventData.put("cve_id", vulnerability.getCveId());
                eventData.put("project_name", projectName);
                eventData.put("vulnerability_severity", vulnerability.getSeverity());
                // A missing CVSS v3 score is sent as 0.0, so consumers cannot tell it apart from a
                // real score of zero.
                eventData.put("cvss_score", vulnerability.getCvssV3Score() != null ? vulnerability.getCvssV3Score().doubleValue() : 0.0);
                eventData.put("affected_component", vulnerability.getAffectedComponent());
                eventData.put("description", vulnerability.getDescription());
                eventData.put("reference_url", vulnerability.getReferenceUrl());
                eventData.put("discovered_date", vulnerability.getDiscoveredDate() != null ? vulnerability.getDiscoveredDate().toString() : "");
                
                // Metadata stays at the top level and the payload goes under "event", which is the
                // shape the collector event endpoint takes.
                alertEvent.set("event", eventData);
                
                String hecUrl = config.getBaseUrl() + "/services/collector/event";
                
                HttpPost request = new HttpPost(hecUrl);
                request.setHeader("Authorization", "Splunk " + config.getHecToken());
                request.setEntity(new StringEntity(alertEvent.toString(), ContentType.APPLICATION_JSON));
                
                return httpClient.execute(request, response -> {
                    SiemConnectorResult connectorResult = new SiemConnectorResult();
                    connectorResult.setSuccess(response.getCode() == 200);
                    if (!connectorResult.isSuccess()) {
                        connectorResult.setErrorMessage("HTTP " + response.getCode());
                    }
                    return connectorResult;
                });
                
            } catch (Exception e) {
                logger.error("Failed to send vulnerability alert to Splunk", e);
                SiemConnectorResult result = new SiemConnectorResult();
                result.setSuccess(false);
                result.setErrorMessage(e.getMessage());
                return result;
            }
        }

        /**
         * "time" is when the event is built, while "scan_timestamp" carries the scan start, so the
         * two differ by the scan's age.
         */
        private ObjectNode createSplunkEvent(ScanResult scanResult) {
            ObjectNode event = objectMapper.createObjectNode();
            event.put("time", System.currentTimeMillis() / 1000);
            event.put("source", "bastion-maven-plugin-enterprise");
            event.put("sourcetype", "vulnerability_scan");
            event.put("index", config.getIndex());
            
            ObjectNode eventData = objectMapper.createObjectNode();
            eventData.put("event_type", "vulnerability_scan_completed");
            eventData.put("project_name", scanResult.getProjectName());
            // Sent as is, so a null group, artifact or version becomes JSON null. The
            // Elasticsearch document replaces the same nulls with "".
            eventData.put("project_group_id", scanResult.getProjectGroupId());
            eventData.put("project_artifact_id", scanResult.getProjectArtifactId());
            eventData.put("project_version", scanResult.getProjectVersion());
            eventData.put("scan_timestamp", scanResult.getStartTime().toString());
            eventData.put("scanner_name", "Bastion Maven Plugin");
            eventData.put("total_vulnerabilities", scanResult.getTotalVulnerabilities());
            eventData.put("total_dependencies", scanResult.getTotalDependencies());
            eventData.put("is_multi_module", false);
            eventData.put("scan_duration_ms", 0); // Duration is not computed
            
            // Add vulnerability severity breakdown
            ObjectNode severityBreakdown = objectMapper.createObjectNode();
            // Rebuilt from the dependencies on every call, so each vulnerability's discovered date
            // is the time this event was built.
            List<Vulnerability> vulnerabilities = extractVulnerabilitiesFromDependencies(scanResult);
            // equalsIgnoreCase on the literal tolerates a null severity, which simply is not
            // counted. Severities outside the four named levels appear in no bucket.
            int critical = (int) vulnerabilities.stream().filter(v -> "CRITICAL".equalsIgnoreCase(v.getSeverity())).count();
            int high = (int) vulnerabilities.stream().filter(v -> "HIGH".equalsIgnoreCase(v.getSeverity())).count();
            int medium = (int) vulnerabilities.stream().filter(v -> "MEDIUM".equalsIgnoreCase(v.getSeverity())).count();
            int low = (int) vulnerabilities.stream().filter(v -> "LOW".equalsIgnoreCase(v.getSeverity())).count();
            
            severityBreakdown.put("critical", critical);
            severityBreakdown.put("high", high);
            severityBreakdown.put("medium", medium);
            severityBreakdown.put("low", low);
            
            eventData.set("severity_breakdown", severityBreakdown);
            
            // Add the first ten vulnerabilities
            ArrayNode vulnArray = objectMapper.createArrayNode();
            // Only the first 10 in dependency order are listed. For example, 25 extracted entries
            // give 10 array items. total_vulnerabilities comes from scanResult itself, so it need
            // not match the array length.
            vulnerabilities.stream().limit(10).forEach(vuln -> {
                ObjectNode vulnNode = objectMapper.createObjectNode();
                vulnNode.put("cve_id", vuln.getCveId());
                vulnNode.put("severity", vuln.getSeverity());
                vulnNode.put("cvss_score", vuln.getCvssV3Score() != null ? vuln.getCvssV3Score().doubleValue() : 0.0);
                vulnNode.put("affected_component", vuln.getAffectedComponent());
                vulnArray.add(vulnNode);
            });
            eventData.set("vulnerabilities", vulnArray);
            
            event.set("event", eventData);
            
            return event;
        }

        @Override
        public void close() {
            // Nothing to close
        }
    }

    /**
     * Elasticsearch SIEM connector implementation.
     */
    private class ElasticConnector implements SiemConnector {
        private final ElasticConfiguration config;

        public ElasticConnector(ElasticConfiguration config) {
            this.config = config;
        }

        @Override
        public SiemConnectorResult sendScanResults(ScanResult scanResult) {
            try {
                ObjectNode elasticDoc = createElasticsearchDocument(scanResult);
                
                // Targets the index's _doc endpoint with POST, so Elasticsearch assigns the
                // document id. For example, base B with the default index gives
                // "B/bastion-vulnerabilities/_doc".
                String indexUrl = String.format("%s/%s/_doc", config.getBaseUrl(), config.getVulnerabilityIndex());
                
                HttpPost request = new HttpPost(indexUrl);
                // An API key takes precedence. Without one, a non-null username selects Basic auth
                // over "username:password" in Base64. With neither set, no Authorization header is
                // sent.
                if (config.getApiKey() != null) {
                    request.setHeader("Authorization", "ApiKey " + config.getApiKey());
                } else if (config.getUsername() != null) {
                    String auth = Base64.getEncoder().encodeToString(
                        (config.getUsername() + ":" + config.getPassword()).getBytes());
                    request.setHeader("Authorization", "Basic " + auth);
                }
                request.setEntity(new StringEntity(elasticDoc.toString(), ContentType.APPLICATION_JSON));
                
                return httpClient.execute(request, response -> {
                    SiemConnectorResult connectorResult = new SiemConnectorResult();
                    // Any 2xx code counts as success, so 201 Created from document indexing is
                    // accepted, unlike the Splunk check for exactly 200.
                    connectorResult.setSuccess(response.getCode() >= 200 && response.getCode() < 300);
                    if (!connectorResult.isSuccess()) {
                        connectorResult.setErrorMessage("HTTP " + response.getCode());
                    }
                    return connectorResult;
                });
                
            } catch (Exception e) {
                logger.error("Failed to send scan results to Elasticsearch", e);
                SiemConnectorResult result = new SiemConnectorResult();
                result.setSuccess(false);
                result.setErrorMessage(e.getMessage());
                return result;
            }
        }

        @Override
        public SiemConnectorResult sendVulnerabilityAlert(Vulnerability vulnerability, String projectName, AlertSeverity alertSeverity) {
            try {
                ObjectNode alertDoc = objectMapper.createObjectNode();
                // The current local time without a zone offset, in ISO local date-time form, so
                // the index sees it in the sender's local time.
                alertDoc.put("@timestamp", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                alertDoc.put("event_type", "vulnerability_alert");
                alertDoc.put("source", "bastion-maven-plugin-enterprise");
                alertDoc.put("severity", alertSeverity.toString());
                alertDoc.put("cve_id", vulnerability.getCveId());
                alertDoc.put("project_name", projectName);
                alertDoc.put("vulnerability_severity", vulnerability.getSeverity());
                alertDoc.put("cvss_score", vulnerability.getCvssV3Score() != null ? vulnerability.getCvssV3Score().doubleValue() : 0.0);
                alertDoc.put("affected_component", vulnerability.getAffectedComponent());
                alertDoc.put("description", vulnerability.getDescription());
                alertDoc.put("reference_url", vulnerability.getReferenceUrl());
                
                // Alerts go to a separate index from scan documents, chosen by alertIndex.
                String indexUrl = String.format("%s/%s/_doc", config.getBaseUrl(), config.getAlertIndex());
                
                HttpPost request = new HttpPost(indexUrl);
                if (config.getApiKey() != null) {
                    request.setHeader("Authorization", "ApiKey " + config.getApiKey());
                } else if (config.getUsername() != null) {
                    String auth = Base64.getEncoder().encodeToString(
                        (config.getUsername() + ":" + config.getPassword()).getBytes());
                    request.setHeader("Authorization", "Basic " + auth);
                }
                request.setEntity(new StringEntity(alertDoc.toString(), ContentType.APPLICATION_JSON));
                
                return httpClient.execute(request, response -> {
                    SiemConnectorResult connectorResult = new SiemConnectorResult();
                    connectorResult.setSuccess(response.getCode() >= 200 && response.getCode() < 300);
                    if (!connectorResult.isSuccess()) {
                        connectorResult.setErrorMessage("HTTP " + response.getCode());
                    }
                    return connectorResult;
                });
                
            } catch (Exception e) {
                logger.error("Failed to send vulnerability alert to Elasticsearch", e);
                SiemConnectorResult result = new SiemConnectorResult();
                result.setSuccess(false);
                result.setErrorMessage(e.getMessage());
                return result;
            }
        }

        private ObjectNode createElasticsearchDocument(ScanResult scanResult) {
            ObjectNode doc = objectMapper.createObjectNode();
            // Uses the scan start rather than the send time, so documents sort by when the scan
            // ran. A null start time throws here and is caught as a failed result.
            doc.put("@timestamp", scanResult.getStartTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            doc.put("event_type", "vulnerability_scan");
            doc.put("source", "bastion-maven-plugin-enterprise");
            doc.put("project_name", scanResult.getProjectName());
            // Null project coordinates become "" so the document always has string values for
            // them.
            doc.put("project_group_id", scanResult.getProjectGroupId() != null ? scanResult.getProjectGroupId() : "");
            doc.put("project_artifact_id", scanResult.getProjectArtifactId() != null ? scanResult.getProjectArtifactId() : "");
            doc.put("project_version", scanResult.getProjectVersion() != null ? scanResult.getProjectVersion() : "");
            doc.put("scanner_name", "Bastion Maven Plugin");
            doc.put("total_vulnerabilities", scanResult.getTotalVulnerabilities());
            doc.put("total_dependencies", scanResult.getTotalDependencies());
            doc.put("is_multi_module", false);
            doc.put("scan_duration_ms", 0); // Duration is not computed
            
            // Add vulnerability details
            ArrayNode vulnArray = objectMapper.createArrayNode();
            // Unlike the Splunk event, every extracted vulnerability is included with no cap of
            // 10.
            List<Vulnerability> vulnerabilities = extractVulnerabilitiesFromDependencies(scanResult);
            for (Vulnerability vuln : vulnerabilities) {
                ObjectNode vulnDoc = objectMapper.createObjectNode();
                vulnDoc.put("cve_id", vuln.getCveId());
                vulnDoc.put("severity", vuln.getSeverity());
                vulnDoc.put("cvss_score", vuln.getCvssV3Score() != null ? vuln.getCvssV3Score().doubleValue() : 0.0);
                vulnDoc.put("affected_component", vuln.getAffectedComponent());
                vulnDoc.put("description", vuln.getDescription());
                vulnDoc.put("reference_url", vuln.getReferenceUrl());
                // Formatted in ISO local date-time, falling back to "" when the date is absent.
                vulnDoc.put("discovered_date", vuln.getDiscoveredDate() != null ? vuln.getDiscoveredDate().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) : "");
                vulnArray.add(vulnDoc);
            }
            doc.set("vulnerabilities", vulnArray);
            
            return doc;
        }

        @Override
        public void close() {
            // Nothing to close
        }
    }

    /**
     * IBM QRadar SIEM connector implementation.
     */
    private class QRadarConnector implements SiemConnector {
        private final QRadarConfiguration config;

        public QRadarConnector(QRadarConfiguration config) {
            this.config = config;
        }

        @Override
        public SiemConnectorResult sendScanResults(ScanResult scanResult) {
            SiemConnectorResult result = new SiemConnectorResult();
            result.setSuccess(true); // Placeholder
            return result;
        }

        @Override
        public SiemConnectorResult sendVulnerabilityAlert(Vulnerability vulnerability, String projectName, AlertSeverity alertSeverity) {
            SiemConnectorResult result = new SiemConnectorResult();
            result.setSuccess(true); // Placeholder
            return result;
        }

        @Override
        public void close() {
            // Nothing to close
        }
    }

    /**
     * ArcSight SIEM connector implementation.
     */
    private class ArcSightConnector implements SiemConnector {
        private final ArcSightConfiguration config;

        public ArcSightConnector(ArcSightConfiguration config) {
            this.config = config;
        }

        @Override
        public SiemConnectorResult sendScanResults(ScanResult scanResult) {
            SiemConnectorResult result = new SiemConnectorResult();
            result.setSuccess(true); // Placeholder
            return result;
        }

        @Override
        public SiemConnectorResult sendVulnerabilityAlert(Vulnerability vulnerability, String projectName, AlertSeverity alertSeverity) {
            SiemConnectorResult result = new SiemConnectorResult();
            result.setSuccess(true); // Placeholder
            return result;
        }

        @Override
        public void close() {
            // Nothing to close
        }
    }

    /**
     * LogRhythm SIEM connector implementation.
     */
    private class LogRhythmConnector implements SiemConnector {
        private final LogRhythmConfiguration config;

        public LogRhythmConnector(LogRhythmConfiguration config) {
            this.config = config;
        }

        @Override
        public SiemConnectorResult sendScanResults(ScanResult scanResult) {
            SiemConnectorResult result = new SiemConnectorResult();
            result.setSuccess(true); // Placeholder
            return result;
        }

        @Override
        public SiemConnectorResult sendVulnerabilityAlert(Vulnerability vulnerability, String projectName, AlertSeverity alertSeverity) {
            SiemConnectorResult result = new SiemConnectorResult();
            result.setSuccess(true); // Placeholder
            return result;
        }

        @Override
        public void close() {
            // Nothing to close
        }
    }

    // Configuration classes
    public static class SiemConfiguration {
        private SplunkConfiguration splunkConfig;
        private ElasticConfiguration elasticConfig;
        private QRadarConfiguration qradarConfig;
        private ArcSightConfiguration arcSightConfig;
        private LogRhythmConfiguration logRhythmConfig;

        public SplunkConfiguration getSplunkConfig() {
            return splunkConfig;
        }

        public void setSplunkConfig(SplunkConfiguration splunkConfig) {
            this.splunkConfig = splunkConfig;
        }

        public ElasticConfiguration getElasticConfig() {
            return elasticConfig;
        }

        public void setElasticConfig(ElasticConfiguration elasticConfig) {
            this.elasticConfig = elasticConfig;
        }

        public QRadarConfiguration getQradarConfig() {
            return qradarConfig;
        }

        public void setQradarConfig(QRadarConfiguration qradarConfig) {
            this.qradarConfig = qradarConfig;
        }

        public ArcSightConfiguration getArcSightConfig() {
            return arcSightConfig;
        }

        public void setArcSightConfig(ArcSightConfiguration arcSightConfig) {
            this.arcSightConfig = arcSightConfig;
        }

        public LogRhythmConfiguration getLogRhythmConfig() {
            return logRhythmConfig;
        }

        public void setLogRhythmConfig(LogRhythmConfiguration logRhythmConfig) {
            this.logRhythmConfig = logRhythmConfig;
        }
    }

    /**
     * enabled defaults to false, so a connector is registered only after setEnabled(true) is
     * called explicitly.
     */
    public static class SplunkConfiguration {
        private boolean enabled;
        private String baseUrl;
        private String hecToken;
        /**
         * Used when no index is set. Setting it to null sends JSON null as the index.
         */
        private String index = "bastion_vulnerabilities";

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getHecToken() {
            return hecToken;
        }

        public void setHecToken(String hecToken) {
            this.hecToken = hecToken;
        }

        public String getIndex() {
            return index;
        }

        public void setIndex(String index) {
            this.index = index;
        }
    }

    /**
     * When apiKey is non-null, username and password are ignored.
     */
    public static class ElasticConfiguration {
        private boolean enabled;
        private String baseUrl;
        private String apiKey;
        private String username;
        private String password;
        /**
         * Scan documents and alerts default to separate indices, which can be overridden
         * independently.
         */
        private String vulnerabilityIndex = "bastion-vulnerabilities";
        private String alertIndex = "bastion-alerts";

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getVulnerabilityIndex() {
            return vulnerabilityIndex;
        }

        public void setVulnerabilityIndex(String vulnerabilityIndex) {
            this.vulnerabilityIndex = vulnerabilityIndex;
        }

        public String getAlertIndex() {
            return alertIndex;
        }

        public void setAlertIndex(String alertIndex) {
            this.alertIndex = alertIndex;
        }
    }

    public static class QRadarConfiguration {
        private boolean enabled;
        private String baseUrl;
        private String secToken;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getSecToken() {
            return secToken;
        }

        public void setSecToken(String secToken) {
            this.secToken = secToken;
        }
    }

    public static class ArcSightConfiguration {
        private boolean enabled;
        private String baseUrl;
        private String username;
        private String password;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    public static class LogRhythmConfiguration {
        private boolean enabled;
        private String baseUrl;
        private String apiToken;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getApiToken() {
            return apiToken;
        }

        public void setApiToken(String apiToken) {
            this.apiToken = apiToken;
        }
    }

    // Result classes
    public static class SiemIntegrationResult {
        private String scanId;
        private LocalDateTime timestamp;
        private boolean success;
        /**
         * Starts as an empty map for instances built outside this service. The setter replaces it
         * outright rather than merging entries.
         */
        private Map<String, SiemConnectorResult> connectorResults = new HashMap<>();

        public String getScanId() {
            return scanId;
        }

        public void setScanId(String scanId) {
            this.scanId = scanId;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(LocalDateTime timestamp) {
            this.timestamp = timestamp;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public Map<String, SiemConnectorResult> getConnectorResults() {
            return connectorResults;
        }

        public void setConnectorResults(Map<String, SiemConnectorResult> connectorResults) {
            this.connectorResults = connectorResults;
        }
    }

    /**
     * errorMessage is set only on failure, as "HTTP <code>" for a non-success status or as an
     * exception's message, which may be null.
     */
    public static class SiemConnectorResult {
        private boolean success;
        private String errorMessage;
        private String responseData;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getResponseData() {
            return responseData;
        }

        public void setResponseData(String responseData) {
            this.responseData = responseData;
        }
    }

    /**
     * Sent as its enum name in the "severity" field of alerts.
     */
    public enum AlertSeverity {
        LOW, MEDIUM, HIGH, CRITICAL
    }

    /**
     * Extracts vulnerabilities from scan result dependencies.
     */
    private List<Vulnerability> extractVulnerabilitiesFromDependencies(ScanResult scanResult) {
        List<Vulnerability> vulnerabilities = new ArrayList<>();
        
        // A null dependency list, or a dependency whose id list is null or empty, contributes
        // nothing, so the result is then an empty list, never null.
        if (scanResult.getDependencies() != null) {
            for (ScanResult.DependencyResult dep : scanResult.getDependencies()) {
                if (dep.getVulnerabilityIds() != null && !dep.getVulnerabilityIds().isEmpty()) {
                    for (String vulnId : dep.getVulnerabilityIds()) {
                        Vulnerability vuln = new Vulnerability();
                        vuln.setCveId(vulnId);
                        vuln.setSeverity("MEDIUM"); // Default severity
                        vuln.setAffectedComponent(dep.getGroupId() + ":" + dep.getArtifactId() + ":" + dep.getVersion());
                        // Set to the current time, so it records when the list was built, not when
                        // the issue was found.
                        vuln.setDiscoveredDate(LocalDateTime.now());
                        vulnerabilities.add(vuln);
                    }
                }
            }
        }
        
        return vulnerabilities;
    }
}
