/*
 * Enriches vulnerability records with threat intelligence gathered from a configurable set of
 * providers, and summarizes the results in a report. The constructor builds the enabled providers
 * from the configuration. It then starts a two-thread scheduler that refreshes provider feeds at
 * the configured interval and purges expired cache entries daily. Each enrichment runs
 * asynchronously: it takes a per-CVE aggregate from a concurrent cache, or builds one by querying
 * every provider in order and merging their answers, then derives a capped risk score from the
 * CVSS value and the merged signals. Providers are inner classes that share the service's HTTP
 * client and JSON mapper, and shutdown stops the scheduler and closes that client.
 */
package io.github.lanvenex.security.intelligence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.lanvenex.security.model.Vulnerability;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatIntelligenceService {
    
    private static final Logger logger = LoggerFactory.getLogger(ThreatIntelligenceService.class);
    
    private final ThreatIntelligenceConfiguration config;
    private final ObjectMapper objectMapper;
    private final CloseableHttpClient httpClient;
    /**
     * Keyed by CVE id. It is written by enrichment tasks on async threads and pruned by the
     * scheduler thread, hence the concurrent map.
     */
    private final Map<String, ThreatIntelligence> intelligenceCache;
    /**
     * Two threads, so the feed refresh and the cache cleanup can run at the same time without one
     * delaying the other.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Filled only in the constructor and only read afterwards. The order in which providers are
     * added is the order in which they are queried and merged.
     */
    private final List<ThreatIntelligenceProvider> providers;
    
    /**
     * The shared fields must be assigned before initializeProviders, because the inner providers
     * use httpClient and objectMapper. The KEV provider already downloads its feed inside its own
     * constructor, so construction blocks on that request when it is enabled.
     */
    public ThreatIntelligenceService(ThreatIntelligenceConfiguration config) {
        this.config = config;
        this.objectMapper = new ObjectMapper();
        this.httpClient = HttpClients.createDefault();
        this.intelligenceCache = new ConcurrentHashMap<>();
        this.scheduler = Executors.newScheduledThreadPool(2);
        this.providers = new ArrayList<>();
        
        initializeProviders();
        scheduleIntelligenceUpdates();
    }
    
    private void initializeProviders() {
        if (config.isNvdEnabled()) {
            providers.add(new NvdThreatIntelligenceProvider(config.getNvdApiKey()));
        }
        
        if (config.isMitreEnabled()) {
            providers.add(new MitreThreatIntelligenceProvider());
        }
        
        if (config.isCisaKevEnabled()) {
            providers.add(new CisaKevProvider());
        }
        
        if (config.isRecordedFutureEnabled()) {
            providers.add(new RecordedFutureProvider(config.getRecordedFutureApiKey()));
        }
        
        if (config.isThreatConnectEnabled()) {
            providers.add(new ThreatConnectProvider(config.getThreatConnectConfig()));
        }
        
        logger.info("Initialized {} threat intelligence providers", providers.size());
    }
    
    private void scheduleIntelligenceUpdates() {
        // An initial delay of 0 runs a refresh at once on a scheduler thread, so an enabled KEV
        // feed is fetched in the constructor and again right after. A non-positive interval makes
        // scheduleAtFixedRate throw IllegalArgumentException, which fails construction.
        scheduler.scheduleAtFixedRate(this::updateThreatIntelligence, 0, config.getUpdateIntervalHours(), TimeUnit.HOURS);
        // Cleanup first runs one hour after start and then every 24 hours, independent of
        // cacheExpirationHours.
        scheduler.scheduleAtFixedRate(this::cleanupCache, 1, 24, TimeUnit.HOURS);
    }
    
    /**
     * No executor is passed, so the task runs on the common fork-join pool. An Exception inside
     * does not fail the future: it yields a bare copy with risk score 0.0, both flags false and
     * empty lists.
     */
    public CompletableFuture<EnrichedVulnerability> enrichVulnerability(Vulnerability vulnerability) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                EnrichedVulnerability enriched = new EnrichedVulnerability(vulnerability);
                
                // The aggregate can be empty, for example when no provider has anything. The score
                // then rests on the CVSS value alone, so 6.4 stays 6.4.
                ThreatIntelligence intelligence = getThreatIntelligence(vulnerability.getCveId());
                if (intelligence != null) {
                    enriched.setThreatIntelligence(intelligence);
                    enriched.setRiskScore(calculateRiskScore(vulnerability, intelligence));
                    enriched.setExploitAvailable(intelligence.isExploitAvailable());
                    enriched.setActivelyExploited(intelligence.isActivelyExploited());
                    // The enriched record receives the aggregate's own list objects, not copies,
                    // so changing them also changes the cached entry.
                    enriched.setThreatActors(intelligence.getThreatActors());
                    enriched.setMitreAttackTechniques(intelligence.getMitreAttackTechniques());
                }
                
                return enriched;
            } catch (Exception e) {
                logger.error("Failed to enrich vulnerability: {}", vulnerability.getCveId(), e);
                return new EnrichedVulnerability(vulnerability);
            }
        });
    }
    
    /**
     * Returns the cached aggregate while it is unexpired. Otherwise it builds a new one from all
     * providers, and it returns a record in both cases, though the record may be partial or empty.
     */
    private ThreatIntelligence getThreatIntelligence(String cveId) {
        ThreatIntelligence cached = intelligenceCache.get(cveId);
        if (cached != null && !cached.isExpired()) {
            return cached;
        }
        
        ThreatIntelligence aggregated = new ThreatIntelligence(cveId);
        // This overrides the constructor's 24-hour default. The configuration is read on each
        // miss, so a changed value applies to aggregates built afterwards. With 0 hours an entry
        // expires as soon as the clock moves past its creation time, so lookups keep querying the
        // providers.
        aggregated.setExpiresAt(LocalDateTime.now().plusHours(config.getCacheExpirationHours()));
        boolean complete = true;
        
        // Providers run one after another on the calling thread, so one enrichment takes as long
        // as all their lookups together. A null answer means nothing to add and is not a failure;
        // only a thrown exception is.
        for (ThreatIntelligenceProvider provider : providers) {
            try {
                ThreatIntelligence providerIntel = provider.getIntelligence(cveId);
                if (providerIntel != null) {
                    aggregateIntelligence(aggregated, providerIntel);
                }
            } catch (Exception e) {
                logger.warn("Failed to get intelligence from provider {}: {}", provider.getName(), e.getMessage());
                complete = false;
            }
        }
        
        // An aggregate is cached only when no provider failed, so a failed lookup is tried again
        // on the next enrichment. The read and this put are not atomic: two concurrent lookups of
        // one CVE can both query the providers, and the last put wins.
        if (complete) {
            intelligenceCache.put(cveId, aggregated);
        }
        // A partial aggregate is still returned and scored; it is just kept out of the cache.
        return aggregated;
    }
    
    /**
     * Merges like a union. The two flags are ORed, list fields are appended in provider order with
     * duplicates kept, and the threat level keeps the higher of the two.
     */
    private void aggregateIntelligence(ThreatIntelligence target, ThreatIntelligence source) {
        if (source.isExploitAvailable()) {
            target.setExploitAvailable(true);
            // Exploit details are copied only from a source whose exploit flag is set.
            target.getExploitDetails().addAll(source.getExploitDetails());
        }
        
        if (source.isActivelyExploited()) {
            target.setActivelyExploited(true);
        }
        
        target.getThreatActors().addAll(source.getThreatActors());
        target.getMitreAttackTechniques().addAll(source.getMitreAttackTechniques());
        target.getIndicatorsOfCompromise().addAll(source.getIndicatorsOfCompromise());
        
        // Severity is the declaration order of ThreatLevel. For example, an NVD answer of HIGH and
        // a KEV answer of CRITICAL leave CRITICAL in either order.
        if (source.getThreatLevel().ordinal() > target.getThreatLevel().ordinal()) {
            target.setThreatLevel(source.getThreatLevel());
        }
        
        target.getReferences().addAll(source.getReferences());
        // Records the time of the latest merge. The expiry is not touched.
        target.setLastUpdated(LocalDateTime.now());
    }
    
    /**
     * Adds fixed bonuses to the CVSS base score and caps the sum at 10.0. Example: 7.5, actively
     * exploited (+2.0), exploit available (+1.5), CRITICAL (+1.0) and known actors (+0.5) sum to
     * 12.5 and return 10.0. A missing score with only MEDIUM gives 5.0 + 0.2 = 5.2.
     */
    private double calculateRiskScore(Vulnerability vulnerability, ThreatIntelligence intelligence) {
        // A missing CVSS v3 score counts as 5.0.
        double baseScore = vulnerability.getCvssV3Score() != null ? 
            vulnerability.getCvssV3Score().doubleValue() : 5.0;
        
        if (intelligence.isActivelyExploited()) {
            baseScore += 2.0;
        }
        
        if (intelligence.isExploitAvailable()) {
            baseScore += 1.5;
        }
        
        // LOW and UNKNOWN add nothing. As a switch statement it needs no branch for them.
        switch (intelligence.getThreatLevel()) {
            case CRITICAL -> baseScore += 1.0;
            case HIGH -> baseScore += 0.5;
            case MEDIUM -> baseScore += 0.2;
        }
        
        if (!intelligence.getThreatActors().isEmpty()) {
            baseScore += 0.5;
        }
        
        // Every bonus is positive, so the result never falls below the base score; only the upper
        // end is clamped.
        return Math.min(baseScore, 10.0);
    }
    
    /**
     * All futures are created before any is joined, so the enrichments run concurrently. Joining
     * in list order keeps the output aligned with the input. The result is a mutable ArrayList,
     * which generateThreatReport needs in order to sort it in place; an empty input gives an empty
     * list.
     */
    public List<EnrichedVulnerability> enrichVulnerabilities(List<Vulnerability> vulnerabilities) {
        List<CompletableFuture<EnrichedVulnerability>> futures = vulnerabilities.stream()
            .map(this::enrichVulnerability)
            .collect(ArrayList::new, (list, future) -> list.add(future), List::addAll);
        
        return futures.stream()
            .map(CompletableFuture::join)
            .collect(ArrayList::new, (list, enriched) -> list.add(enriched), List::addAll);
    }
    
    /**
     * Enriches the whole input, derives counts and distinct actor and technique sets, then orders
     * the records by descending risk and keeps the first ten as the top list.
     */
    public ThreatIntelligenceReport generateThreatReport(List<Vulnerability> vulnerabilities) {
        ThreatIntelligenceReport report = new ThreatIntelligenceReport();
        report.setGeneratedAt(LocalDateTime.now());
        report.setTotalVulnerabilities(vulnerabilities.size());
        
        List<EnrichedVulnerability> enriched = enrichVulnerabilities(vulnerabilities);
        
        long activelyExploited = enriched.stream().filter(EnrichedVulnerability::isActivelyExploited).count();
        long exploitsAvailable = enriched.stream().filter(EnrichedVulnerability::isExploitAvailable).count();
        
        // Deduplicated through a HashSet, so each actor appears once in the report, in no
        // particular order. The same holds for the techniques below.
        Set<String> threatActors = enriched.stream()
            .flatMap(v -> v.getThreatActors().stream())
            .collect(HashSet::new, Set::add, Set::addAll);
        
        Set<String> mitreAttackTechniques = enriched.stream()
            .flatMap(v -> v.getMitreAttackTechniques().stream())
            .collect(HashSet::new, Set::add, Set::addAll);
        
        // Narrowing to int is lossless, because each count is at most the input size, which is
        // itself an int.
        report.setActivelyExploitedCount((int) activelyExploited);
        report.setExploitsAvailableCount((int) exploitsAvailable);
        report.setUniqueThreatActors(new ArrayList<>(threatActors));
        report.setMitreAttackTechniques(new ArrayList<>(mitreAttackTechniques));
        // The same list object is stored and then sorted, so the report's full list also ends up
        // ordered by descending risk.
        report.setEnrichedVulnerabilities(enriched);
        
        // List.sort is stable, so records with equal scores keep their input order.
        enriched.sort((a, b) -> Double.compare(b.getRiskScore(), a.getRiskScore()));
        // subList is a view of the sorted list, not a copy. With 25 records it holds the first 10,
        // with 3 it holds all 3, and with none it is empty.
        report.setTopRiskVulnerabilities(enriched.subList(0, Math.min(10, enriched.size())));
        
        return report;
    }
    
    /**
     * Runs on a scheduler thread. Each provider's failure is caught separately so one bad feed
     * does not stop the others. Nothing escapes, because a periodic task that throws is never run
     * again.
     */
    private void updateThreatIntelligence() {
        logger.info("Starting scheduled threat intelligence update...");
        
        try {
            for (ThreatIntelligenceProvider provider : providers) {
                try {
                    provider.updateFeeds();
                    logger.debug("Updated feeds for provider: {}", provider.getName());
                } catch (Exception e) {
                    logger.error("Failed to update feeds for provider: {}", provider.getName(), e);
                }
            }
            
            logger.info("Threat intelligence update completed");
        } catch (Exception e) {
            logger.error("Error during threat intelligence update", e);
        }
    }
    
    /**
     * This only reclaims memory, since lookups already ignore expired entries. The iterator of a
     * ConcurrentHashMap is weakly consistent and supports remove, so cleanup can run while
     * enrichments put new entries.
     */
    private void cleanupCache() {
        logger.debug("Cleaning up threat intelligence cache...");
        
        int removed = 0;
        Iterator<Map.Entry<String, ThreatIntelligence>> iterator = intelligenceCache.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<String, ThreatIntelligence> entry = iterator.next();
            if (entry.getValue().isExpired()) {
                iterator.remove();
                removed++;
            }
        }
        
        logger.debug("Removed {} expired entries from threat intelligence cache", removed);
    }
    
    /**
     * Gives running scheduled tasks up to 30 seconds, then interrupts them. The shared HTTP client
     * is closed only after that. Errors are logged, not rethrown.
     */
    public void shutdown() {
        try {
            scheduler.shutdown();
            if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
            
            if (httpClient != null) {
                httpClient.close();
            }
            
            logger.info("Threat intelligence service shutdown completed");
        } catch (Exception e) {
            logger.error("Error during threat intelligence service shutdown", e);
        }
    }
    
    // Inner classes for data structures
    public static class EnrichedVulnerability extends Vulnerability {
        private ThreatIntelligence threatIntelligence;
        /**
         * Stays 0.0 when enrichment failed or was never applied.
         */
        private double riskScore;
        private boolean exploitAvailable;
        private boolean activelyExploited;
        private List<String> threatActors;
        private List<String> mitreAttackTechniques;
        
        /**
         * Only these eight properties of the base record are copied. The intelligence fields start
         * unset.
         */
        public EnrichedVulnerability(Vulnerability base) {
            // Copy base vulnerability properties
            this.setCveId(base.getCveId());
            this.setDescription(base.getDescription());
            this.setSeverity(base.getSeverity());
            this.setCvssV3Score(base.getCvssV3Score());
            this.setAffectedComponent(base.getAffectedComponent());
            this.setSource(base.getSource());
            this.setDiscoveredDate(base.getDiscoveredDate());
            this.setReferenceUrl(base.getReferenceUrl());
            
            // Empty lists, so a record left unenriched reports no actors or techniques instead of
            // null.
            this.threatActors = new ArrayList<>();
            this.mitreAttackTechniques = new ArrayList<>();
        }
        
        // Getters and setters
        public ThreatIntelligence getThreatIntelligence() { return threatIntelligence; }
        public void setThreatIntelligence(ThreatIntelligence threatIntelligence) { this.threatIntelligence = threatIntelligence; }
        
        public double getRiskScore() { return riskScore; }
        public void setRiskScore(double riskScore) { this.riskScore = riskScore; }
        
        public boolean isExploitAvailable() { return exploitAvailable; }
        public void setExploitAvailable(boolean exploitAvailable) { this.exploitAvailable = exploitAvailable; }
        
        public boolean isActivelyExploited() { return activelyExploited; }
        public void setActivelyExploited(boolean activelyExploited) { this.activelyExploited = activelyExploited; }
        
        public List<String> getThreatActors() { return threatActors; }
        public void setThreatActors(List<String> threatActors) { this.threatActors = threatActors; }
        
        public List<String> getMitreAttackTechniques() { return mitreAttackTechniques; }
        public void setMitreAttackTechniques(List<String> mitreAttackTechniques) { this.mitreAttackTechniques = mitreAttackTechniques; }
    }
    
    /**
     * Per-CVE record, used both for single provider answers and as the merge target. The list
     * getters return the live lists, which aggregateIntelligence appends into directly.
     */
    public static class ThreatIntelligence {
        private String cveId;
        private boolean exploitAvailable;
        private boolean activelyExploited;
        /**
         * Starts at UNKNOWN, the lowest ordinal, so any level a provider reports wins the merge.
         */
        private ThreatLevel threatLevel = ThreatLevel.UNKNOWN;
        private List<String> threatActors = new ArrayList<>();
        private List<String> mitreAttackTechniques = new ArrayList<>();
        private List<String> indicatorsOfCompromise = new ArrayList<>();
        private List<String> exploitDetails = new ArrayList<>();
        private List<String> references = new ArrayList<>();
        private LocalDateTime lastUpdated;
        private LocalDateTime expiresAt;
        
        public ThreatIntelligence(String cveId) {
            this.cveId = cveId;
            this.lastUpdated = LocalDateTime.now();
            // Expiry defaults to 24 hours after construction. setLastUpdated does not extend it.
            this.expiresAt = LocalDateTime.now().plusHours(24);
        }
        
        /**
         * Uses a strict comparison, so at the exact expiry instant the entry still counts as
         * fresh.
         */
        public boolean isExpired() {
            return LocalDateTime.now().isAfter(expiresAt);
        }
        
        // Getters and setters
        public String getCveId() { return cveId; }
        public boolean isExploitAvailable() { return exploitAvailable; }
        public void setExploitAvailable(boolean exploitAvailable) { this.exploitAvailable = exploitAvailable; }
        public boolean isActivelyExploited() { return activelyExploited; }
        public void setActivelyExploited(boolean activelyExploited) { this.activelyExploited = activelyExploited; }
        public ThreatLevel getThreatLevel() { return threatLevel; }
        public void setThreatLevel(ThreatLevel threatLevel) { this.threatLevel = threatLevel; }
        public List<String> getThreatActors() { return threatActors; }
        public List<String> getMitreAttackTechniques() { return mitreAttackTechniques; }
        public List<String> getIndicatorsOfCompromise() { return indicatorsOfCompromise; }
        public List<String> getExploitDetails() { return exploitDetails; }
        public List<String> getReferences() { return references; }
        public LocalDateTime getLastUpdated() { return lastUpdated; }
        public void setLastUpdated(LocalDateTime lastUpdated) { this.lastUpdated = lastUpdated; }
        public void setExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; }
    }
    
    /**
     * Result holder filled by generateThreatReport. Its list fields start empty rather than null.
     */
    public static class ThreatIntelligenceReport {
        private LocalDateTime generatedAt;
        private int totalVulnerabilities;
        private int activelyExploitedCount;
        private int exploitsAvailableCount;
        private List<String> uniqueThreatActors = new ArrayList<>();
        private List<String> mitreAttackTechniques = new ArrayList<>();
        private List<EnrichedVulnerability> enrichedVulnerabilities = new ArrayList<>();
        private List<EnrichedVulnerability> topRiskVulnerabilities = new ArrayList<>();
        
        // Getters and setters
        public LocalDateTime getGeneratedAt() { return generatedAt; }
        public void setGeneratedAt(LocalDateTime generatedAt) { this.generatedAt = generatedAt; }
        public int getTotalVulnerabilities() { return totalVulnerabilities; }
        public void setTotalVulnerabilities(int totalVulnerabilities) { this.totalVulnerabilities = totalVulnerabilities; }
        public int getActivelyExploitedCount() { return activelyExploitedCount; }
        public void setActivelyExploitedCount(int activelyExploitedCount) { this.activelyExploitedCount = activelyExploitedCount; }
        public int getExploitsAvailableCount() { return exploitsAvailableCount; }
        public void setExploitsAvailableCount(int exploitsAvailableCount) { this.exploitsAvailableCount = exploitsAvailableCount; }
        public List<String> getUniqueThreatActors() { return uniqueThreatActors; }
        public void setUniqueThreatActors(List<String> uniqueThreatActors) { this.uniqueThreatActors = uniqueThreatActors; }
        public List<String> getMitreAttackTechniques() { return mitreAttackTechniques; }
        public void setMitreAttackTechniques(List<String> mitreAttackTechniques) { this.mitreAttackTechniques = mitreAttackTechniques; }
        public List<EnrichedVulnerability> getEnrichedVulnerabilities() { return enrichedVulnerabilities; }
        public void setEnrichedVulnerabilities(List<EnrichedVulnerability> enrichedVulnerabilities) { this.enrichedVulnerabilities = enrichedVulnerabilities; }
        public List<EnrichedVulnerability> getTopRiskVulnerabilities() { return topRiskVulnerabilities; }
        public void setTopRiskVulnerabilities(List<EnrichedVulnerability> topRiskVulnerabilities) { this.topRiskVulnerabilities = topRiskVulnerabilities; }
    }
    
    /**
     * The declaration order is the severity order that aggregateIntelligence compares through
     * ordinal(), so reordering these constants changes how answers merge.
     */
    public enum ThreatLevel {
        UNKNOWN, LOW, MEDIUM, HIGH, CRITICAL
    }
    
    /**
     * As the service uses it, getIntelligence returns null when it has nothing and throws to
     * report a failure, which keeps that CVE's aggregate out of the cache. updateFeeds runs on a
     * scheduler thread, and getName appears only in log messages.
     */
    public interface ThreatIntelligenceProvider {
        String getName();
        ThreatIntelligence getIntelligence(String cveId);
        void updateFeeds();
    }
    
    // Provider implementations
    private class NvdThreatIntelligenceProvider implements ThreatIntelligenceProvider {
        private final String apiKey;
        /**
         * The base URL can be replaced through the system property security.nvd.url, which is read
         * once when the class initializes.
         */
        private static final String NVD_API_BASE = System.getProperty("security.nvd.url", "https://services.nvd.nist.gov/rest/json/cves/2.0");
        
        public NvdThreatIntelligenceProvider(String apiKey) {
            this.apiKey = apiKey;
        }
        
        @Override
        public String getName() { return "NVD"; }
        
        @Override
        public ThreatIntelligence getIntelligence(String cveId) {
            try {
                // The CVE id is appended as given, without URL encoding.
                String url = NVD_API_BASE + "?cveId=" + cveId;
                HttpGet request = new HttpGet(url);
                
                // The key header is sent only when a key is configured.
                if (apiKey != null) {
                    request.setHeader("apiKey", apiKey);
                }
                
                // With a response handler, the client releases the response itself after the
                // handler returns or throws.
                return httpClient.execute(request, response -> {
                    // Any status other than 200, such as a rate limit, is a failed lookup.
                    if (response.getCode() == 200) {
                        JsonNode root = objectMapper.readTree(response.getEntity().getContent());
                        return parseNvdResponse(cveId, root);
                    }
                    throw new IOException("NVD answered " + response.getCode());
                });
            } catch (Exception e) {
                logger.error("Failed to get NVD intelligence for {}", cveId, e);
                // Rethrowing as an unchecked exception is how getThreatIntelligence learns of the
                // failure and skips caching.
                throw new IllegalStateException("NVD lookup failed for " + cveId, e);
            }
        }
        
        /**
         * Reads only the first entry of the vulnerabilities array. A missing or empty array, or a
         * missing cve node, still yields a record with no flags and level UNKNOWN, which merges as
         * no change.
         */
        private ThreatIntelligence parseNvdResponse(String cveId, JsonNode root) {
            ThreatIntelligence intel = new ThreatIntelligence(cveId);
            
            JsonNode vulnerabilities = root.get("vulnerabilities");
            if (vulnerabilities != null && vulnerabilities.isArray() && vulnerabilities.size() > 0) {
                JsonNode vuln = vulnerabilities.get(0);
                JsonNode cve = vuln.get("cve");
                
                if (cve != null) {
                    // Check for exploit availability
                    JsonNode references = cve.get("references");
                    if (references != null && references.isArray()) {
                        for (JsonNode ref : references) {
                            // A reference without a url field throws here. The outer catch then
                            // fails the lookup, dropping the whole NVD result for this CVE.
                            String url = ref.get("url").asText();
                            // Plain case-sensitive substring match on the whole URL. A link
                            // containing "exploit" or "poc" counts, while one with only "Exploit"
                            // does not.
                            if (url.contains("exploit") || url.contains("poc")) {
                                intel.setExploitAvailable(true);
                                intel.getExploitDetails().add("Exploit reference: " + url);
                            }
                        }
                    }
                    
                    // Extract CVSS score
                    JsonNode metrics = cve.get("metrics");
                    if (metrics != null) {
                        // Only CVSS v3.1 metrics are read, and only the first of them. If that
                        // entry lacks cvssData or baseScore, get returns null and the next call
                        // throws, failing the lookup like a bad reference.
                        JsonNode cvssV3 = metrics.get("cvssMetricV31");
                        if (cvssV3 != null && cvssV3.isArray() && cvssV3.size() > 0) {
                            double score = cvssV3.get(0).get("cvssData").get("baseScore").asDouble();
                            // Example: a base score of 8.1 maps to HIGH.
                            intel.setThreatLevel(mapCvssToThreatLevel(score));
                        }
                    }
                }
            }
            
            intel.setLastUpdated(LocalDateTime.now());
            return intel;
        }
        
        @Override
        public void updateFeeds() {
            // Nothing to update; NVD is queried per CVE
        }
    }
    
    private class MitreThreatIntelligenceProvider implements ThreatIntelligenceProvider {
        @Override
        public String getName() { return "MITRE ATT&CK"; }
        
        @Override
        public ThreatIntelligence getIntelligence(String cveId) {
            // Makes no network call and does not throw, so this provider never keeps an aggregate
            // out of the cache.
            ThreatIntelligence intel = new ThreatIntelligence(cveId);
            
            // Every CVE is tagged with the same fixed technique
            intel.getMitreAttackTechniques().add("T1068"); // Exploitation for Privilege Escalation
            intel.setLastUpdated(LocalDateTime.now());
            
            return intel;
        }
        
        @Override
        public void updateFeeds() {
        }
    }
    
    private class CisaKevProvider implements ThreatIntelligenceProvider {
        private static final String CISA_KEV_URL = System.getProperty("security.kev.url", "https://www.cisa.gov/sites/default/files/feeds/known_exploited_vulnerabilities.json");
        /**
         * Replaced as a whole by updateFeeds and never modified in place. Volatile makes each new
         * set visible to enrichment threads without locking.
         */
        private volatile Set<String> knownExploitedVulns;
        
        public CisaKevProvider() {
            // Runs during the service constructor, so the first download blocks construction. A
            // failure leaves an empty set rather than null.
            this.updateFeeds();
        }
        
        @Override
        public String getName() { return "CISA KEV"; }
        
        @Override
        public ThreatIntelligence getIntelligence(String cveId) {
            // A hit marks the CVE actively exploited, with an exploit available, at CRITICAL; a
            // miss contributes nothing.
            if (knownExploitedVulns != null && knownExploitedVulns.contains(cveId)) {
                ThreatIntelligence intel = new ThreatIntelligence(cveId);
                intel.setActivelyExploited(true);
                intel.setExploitAvailable(true);
                intel.setThreatLevel(ThreatLevel.CRITICAL);
                intel.getExploitDetails().add("Listed in CISA Known Exploited Vulnerabilities catalog");
                intel.setLastUpdated(LocalDateTime.now());
                return intel;
            }
            return null;
        }
        
        @Override
        public void updateFeeds() {
            try {
                HttpGet request = new HttpGet(CISA_KEV_URL);
                // A non-200 answer returns an empty set, and any exception sets one in the catch.
                // After a failed refresh no CVE matches until the next successful one.
                knownExploitedVulns = httpClient.execute(request, response -> {
                    if (response.getCode() == 200) {
                        JsonNode root = objectMapper.readTree(response.getEntity().getContent());
                        Set<String> vulns = new HashSet<>();
                        
                        JsonNode vulnerabilities = root.get("vulnerabilities");
                        if (vulnerabilities != null && vulnerabilities.isArray()) {
                            for (JsonNode vuln : vulnerabilities) {
                                // An entry without cveID makes get return null and the call
                                // throws, which the catch below turns into an empty set.
                                String cveId = vuln.get("cveID").asText();
                                vulns.add(cveId);
                            }
                        }
                        
                        return vulns;
                    }
                    return new HashSet<>();
                });
                
                logger.info("Updated CISA KEV feed with {} known exploited vulnerabilities", knownExploitedVulns.size());
            } catch (Exception e) {
                logger.error("Failed to update CISA KEV feed", e);
                knownExploitedVulns = new HashSet<>();
            }
        }
    }
    
    private class RecordedFutureProvider implements ThreatIntelligenceProvider {
        private final String apiKey;
        
        public RecordedFutureProvider(String apiKey) {
            this.apiKey = apiKey;
        }
        
        @Override
        public String getName() { return "Recorded Future"; }
        
        @Override
        public ThreatIntelligence getIntelligence(String cveId) {
            // Not implemented; contributes no intelligence
            return null;
        }
        
        @Override
        public void updateFeeds() {
        }
    }
    
    private class ThreatConnectProvider implements ThreatIntelligenceProvider {
        private final ThreatConnectConfiguration config;
        
        public ThreatConnectProvider(ThreatConnectConfiguration config) {
            this.config = config;
        }
        
        @Override
        public String getName() { return "ThreatConnect"; }
        
        @Override
        public ThreatIntelligence getIntelligence(String cveId) {
            // Not implemented; contributes no intelligence
            return null;
        }
        
        @Override
        public void updateFeeds() {
        }
    }
    
    /**
     * Lower bounds are inclusive: 9.0 is CRITICAL, 8.9 and 7.0 are HIGH, 6.9 is MEDIUM, and 3.9 is
     * LOW. NaN fails every comparison and maps to LOW.
     */
    private ThreatLevel mapCvssToThreatLevel(double cvssScore) {
        if (cvssScore >= 9.0) return ThreatLevel.CRITICAL;
        if (cvssScore >= 7.0) return ThreatLevel.HIGH;
        if (cvssScore >= 4.0) return ThreatLevel.MEDIUM;
        return ThreatLevel.LOW;
    }
    
    // Configuration classes
    public static class ThreatIntelligenceConfiguration {
        /**
         * By default the NVD, MITRE and KEV providers are on, and the two that take a key or
         * connection settings are off.
         */
        private boolean nvdEnabled = true;
        private String nvdApiKey;
        private boolean mitreEnabled = true;
        private boolean cisaKevEnabled = true;
        private boolean recordedFutureEnabled = false;
        private String recordedFutureApiKey;
        private boolean threatConnectEnabled = false;
        private ThreatConnectConfiguration threatConnectConfig;
        /**
         * Read once when the refresh is scheduled; it must be positive for scheduleAtFixedRate.
         */
        private int updateIntervalHours = 6;
        /**
         * Read on every cache miss, so changing it after construction affects only aggregates
         * built afterwards.
         */
        private int cacheExpirationHours = 24;
        
        // Getters and setters
        public boolean isNvdEnabled() { return nvdEnabled; }
        public void setNvdEnabled(boolean nvdEnabled) { this.nvdEnabled = nvdEnabled; }
        public String getNvdApiKey() { return nvdApiKey; }
        public void setNvdApiKey(String nvdApiKey) { this.nvdApiKey = nvdApiKey; }
        public boolean isMitreEnabled() { return mitreEnabled; }
        public void setMitreEnabled(boolean mitreEnabled) { this.mitreEnabled = mitreEnabled; }
        public boolean isCisaKevEnabled() { return cisaKevEnabled; }
        public void setCisaKevEnabled(boolean cisaKevEnabled) { this.cisaKevEnabled = cisaKevEnabled; }
        public boolean isRecordedFutureEnabled() { return recordedFutureEnabled; }
        public void setRecordedFutureEnabled(boolean recordedFutureEnabled) { this.recordedFutureEnabled = recordedFutureEnabled; }
        public String getRecordedFutureApiKey() { return recordedFutureApiKey; }
        public void setRecordedFutureApiKey(String recordedFutureApiKey) { this.recordedFutureApiKey = recordedFutureApiKey; }
        public boolean isThreatConnectEnabled() { return threatConnectEnabled; }
        public void setThreatConnectEnabled(boolean threatConnectEnabled) { this.threatConnectEnabled = threatConnectEnabled; }
        public ThreatConnectConfiguration getThreatConnectConfig() { return threatConnectConfig; }
        public void setThreatConnectConfig(ThreatConnectConfiguration threatConnectConfig) { this.threatConnectConfig = threatConnectConfig; }
        public int getUpdateIntervalHours() { return updateIntervalHours; }
        public void setUpdateIntervalHours(int updateIntervalHours) { this.updateIntervalHours = updateIntervalHours; }
        public int getCacheExpirationHours() { return cacheExpirationHours; }
        public void setCacheExpirationHours(int cacheExpirationHours) { this.cacheExpirationHours = cacheExpirationHours; }
    }
    
    /**
     * Connection settings handed as one object to the ThreatConnectProvider constructor when that
     * provider is enabled.
     */
    public static class ThreatConnectConfiguration {
        private String baseUrl;
        private String accessId;
        private String secretKey;
        
        // Getters and setters
        public String getBaseUrl() { return baseUrl; }
        public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
        public String getAccessId() { return accessId; }
        public void setAccessId(String accessId) { this.accessId = accessId; }
        public String getSecretKey() { return secretKey; }
        public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
    }
}
