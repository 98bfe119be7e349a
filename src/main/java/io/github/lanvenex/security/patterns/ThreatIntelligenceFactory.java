package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.intelligence.ThreatIntelligenceService;

/**
 * Static presets for building the service. Every call returns a new service with its own
 * configuration object.
 */
public class ThreatIntelligenceFactory {
    
    /**
     * Creates ThreatIntelligenceService with specified configuration
     */
    public static ThreatIntelligenceService create(ThreatIntelligenceService.ThreatIntelligenceConfiguration config) {
        return new ThreatIntelligenceService(config);
    }
    
    /**
     * Creates ThreatIntelligenceService with default configuration
     */
    public static ThreatIntelligenceService createDefault() {
        // Every source flag keeps the configuration's own default.
        ThreatIntelligenceService.ThreatIntelligenceConfiguration config = 
            new ThreatIntelligenceService.ThreatIntelligenceConfiguration();
        return new ThreatIntelligenceService(config);
    }
    
    /**
     * Creates ThreatIntelligenceService optimized for CI/CD environments
     */
    public static ThreatIntelligenceService createForCI() {
        // Turns on KEV and NVD only. Flags not named here keep their defaults, so a source that is
        // on by default stays on.
        ThreatIntelligenceService.ThreatIntelligenceConfiguration config = 
            new ThreatIntelligenceService.ThreatIntelligenceConfiguration();
        
        // Essential sources only
        config.setCisaKevEnabled(true);    // CISA KEV
        config.setNvdEnabled(true);        // NVD - primary CVE source
        
        return new ThreatIntelligenceService(config);
    }
    
    /**
     * Creates ThreatIntelligenceService optimized for development environments
     */
    public static ThreatIntelligenceService createForDevelopment() {
        ThreatIntelligenceService.ThreatIntelligenceConfiguration config = 
            new ThreatIntelligenceService.ThreatIntelligenceConfiguration();
        
        // Only KEV is set explicitly; NVD and MITRE keep their defaults.
        config.setCisaKevEnabled(true);
        
        return new ThreatIntelligenceService(config);
    }
    
    /**
     * Creates ThreatIntelligenceService with all features enabled (for comprehensive analysis)
     */
    public static ThreatIntelligenceService createFull() {
        ThreatIntelligenceService.ThreatIntelligenceConfiguration config = 
            new ThreatIntelligenceService.ThreatIntelligenceConfiguration();
        
        // Sets the three named sources. Any other flag keeps its default.
        config.setNvdEnabled(true);
        config.setMitreEnabled(true);
        config.setCisaKevEnabled(true);
        
        return new ThreatIntelligenceService(config);
    }
    
    /**
     * Service type enumeration for auto-configuration
     */
    public enum ServiceType {
        DEFAULT,
        CI_OPTIMIZED, 
        DEVELOPMENT,
        FULL_FEATURED
    }
    
    /**
     * Creates ThreatIntelligenceService by type
     */
    public static ThreatIntelligenceService createByType(ServiceType type) {
        // A null type throws NullPointerException at this switch.
        switch (type) {
            case CI_OPTIMIZED:
                return createForCI();
            case DEVELOPMENT:
                return createForDevelopment();
            case FULL_FEATURED:
                return createFull();
            case DEFAULT:
            // DEFAULT and any constant added later without a case both fall through to
            // createDefault.
            default:
                return createDefault();
        }
    }
    
    /**
     * Creates threat intelligence service by type; the NVD API key is not applied
     */
    public static ThreatIntelligenceService createByType(ServiceType type, String nvdApiKey) {
        return createByType(type);
    }
}
