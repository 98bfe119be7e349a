/*
 * Callbacks for license, threat-intelligence, predictive-analysis, SIEM and general message
 * events. Every method has an empty default body, so an implementation overrides only the events
 * it handles, as EmailNotificationAdapter does for license events and errors.
 * EnterpriseEventPublisher calls these methods on each registered listener.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicensePolicyEngine;
import io.github.lanvenex.security.license.LicenseViolation;

import java.util.Map;

public interface EnterpriseEventListener {

    default void onLicenseAnalysisStarted(String projectName, int totalDependencies) {}

    default void onLicenseViolationFound(LicenseViolation violation) {}

    default void onLicenseAnalysisCompleted(LicensePolicyEngine.LicenseAnalysisResult result) {}

    default void onThreatIntelligenceStarted(int vulnerabilityCount) {}

    /**
     * threatData is an untyped map that the publisher hands through unchanged.
     */
    default void onThreatIntelligenceEnriched(String cveId, Map<String, Object> threatData) {}

    default void onThreatIntelligenceCompleted(int enrichedCount, long durationMs) {}

    default void onPredictiveAnalysisStarted(int dependencyCount) {}

    default void onPredictiveAnalysisCompleted(int recommendationCount) {}

    default void onSiemDataSent(String siemType, int eventCount) {}

    default void onInfo(String message) {}

    default void onWarning(String message) {}

    default void onError(String message, Exception exception) {}
}
