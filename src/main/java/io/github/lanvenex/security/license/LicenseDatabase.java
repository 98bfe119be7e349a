package io.github.lanvenex.security.license;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Offline database of common license patterns and SPDX identifiers.
 * 
 * <p>This database contains metadata for common open-source licenses,
 * including their SPDX identifiers, full names, categories, and detection patterns.
 * 
 * <p><b>Supported Licenses:</b>
 * <ul>
 *   <li>Apache-2.0 - Permissive</li>
 *   <li>MIT - Permissive</li>
 *   <li>BSD-3-Clause - Permissive</li>
 *   <li>LGPL-2.1, LGPL-3.0 - Weak Copyleft</li>
 *   <li>GPL-2.0, GPL-3.0 - Strong Copyleft</li>
 *   <li>AGPL-3.0 - Network Copyleft</li>
 *   <li>MPL-2.0, EPL-2.0 - Weak Copyleft</li>
 *   <li>Commercial licenses</li>
 * </ul>
 */
public class LicenseDatabase {
    
    private final Map<String, LicenseMetadata> licenses = new HashMap<>();
    /**
     * Keys are lowercase aliases and full names. When two licenses register the same alias, the
     * later addLicense call overwrites the earlier mapping.
     */
    private final Map<String, String> nameToSpdxMap = new HashMap<>();
    /**
     * Insertion order is kept because identifyLicenseFromText returns the first pattern that finds
     * a match. Reordering these entries changes which id wins when several patterns match the same
     * text.
     */
    private final Map<Pattern, String> patternToSpdxMap = new LinkedHashMap<>();
    
    public LicenseDatabase() {
        initializeLicenseDatabase();
    }
    
    /**
     * Initialize the license database with common licenses.
     */
    private void initializeLicenseDatabase() {
        // Permissive Licenses
        addLicense("Apache-2.0", "Apache License 2.0", LicenseCategory.PERMISSIVE, true, true,
                "Apache License", "Apache 2", "Apache 2.0", "Apache License, Version 2.0");
        
        addLicense("MIT", "MIT License", LicenseCategory.PERMISSIVE, true, true,
                "MIT License", "The MIT License", "MIT");
        
        addLicense("BSD-3-Clause", "BSD 3-Clause License", LicenseCategory.PERMISSIVE, true, true,
                "BSD 3-Clause", "3-Clause BSD License", "BSD License");
        
        addLicense("BSD-2-Clause", "BSD 2-Clause License", LicenseCategory.PERMISSIVE, true, true,
                "BSD 2-Clause", "2-Clause BSD License", "Simplified BSD License");
        
        addLicense("ISC", "ISC License", LicenseCategory.PERMISSIVE, true, true,
                "ISC License");
        
        // Weak Copyleft Licenses
        addLicense("LGPL-2.1", "GNU Lesser General Public License v2.1", 
                LicenseCategory.WEAK_COPYLEFT, true, true,
                "LGPL 2.1", "GNU Lesser General Public License 2.1", "LGPL v2.1");
        
        addLicense("LGPL-3.0", "GNU Lesser General Public License v3.0", 
                LicenseCategory.WEAK_COPYLEFT, true, true,
                "LGPL 3.0", "GNU Lesser General Public License 3.0", "LGPL v3.0");
        
        addLicense("MPL-2.0", "Mozilla Public License 2.0", LicenseCategory.WEAK_COPYLEFT, true, true,
                "MPL 2.0", "Mozilla Public License 2.0");
        
        addLicense("EPL-1.0", "Eclipse Public License 1.0", LicenseCategory.WEAK_COPYLEFT, true, true,
                "EPL 1.0", "Eclipse Public License 1.0", "Eclipse Public License - v 1.0");
        
        addLicense("EPL-2.0", "Eclipse Public License 2.0", LicenseCategory.WEAK_COPYLEFT, true, true,
                "EPL 2.0", "Eclipse Public License 2.0", "Eclipse Public License - v 2.0");
        
        addLicense("CDDL-1.0", "Common Development and Distribution License 1.0", 
                LicenseCategory.WEAK_COPYLEFT, true, false,
                "CDDL 1.0", "Common Development and Distribution License");
        
        // Strong Copyleft Licenses
        addLicense("GPL-2.0", "GNU General Public License v2.0", LicenseCategory.STRONG_COPYLEFT, true, true,
                "GPL 2.0", "GNU General Public License 2.0", "GPL v2", "GPLv2");
        
        addLicense("GPL-3.0", "GNU General Public License v3.0", LicenseCategory.STRONG_COPYLEFT, true, true,
                "GPL 3.0", "GNU General Public License 3.0", "GPL v3", "GPLv3");
        
        // Network Copyleft Licenses
        addLicense("AGPL-3.0", "GNU Affero General Public License v3.0", 
                LicenseCategory.NETWORK_COPYLEFT, true, true,
                "AGPL 3.0", "GNU Affero General Public License 3.0", "AGPL v3", "AGPLv3");
        
        // Public Domain
        addLicense("Unlicense", "The Unlicense", LicenseCategory.PUBLIC_DOMAIN, false, true,
                "Unlicense", "The Unlicense");
        
        addLicense("CC0-1.0", "Creative Commons Zero v1.0 Universal", 
                LicenseCategory.PUBLIC_DOMAIN, false, true,
                "CC0", "CC0 1.0", "Creative Commons Zero");
        
        // Proprietary
        addLicense("Commercial", "Commercial License", LicenseCategory.PROPRIETARY, false, false,
                "Commercial", "Proprietary");
        
        // Initialize text patterns for detection
        initializePatterns();
    }
    
    /**
     * Initialize regex patterns for license detection.
     */
    private void initializePatterns() {
        // Without DOTALL, "." does not cross line breaks, so "Apache License" and "Version 2.0"
        // must be on the same line. The BSD, MPL and EPL patterns follow the same rule.
        patternToSpdxMap.put(Pattern.compile("Apache License.*Version 2\\.0", Pattern.CASE_INSENSITIVE), "Apache-2.0");
        patternToSpdxMap.put(Pattern.compile("Permission is hereby granted, free of charge.*MIT", Pattern.DOTALL | Pattern.CASE_INSENSITIVE), "MIT");
        // The LGPL texts refer to the ordinary GNU General Public License and its version, so
        // the LGPL entries are tried before the GPL ones.
        patternToSpdxMap.put(Pattern.compile("GNU LESSER GENERAL PUBLIC LICENSE.*Version 2\\.1", Pattern.DOTALL | Pattern.CASE_INSENSITIVE), "LGPL-2.1");
        patternToSpdxMap.put(Pattern.compile("GNU LESSER GENERAL PUBLIC LICENSE.*Version 3", Pattern.DOTALL | Pattern.CASE_INSENSITIVE), "LGPL-3.0");
        // With DOTALL and a greedy ".*", "Version 2" may appear anywhere after the heading. This
        // entry is tried before GPL-3.0.
        patternToSpdxMap.put(Pattern.compile("GNU GENERAL PUBLIC LICENSE.*Version 2", Pattern.DOTALL | Pattern.CASE_INSENSITIVE), "GPL-2.0");
        patternToSpdxMap.put(Pattern.compile("GNU GENERAL PUBLIC LICENSE.*Version 3", Pattern.DOTALL | Pattern.CASE_INSENSITIVE), "GPL-3.0");
        // Checked before BSD-2-Clause, and both must match within a single line.
        patternToSpdxMap.put(Pattern.compile("BSD.*3-Clause", Pattern.CASE_INSENSITIVE), "BSD-3-Clause");
        patternToSpdxMap.put(Pattern.compile("BSD.*2-Clause", Pattern.CASE_INSENSITIVE), "BSD-2-Clause");
        patternToSpdxMap.put(Pattern.compile("Mozilla Public License.*Version 2\\.0", Pattern.CASE_INSENSITIVE), "MPL-2.0");
        patternToSpdxMap.put(Pattern.compile("Eclipse Public License.*v ?1\\.0", Pattern.CASE_INSENSITIVE), "EPL-1.0");
        patternToSpdxMap.put(Pattern.compile("Eclipse Public License.*v ?2\\.0", Pattern.CASE_INSENSITIVE), "EPL-2.0");
    }
    
    /**
     * Add a license to the database.
     */
    private void addLicense(String spdxId, String fullName, LicenseCategory category,
                           boolean osiApproved, boolean fsfLibre, String... aliases) {
        LicenseMetadata metadata = new LicenseMetadata();
        metadata.setSpdxId(spdxId);
        metadata.setFullName(fullName);
        metadata.setCategory(category);
        metadata.setOsiApproved(osiApproved);
        metadata.setFsfLibre(fsfLibre);
        
        // Registering an id again replaces its metadata.
        licenses.put(spdxId, metadata);
        
        // Add aliases for lookup
        for (String alias : aliases) {
            // Aliases are stored lowercased so that normalizeLicenseName can compare its
            // lowercased input directly.
            nameToSpdxMap.put(alias.toLowerCase(), spdxId);
        }
        
        // Also add full name as alias
        nameToSpdxMap.put(fullName.toLowerCase(), spdxId);
    }
    
    /**
     * Normalize a license name to SPDX identifier.
     * 
     * @param licenseName The license name to normalize
     * @return The SPDX identifier or "UNKNOWN"
     */
    public String normalizeLicenseName(String licenseName) {
        // Null or blank input gives "UNKNOWN", never null. This differs from
        // identifyLicenseFromText.
        if (licenseName == null || licenseName.trim().isEmpty()) {
            return "UNKNOWN";
        }
        
        // For example, "  Apache 2.0 " becomes "apache 2.0", which maps directly to Apache-2.0.
        String normalized = licenseName.trim().toLowerCase();
        
        // Direct lookup
        if (nameToSpdxMap.containsKey(normalized)) {
            return nameToSpdxMap.get(normalized);
        }
        // An SPDX identifier itself, in any case, such as "apache-2.0"
        for (String spdxId : licenses.keySet()) {
            if (spdxId.equalsIgnoreCase(normalized)) {
                return spdxId;
            }
        }
        
        // Partial match
        String bestMatch = "UNKNOWN";
        int bestLength = 0;
        for (Map.Entry<String, String> entry : nameToSpdxMap.entrySet()) {
            // The substring test runs in both directions. The longest matching key wins, so "lgpl
            // v3.0 or later" gives LGPL-3.0 rather than the GPL-3.0 of its "gpl v3".
            if ((normalized.contains(entry.getKey()) || entry.getKey().contains(normalized))
                    && entry.getKey().length() > bestLength) {
                bestMatch = entry.getValue();
                bestLength = entry.getKey().length();
            }
        }
        
        return bestMatch;
    }
    
    /**
     * Identify license from text content using pattern matching.
     * 
     * @param text The text to analyze
     * @return The SPDX identifier or null if not found
     */
    public String identifyLicenseFromText(String text) {
        // Null or blank text gives null, not "UNKNOWN".
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        
        for (Map.Entry<Pattern, String> entry : patternToSpdxMap.entrySet()) {
            // find() lets a pattern match anywhere in the text; it does not have to cover the
            // whole text.
            if (entry.getKey().matcher(text).find()) {
                return entry.getValue();
            }
        }
        
        return null;
    }
    
    /**
     * Get the category for a license.
     */
    public LicenseCategory getCategory(String spdxId) {
        LicenseMetadata metadata = licenses.get(spdxId);
        // Ids not in the database map to UNKNOWN, not to null.
        return metadata != null ? metadata.getCategory() : LicenseCategory.UNKNOWN;
    }
    
    /**
     * Get the full name for a license.
     */
    public String getLicenseName(String spdxId) {
        LicenseMetadata metadata = licenses.get(spdxId);
        // Falls back to the id itself, so the caller always gets a non-null name when given a
        // non-null id.
        return metadata != null ? metadata.getFullName() : spdxId;
    }
    
    /**
     * Check if a license is OSI approved.
     */
    public boolean isOsiApproved(String spdxId) {
        LicenseMetadata metadata = licenses.get(spdxId);
        // Unknown ids report false.
        return metadata != null && metadata.isOsiApproved();
    }
    
    /**
     * Check if a license is FSF libre.
     */
    public boolean isFsfLibre(String spdxId) {
        LicenseMetadata metadata = licenses.get(spdxId);
        return metadata != null && metadata.isFsfLibre();
    }
    
    /**
     * Get all license SPDX IDs.
     */
    public Set<String> getAllSpdxIds() {
        // Returns a copy, so callers cannot add or remove ids in the database.
        return new HashSet<>(licenses.keySet());
    }
    
    /**
     * Metadata about a license.
     */
    private static class LicenseMetadata {
        private String spdxId;
        private String fullName;
        private LicenseCategory category;
        private boolean osiApproved;
        private boolean fsfLibre;
        
        // Getters and setters
        public String getSpdxId() { return spdxId; }
        public void setSpdxId(String spdxId) { this.spdxId = spdxId; }
        public String getFullName() { return fullName; }
        public void setFullName(String fullName) { this.fullName = fullName; }
        public LicenseCategory getCategory() { return category; }
        public void setCategory(LicenseCategory category) { this.category = category; }
        public boolean isOsiApproved() { return osiApproved; }
        public void setOsiApproved(boolean osiApproved) { this.osiApproved = osiApproved; }
        public boolean isFsfLibre() { return fsfLibre; }
        public void setFsfLibre(boolean fsfLibre) { this.fsfLibre = fsfLibre; }
    }
}
