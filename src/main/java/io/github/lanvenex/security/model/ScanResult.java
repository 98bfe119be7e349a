/*
 * Carries one project's scan: its coordinates, start time, severity counts and the lists of
 * findings and scanned dependencies. The counts are separate fields that nothing here derives from
 * the lists, so whoever fills the lists must also set the counts. Each DependencyResult refers to
 * its findings by CVE id strings, which match Vulnerability.getCveId. Both list fields start as
 * empty mutable lists.
 */
package io.github.lanvenex.security.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of a vulnerability scan of one project.
 */
@Getter
@Setter
public class ScanResult {
    
    private String projectName;
    
    private String projectGroupId;
    
    private String projectArtifactId;
    
    private String projectVersion;
    
    private LocalDateTime startTime;
    
    private int totalVulnerabilities;
    
    private int criticalVulnerabilities;
    
    private int highVulnerabilities;
    
    private int mediumVulnerabilities;
    
    private int lowVulnerabilities;
    
    private int totalDependencies;
    
    private List<Vulnerability> vulnerabilities = new ArrayList<>();
    
    private List<DependencyResult> dependencies = new ArrayList<>();
    
    /**
     * A scanned dependency and the CVE ids found in it.
     */
    @Getter
    @Setter
    public static class DependencyResult {
        
        private String groupId;
        
        private String artifactId;
        
        private String version;
        
        private boolean direct;
        
        private List<String> vulnerabilityIds = new ArrayList<>();
    }
}
