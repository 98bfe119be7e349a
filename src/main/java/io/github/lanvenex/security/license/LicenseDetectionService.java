/*
 * Works out one license record per resolved dependency of a Maven project by trying three sources
 * in a fixed priority order: the license list of a .pom file beside the artifact file,
 * LICENSE-named entries inside the jar matched against LicenseDatabase text patterns, and finally
 * a guess from the groupId prefix. If none gives an answer the record is UNKNOWN, and if an
 * exception escapes the record is ERROR. Results are kept in an instance-wide cache keyed by
 * group, artifact and version, so later detectLicenses calls on the same service reuse them.
 * getStatistics then folds any list of such records into counts by id, by category, OSI approval
 * and unknowns.
 */
package io.github.lanvenex.security.license;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.License;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for detecting licenses of dependencies.
 * 
 * <p>This service detects licenses by:
 * <ol>
 *   <li>Parsing POM license declarations</li>
 *   <li>Extracting LICENSE files from JAR artifacts</li>
 *   <li>Pattern matching common license identifiers</li>
 *   <li>Maintaining a database of known licenses</li>
 * </ol>
 * 
 * <p><b>Example Usage:</b>
 * <pre>
 * LicenseDetectionService licenseService = new LicenseDetectionService();
 * List&lt;LicenseInfo&gt; licenses = licenseService.detectLicenses(project);
 * </pre>
 */
public class LicenseDetectionService {
    
    private static final Logger logger = LoggerFactory.getLogger(LicenseDetectionService.class);
    
    /**
     * Created once per service in the constructor; supplies name normalization, text pattern
     * matching and the category, OSI and FSF lookups for every detection path except the groupId
     * guesses.
     */
    private final LicenseDatabase licenseDatabase;
    /**
     * Keyed by the "groupId:artifactId:version" string built in detectLicenses; it is never
     * cleared, so it lasts as long as the service instance.
     */
    private final Map<String, LicenseInfo> licenseCache;
    
    /**
     * Create a new LicenseDetectionService.
     */
    public LicenseDetectionService() {
        this.licenseDatabase = new LicenseDatabase();
        this.licenseCache = new HashMap<>();
    }
    
    /**
     * Detect licenses for all dependencies of a project.
     * 
     * @param project The Maven project
     * @return List of detected licenses
     */
    public List<LicenseInfo> detectLicenses(MavenProject project) {
        logger.info("Detecting licenses for project: {}", project.getArtifactId());
        
        List<LicenseInfo> allLicenses = new ArrayList<>();
        Set<Artifact> artifacts = project.getArtifacts();
        
        for (Artifact artifact : artifacts) {
            // For group g, artifact a and version 1.0 the key is "g:a:1.0"; two artifacts
            // differing only in type or classifier share this key and so share one cached record.
            String component = String.format("%s:%s:%s",
                artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion());
            
            // Check cache first
            if (licenseCache.containsKey(component)) {
                // The cached object itself is added, so the same LicenseInfo instance can appear
                // in the lists of several calls.
                allLicenses.add(licenseCache.get(component));
                continue;
            }
            
            // Detect license for this artifact
            LicenseInfo licenseInfo = detectLicenseForArtifact(artifact);
            // The detector methods do not know the key, so it is set here; every path of
            // detectLicenseForArtifact returns a non-null record, which is why no null check is
            // needed.
            licenseInfo.setComponent(component);
            
            licenseCache.put(component, licenseInfo);
            allLicenses.add(licenseInfo);
        }
        
        // Both numbers are equal, since exactly one record is added per artifact whether cached or
        // newly detected.
        logger.info("Detected {} licenses for {} dependencies", allLicenses.size(), artifacts.size());
        return allLicenses;
    }
    
    /**
     * Detect license for a single artifact.
     */
    private LicenseInfo detectLicenseForArtifact(Artifact artifact) {
        // The return order is the priority order: a POM declaration beats jar contents, which beat
        // a groupId guess. The POM and jar helpers catch their own exceptions, so this catch
        // mainly covers the groupId step, where a null groupId would throw.
        try {
            // Try to get license from POM
            LicenseInfo licenseFromPom = extractLicenseFromPom(artifact);
            if (licenseFromPom != null) {
                return licenseFromPom;
            }
            
            // Try to extract from LICENSE file in JAR
            LicenseInfo licenseFromJar = extractLicenseFromJar(artifact);
            if (licenseFromJar != null) {
                return licenseFromJar;
            }
            
            // Try pattern matching
            LicenseInfo licenseFromPattern = detectLicenseFromPattern(artifact);
            if (licenseFromPattern != null) {
                return licenseFromPattern;
            }
            
            // Default to unknown
            logger.warn("No license information found for {}", artifact);
            // "UNKNOWN" is the same id that normalizeLicenseName returns when nothing matches.
            LicenseInfo unknown = new LicenseInfo("UNKNOWN", "Unknown License");
            unknown.setCategory(LicenseCategory.UNKNOWN);
            return unknown;
            
        } catch (Exception e) {
            logger.error("Error detecting license for artifact: {}", artifact, e);
            // Errors get category UNKNOWN, so getStatistics counts them among the unknown
            // licenses.
            LicenseInfo error = new LicenseInfo("ERROR", "Error Detecting License");
            error.setCategory(LicenseCategory.UNKNOWN);
            return error;
        }
    }
    
    /**
     * Extract license from POM file.
     */
    private LicenseInfo extractLicenseFromPom(Artifact artifact) {
        try {
            File pomFile = getPomFileForArtifact(artifact);
            if (pomFile == null || !pomFile.exists()) {
                return null;
            }
            
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model model;
            // try-with-resources closes the reader even when parsing fails; a parse failure
            // reaches the catch below, returns null, and the jar source is tried next.
            try (FileReader fileReader = new FileReader(pomFile)) {
                model = reader.read(fileReader);
            }
            
            List<License> licenses = model.getLicenses();
            if (licenses == null || licenses.isEmpty()) {
                return null;
            }
            
            // Use first license
            License license = licenses.get(0);
            String licenseName = license.getName();
            String licenseUrl = license.getUrl();
            
            // Normalize license name
            String spdxId = licenseDatabase.normalizeLicenseName(licenseName);
            
            // The raw POM name is kept as the display name, whereas the jar path uses the database
            // full name.
            LicenseInfo licenseInfo = new LicenseInfo(spdxId, licenseName);
            licenseInfo.setLicenseUrl(licenseUrl);
            // An id the database does not hold gets category UNKNOWN, and both flags come back
            // false.
            licenseInfo.setCategory(licenseDatabase.getCategory(spdxId));
            licenseInfo.setOsiApproved(licenseDatabase.isOsiApproved(spdxId));
            licenseInfo.setFsfLibre(licenseDatabase.isFsfLibre(spdxId));
            
            logger.debug("Detected license from POM: {} for {}", spdxId, artifact);
            return licenseInfo;
            
        } catch (Exception e) {
            logger.debug("Could not extract license from POM for {}: {}", artifact, e.getMessage());
            return null;
        }
    }
    
    /**
     * Extract license from LICENSE file inside JAR.
     */
    private LicenseInfo extractLicenseFromJar(Artifact artifact) {
        File jarFile = artifact.getFile();
        // The suffix test is case-sensitive, so a file ending ".JAR" or any non-jar artifact skips
        // this source.
        if (jarFile == null || !jarFile.exists() || !jarFile.getName().endsWith(".jar")) {
            return null;
        }
        
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Upper-casing with Locale.ROOT makes the "LICENSE" test independent of the
                // default locale, so "META-INF/license.md" becomes "META-INF/LICENSE.MD" and
                // matches.
                String entryName = entry.getName().toUpperCase(Locale.ROOT);
                
                if (entryName.contains("LICENSE") || entryName.equals("META-INF/LICENSE.txt")) {
                    // The whole entry is read into memory and decoded with the platform default
                    // charset.
                    String content = new String(jar.getInputStream(entry).readAllBytes());
                    
                    // Try to identify license from content
                    String detectedLicense = licenseDatabase.identifyLicenseFromText(content);
                    if (detectedLicense != null) {
                        LicenseInfo licenseInfo = new LicenseInfo(detectedLicense, 
                            licenseDatabase.getLicenseName(detectedLicense));
                        licenseInfo.setCategory(licenseDatabase.getCategory(detectedLicense));
                        licenseInfo.setOsiApproved(licenseDatabase.isOsiApproved(detectedLicense));
                        licenseInfo.setFsfLibre(licenseDatabase.isFsfLibre(detectedLicense));
                        
                        logger.debug("Detected license from JAR: {} for {}", detectedLicense, artifact);
                        return licenseInfo;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan of the remaining entries, and the method falls through
            // to return null.
            logger.debug("Could not extract license from JAR for {}: {}", artifact, e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Detect license from artifact patterns (GroupId patterns).
     */
    private LicenseInfo detectLicenseFromPattern(Artifact artifact) {
        // Prefixes are tested in order and the first hit wins; each prefix ends with a dot, so
        // "org.apache.commons" matches while "org.apachex" does not.
        String groupId = artifact.getGroupId();
        
        // Apache projects (most are Apache-2.0)
        if (groupId.startsWith("org.apache.")) {
            LicenseInfo apache = new LicenseInfo("Apache-2.0", "Apache License 2.0");
            apache.setCategory(LicenseCategory.PERMISSIVE);
            apache.setOsiApproved(true);
            apache.setFsfLibre(true);
            apache.setLicenseUrl("https://www.apache.org/licenses/LICENSE-2.0");
            
            logger.debug("Inferred Apache-2.0 license for {}", artifact);
            return apache;
        }
        
        // Eclipse projects (typically EPL-2.0)
        if (groupId.startsWith("org.eclipse.")) {
            // The category and OSI flag are set here directly rather than read from the database.
            LicenseInfo epl = new LicenseInfo("EPL-2.0", "Eclipse Public License 2.0");
            epl.setCategory(LicenseCategory.WEAK_COPYLEFT);
            epl.setOsiApproved(true);
            epl.setLicenseUrl("https://www.eclipse.org/legal/epl-2.0/");
            
            logger.debug("Inferred EPL-2.0 license for {}", artifact);
            return epl;
        }
        
        // Spring projects (Apache-2.0)
        if (groupId.startsWith("org.springframework.") || groupId.startsWith("com.vmware.")) {
            LicenseInfo apache = new LicenseInfo("Apache-2.0", "Apache License 2.0");
            apache.setCategory(LicenseCategory.PERMISSIVE);
            apache.setOsiApproved(true);
            apache.setFsfLibre(true);
            apache.setLicenseUrl("https://www.apache.org/licenses/LICENSE-2.0");
            
            logger.debug("Inferred Apache-2.0 license for Spring project {}", artifact);
            return apache;
        }
        
        return null;
    }
    
    /**
     * Get POM file for artifact.
     */
    private File getPomFileForArtifact(Artifact artifact) {
        File jarFile = artifact.getFile();
        if (jarFile == null) {
            return null;
        }
        
        // Try to find POM file in same directory
        String jarPath = jarFile.getAbsolutePath();
        // The POM is looked for beside the artifact file, for example "/repo/g/a/1.0/a-1.0.jar"
        // becomes "/repo/g/a/1.0/a-1.0.pom".
        String pomPath = jarPath.replace(".jar", ".pom");
        File pomFile = new File(pomPath);
        
        return pomFile.exists() ? pomFile : null;
    }
    
    /**
     * Get statistics on detected licenses.
     */
    public LicenseStatistics getStatistics(List<LicenseInfo> licenses) {
        LicenseStatistics stats = new LicenseStatistics();
        
        // Count by license ID
        Map<String, Long> licenseCount = licenses.stream()
            .collect(Collectors.groupingBy(LicenseInfo::getLicenseId, Collectors.counting()));
        
        stats.setLicenseDistribution(licenseCount);
        
        // Count by category
        Map<LicenseCategory, Long> categoryCount = licenses.stream()
            .collect(Collectors.groupingBy(LicenseInfo::getCategory, Collectors.counting()));
        
        stats.setCategoryDistribution(categoryCount);
        
        // OSI approved count
        long osiApproved = licenses.stream().filter(LicenseInfo::isOsiApproved).count();
        // The stream count is a long and is narrowed to int for the field.
        stats.setOsiApprovedCount((int) osiApproved);
        
        // Unknown count
        long unknown = licenses.stream()
            .filter(l -> l.getCategory() == LicenseCategory.UNKNOWN)
            .count();
        stats.setUnknownLicenseCount((int) unknown);
        
        stats.setTotalDependencies(licenses.size());
        
        return stats;
    }
    
    /**
     * Statistics about detected licenses.
     */
    public static class LicenseStatistics {
        /**
         * The counts stay zero and the maps stay empty until getStatistics fills them.
         */
        private int totalDependencies;
        private int osiApprovedCount;
        private int unknownLicenseCount;
        private Map<String, Long> licenseDistribution = new HashMap<>();
        private Map<LicenseCategory, Long> categoryDistribution = new HashMap<>();
        
        // Getters and setters
        public int getTotalDependencies() { return totalDependencies; }
        public void setTotalDependencies(int totalDependencies) { this.totalDependencies = totalDependencies; }
        public int getOsiApprovedCount() { return osiApprovedCount; }
        public void setOsiApprovedCount(int osiApprovedCount) { this.osiApprovedCount = osiApprovedCount; }
        public int getUnknownLicenseCount() { return unknownLicenseCount; }
        public void setUnknownLicenseCount(int unknownLicenseCount) { this.unknownLicenseCount = unknownLicenseCount; }
        public Map<String, Long> getLicenseDistribution() { return licenseDistribution; }
        public void setLicenseDistribution(Map<String, Long> licenseDistribution) { this.licenseDistribution = licenseDistribution; }
        public Map<LicenseCategory, Long> getCategoryDistribution() { return categoryDistribution; }
        public void setCategoryDistribution(Map<LicenseCategory, Long> categoryDistribution) { this.categoryDistribution = categoryDistribution; }
    }
}
