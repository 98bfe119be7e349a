package io.github.lanvenex.security.scanner.owasp;

import io.github.lanvenex.security.model.ScanResult;

import java.util.Map;

// PLACEHOLDER: replaced by the "Vulnerability scanning classes" issue work
public class OwaspToScanResultConverter {
    public ScanResult convertOwaspToBastion(Map<String, Object> owaspReport, String projectName, String groupId,
                                            String artifactId, String version, long scanDurationMs) {
        throw new UnsupportedOperationException();
    }
}
