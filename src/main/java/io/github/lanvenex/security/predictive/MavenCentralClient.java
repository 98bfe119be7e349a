package io.github.lanvenex.security.predictive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for fetching dependency version information from Maven Central Repository
 * Provides utilities for version discovery, comparison, and compatibility analysis
 */
public class MavenCentralClient {
    
    private static final Logger logger = LoggerFactory.getLogger(MavenCentralClient.class);
    
    private static final String MAVEN_CENTRAL_SEARCH_URL = System.getProperty("security.central.url", "https://search.maven.org/solrsearch/select");
    private static final String USER_AGENT = "Bastion-Maven-Plugin-Predictive-Analysis/1.0";
    
    /**
     * Keyed by "group:artifact", so every version query for one artifact shares a single entry.
     * Entries are refreshed when they expire, never evicted.
     */
    private final Map<String, List<VersionInfo>> versionCache = new ConcurrentHashMap<>();
    private final Map<String, LocalDateTime> cacheTimestamps = new ConcurrentHashMap<>();
    /**
     * Age is measured from fetch time. Example: a list fetched at 10:00 is reused until just
     * before 10:30.
     */
    private final long cacheTimeoutMinutes = 30; // 30-minute cache
    
    /**
     * Read both while parsing and when filtering. Pre-releases dropped during a fetch stay missing
     * from the cached list until it expires, even if this is later set to true.
     */
    private boolean includePreReleases = false; // Exclude -SNAPSHOT, -alpha, -beta, -rc versions by default
    /**
     * Bounds both the rows requested (three times this value) and the number of newer versions
     * returned.
     */
    private int maxVersionsToFetch = 10; // Limit number of versions to check per dependency
    /**
     * Slept only on a cache miss, per call. Concurrent callers are not serialized, so their
     * requests are not spaced apart.
     */
    private int requestDelayMs = 100; // Delay between requests
    
    private final CloseableHttpClient httpClient;
    private final ObjectMapper objectMapper;
    
    // Pattern for identifying pre-release versions
    private static final Pattern PRE_RELEASE_PATTERN = Pattern.compile(
        "(?i).*(?:alpha|beta|rc|snapshot|-m\\d+|milestone|dev|preview|pre|test|experimental).*");
    
    public MavenCentralClient() {
        this.httpClient = HttpClients.createDefault();
        this.objectMapper = new ObjectMapper();
    }
    
    /**
     * Gets all available versions for a Maven artifact, sorted by version (newest first)
     */
    public CompletableFuture<List<VersionInfo>> getAvailableVersions(String groupId, String artifactId) {
        // Runs on the common ForkJoinPool by default. The sleep and the HTTP call both block a
        // pool thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String cacheKey = groupId + ":" + artifactId;
                
                // Check cache first
                if (isCacheValid(cacheKey)) {
                    logger.debug("Using cached versions for {}", cacheKey);
                    // Returns the stored list itself, so callers share it with the cache and must
                    // not modify it.
                    return versionCache.get(cacheKey);
                }
                
                // Add delay to prevent hitting rate limits
                Thread.sleep(requestDelayMs);
                
                List<VersionInfo> versions = fetchVersionsFromMavenCentral(groupId, artifactId);
                
                // Cache results
                versionCache.put(cacheKey, versions);
                // Written after the list, so a valid timestamp means the list entry is already
                // present.
                cacheTimestamps.put(cacheKey, LocalDateTime.now());
                
                return versions;
                
            } catch (Exception e) {
                logger.error("Failed to fetch versions for {}:{}", groupId, artifactId, e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Failures are not cached, so the next call tries again. Any failure, including
                // interruption, looks like an artifact with no versions.
                return Collections.emptyList();
            }
        });
    }
    
    /**
     * Gets only the latest version
     */
    public CompletableFuture<VersionInfo> getLatestVersion(String groupId, String artifactId) {
        return getAvailableVersions(groupId, artifactId)
            .thenApply(versions -> {
                // Empty covers both a failed fetch and an artifact with no versions; neither is
                // distinguishable from the null result.
                if (versions.isEmpty()) {
                    return null;
                }
                
                // Filter out pre-releases if not including them
                List<VersionInfo> filteredVersions = versions;
                if (!includePreReleases) {
                    filteredVersions = versions.stream()
                        .filter(v -> !isPreRelease(v.getVersion()))
                        .collect(Collectors.toList());
                }
                
                // The list is sorted newest first, so index 0 is the newest version that passed
                // the filter.
                return filteredVersions.isEmpty() ? null : filteredVersions.get(0);
            });
    }
    
    /**
     * Gets newer versions than the current version
     */
    public CompletableFuture<List<VersionInfo>> getNewerVersions(
            String groupId, String artifactId, String currentVersion) {
        
        return getAvailableVersions(groupId, artifactId)
            .thenApply(versions -> {
                List<VersionInfo> newerVersions = new ArrayList<>();
                
                for (VersionInfo version : versions) {
                    // Input order is newest first, so the limit below keeps the newest N newer
                    // versions.
                    if (isVersionNewer(version.getVersion(), currentVersion)) {
                        // Filter out pre-releases if not including them
                        if (includePreReleases || !isPreRelease(version.getVersion())) {
                            newerVersions.add(version);
                        }
                    }
                }
                
                // Limit number of versions returned
                return newerVersions.stream()
                    .limit(maxVersionsToFetch)
                    .collect(Collectors.toList());
            });
    }
    
    /**
     * Fetches version information from Maven Central Search API
     */
    private List<VersionInfo> fetchVersionsFromMavenCentral(String groupId, String artifactId) throws Exception {
        String query = String.format("g:%s AND a:%s", 
            URLEncoder.encode(groupId, "UTF-8"), 
            URLEncoder.encode(artifactId, "UTF-8"));
        
        // With the default of 10 this requests 30 rows. core=gav returns one document per version.
        // Only these rows are parsed, so an artifact with more versions is seen only in part.
        String url = String.format("%s?q=%s&rows=%d&wt=json&core=gav", 
            MAVEN_CENTRAL_SEARCH_URL, 
            URLEncoder.encode(query, "UTF-8"),
            maxVersionsToFetch * 3); // Fetch more to allow for pre-release filtering
        
        logger.debug("Fetching versions from Maven Central: {}", url);
        
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("User-Agent", USER_AGENT);
        
        // try-with-resources closes the response on every path. The status code is not inspected
        // before parsing.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            HttpEntity entity = response.getEntity();
            
            if (entity == null) {
                throw new IOException("Empty response from Maven Central");
            }
            
            String responseBody = EntityUtils.toString(entity);
            return parseVersionResponse(responseBody, groupId, artifactId);
        }
    }
    
    /**
     * Parses Maven Central search response and extracts version information
     */
    private List<VersionInfo> parseVersionResponse(String responseBody, String groupId, String artifactId) throws Exception {
        JsonNode rootNode = objectMapper.readTree(responseBody);
        JsonNode response = rootNode.get("response");
        
        // A missing "response" object is an error, which the caller turns into an empty list. A
        // missing or non-array "docs" is an ordinary empty result.
        if (response == null) {
            throw new IOException("Invalid response format from Maven Central");
        }
        
        JsonNode docs = response.get("docs");
        if (docs == null || !docs.isArray()) {
            return Collections.emptyList();
        }
        
        List<VersionInfo> versions = new ArrayList<>();
        
        for (JsonNode doc : docs) {
            // A document without g, a or v throws, and the whole fetch then yields an empty list.
            String g = doc.get("g").asText();
            String a = doc.get("a").asText();
            String v = doc.get("v").asText();
            // Milliseconds since the epoch. An absent value is stored as 0, and getPublishedDate
            // then returns null.
            long timestamp = doc.has("timestamp") ? doc.get("timestamp").asLong() : 0;
            
            // Verify this is the exact artifact we're looking for
            if (!groupId.equals(g) || !artifactId.equals(a)) {
                continue;
            }
            
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.setGroupId(g);
            versionInfo.setArtifactId(a);
            versionInfo.setVersion(v);
            versionInfo.setTimestamp(timestamp);
            versionInfo.setPreRelease(isPreRelease(v));
            
            // Extract extension types if available
            if (doc.has("ec") && doc.get("ec").isArray()) {
                List<String> extensions = new ArrayList<>();
                for (JsonNode ec : doc.get("ec")) {
                    extensions.add(ec.asText());
                }
                versionInfo.setAvailableExtensions(extensions);
            }
            
            // Skip pre-releases if not including them
            if (!includePreReleases && versionInfo.isPreRelease()) {
                continue;
            }
            
            versions.add(versionInfo);
        }
        
        // Sort versions (newest first)
        versions.sort((v1, v2) -> compareVersions(v2.getVersion(), v1.getVersion()));
        
        return versions;
    }
    
    /**
     * Checks if cache entry is still valid
     */
    private boolean isCacheValid(String cacheKey) {
        LocalDateTime cacheTime = cacheTimestamps.get(cacheKey);
        if (cacheTime == null) {
            return false;
        }
        
        return cacheTime.isAfter(LocalDateTime.now().minusMinutes(cacheTimeoutMinutes));
    }
    
    /**
     * Determines if a version is a pre-release (alpha, beta, rc, snapshot, etc.)
     */
    private boolean isPreRelease(String version) {
        // The pattern is case-insensitive and padded with ".*", so any of these substrings
        // anywhere counts. For example, "2.0-RC1" and a version containing "dev" or "test" both
        // match.
        return PRE_RELEASE_PATTERN.matcher(version).matches();
    }
    
    /**
     * Compares two version strings semantically
     * Handles versions like: 1.0.0, 2.1.3-alpha, 3.0.0-beta.1, 1.2.3-rc.1, etc.
     */
    private static int compareVersions(String version1, String version2) {
        // Equal strings return early. "1.0" and "1.0.0" still compare equal through the parsed
        // parts.
        if (version1.equals(version2)) {
            return 0;
        }
        
        // Normalize versions by splitting on common separators
        VersionParts v1 = parseVersion(version1);
        VersionParts v2 = parseVersion(version2);
        
        // Compare main version parts (major.minor.patch)
        int result = Integer.compare(v1.major, v2.major);
        if (result != 0) return result;
        
        result = Integer.compare(v1.minor, v2.minor);
        if (result != 0) return result;
        
        result = Integer.compare(v1.patch, v2.patch);
        if (result != 0) return result;
        
        // If main versions are equal, compare pre-release
        // Version without pre-release is newer than with pre-release
        if (v1.preRelease.isEmpty() && !v2.preRelease.isEmpty()) {
            return 1;
        }
        if (!v1.preRelease.isEmpty() && v2.preRelease.isEmpty()) {
            return -1;
        }
        
        // Both have pre-release - compare alphabetically
        if (!v1.preRelease.isEmpty() && !v2.preRelease.isEmpty()) {
            // Plain case-sensitive String ordering, so "beta.10" sorts before "beta.2".
            return v1.preRelease.compareTo(v2.preRelease);
        }
        
        return 0;
    }
    
    /**
     * Parses version string into components
     */
    private static VersionParts parseVersion(String version) {
        VersionParts parts = new VersionParts();
        
        // Split on first occurrence of - or + to separate main version from pre-release
        String[] mainParts = version.split("[-+]", 2);
        String versionCore = mainParts[0];
        String preRelease = mainParts.length > 1 ? mainParts[1] : "";
        
        // Parse major.minor.patch from core version
        String[] coreParts = versionCore.split("\\.");
        try {
            parts.major = coreParts.length > 0 ? Integer.parseInt(coreParts[0]) : 0;
            parts.minor = coreParts.length > 1 ? Integer.parseInt(coreParts[1]) : 0;
            parts.patch = coreParts.length > 2 ? Integer.parseInt(coreParts[2]) : 0;
        } catch (NumberFormatException e) {
            // If parsing fails, fall back to 0.0.0
            parts.major = 0;
            parts.minor = 0;
            parts.patch = 0;
        }
        
        parts.preRelease = preRelease;
        
        return parts;
    }
    
    /**
     * Helper class for version components
     */
    private static class VersionParts {
        int major = 0;
        int minor = 0;
        int patch = 0;
        String preRelease = "";
    }
    
    /**
     * Checks if a version is newer than another version according to semantic versioning rules
     */
    private boolean isVersionNewer(String candidateVersion, String currentVersion) {
        // Strictly greater, so an equal version is not newer.
        return compareVersions(candidateVersion, currentVersion) > 0;
    }
    
    /**
     * Static utility method for version comparison that doesn't require an instance
     */
    public static boolean isSemanticVersionNewer(String candidateVersion, String currentVersion) {
        return compareVersions(candidateVersion, currentVersion) > 0;
    }
    
    /**
     * Clears the version cache
     */
    public void clearCache() {
        // The next request for any artifact then goes back to Maven Central.
        versionCache.clear();
        cacheTimestamps.clear();
        logger.info("Version cache cleared");
    }
    
    /**
     * Closes the HTTP client
     */
    public void close() {
        // A close failure is logged, not thrown.
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.warn("Error closing HTTP client", e);
        }
    }
    
    // Configuration getters and setters
    public boolean isIncludePreReleases() { return includePreReleases; }
    public void setIncludePreReleases(boolean includePreReleases) { this.includePreReleases = includePreReleases; }
    
    public int getMaxVersionsToFetch() { return maxVersionsToFetch; }
    /**
     * No bounds check. With 0, zero rows are requested and no versions come back. A negative value
     * makes Stream.limit throw, so getNewerVersions completes exceptionally.
     */
    public void setMaxVersionsToFetch(int maxVersionsToFetch) { this.maxVersionsToFetch = maxVersionsToFetch; }
    
    public int getRequestDelayMs() { return requestDelayMs; }
    /**
     * A negative delay makes Thread.sleep throw, so every uncached fetch returns an empty list.
     */
    public void setRequestDelayMs(int requestDelayMs) { this.requestDelayMs = requestDelayMs; }
    
    /**
     * Data class for version information
     */
    public static class VersionInfo {
        private String groupId;
        private String artifactId;
        private String version;
        private long timestamp;
        private boolean preRelease;
        private List<String> availableExtensions = new ArrayList<>();
        
        // Getters and setters
        public String getGroupId() { return groupId; }
        public void setGroupId(String groupId) { this.groupId = groupId; }
        
        public String getArtifactId() { return artifactId; }
        public void setArtifactId(String artifactId) { this.artifactId = artifactId; }
        
        public String getVersion() { return version; }
        public void setVersion(String version) { this.version = version; }
        
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
        
        public boolean isPreRelease() { return preRelease; }
        public void setPreRelease(boolean preRelease) { this.preRelease = preRelease; }
        
        public List<String> getAvailableExtensions() { return availableExtensions; }
        public void setAvailableExtensions(List<String> availableExtensions) { this.availableExtensions = availableExtensions; }
        
        public String getCoordinates() {
            return groupId + ":" + artifactId + ":" + version;
        }
        
        public LocalDateTime getPublishedDate() {
            // Milliseconds are truncated to whole seconds and read as UTC. Example: 1700000000123
            // becomes epoch second 1700000000.
            return timestamp > 0 ? LocalDateTime.ofEpochSecond(timestamp / 1000, 0, ZoneOffset.UTC) : null;
        }
        
        /**
         * Checks if this version is newer than the given version using semantic versioning
         */
        public boolean isNewerThan(String otherVersion) {
            return isSemanticVersionNewer(this.version, otherVersion);
        }
        
        @Override
        public String toString() {
            return String.format("VersionInfo{%s:%s:%s, preRelease=%s}", 
                groupId, artifactId, version, preRelease);
        }
    }
}
