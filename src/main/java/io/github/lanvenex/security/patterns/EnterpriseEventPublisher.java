/*
 * A process-wide singleton that delivers each event to every registered EnterpriseEventListener in
 * registration order. Listeners are kept in a CopyOnWriteArrayList, so one may be added or removed
 * while a publish loop runs. The loop walks a snapshot and sees the change only on the next
 * publish. Each publish method catches and discards any Exception from a listener, so one failing
 * listener neither stops delivery to the others nor reaches the caller, and nothing is logged.
 * Because the instance is static, a listener stays registered until it is removed or the list is
 * cleared.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicensePolicyEngine;
import io.github.lanvenex.security.license.LicenseViolation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EnterpriseEventPublisher {

    /**
     * Created eagerly during class initialization, which the JVM runs once, so getInstance needs
     * no locking.
     */
    private static final EnterpriseEventPublisher INSTANCE = new EnterpriseEventPublisher();
    private final List<EnterpriseEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Private, so getInstance is the only way to obtain a publisher and all publishers share one
     * listener list.
     */
    private EnterpriseEventPublisher() {
    }

    public static EnterpriseEventPublisher getInstance() {
        return INSTANCE;
    }

    public void addListener(EnterpriseEventListener listener) {
        // A null listener is ignored and a duplicate by equals is rejected, so registering the
        // same adapter twice still delivers each event to it once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(EnterpriseEventListener listener) {
        // Removes the first element equal to the argument; it does nothing if the listener was
        // never added.
        listeners.remove(listener);
    }

    public void clearListeners() {
        // Drops every listener from the shared instance, which affects every caller in the
        // process, not just the one that clears it.
        listeners.clear();
    }

    public int getListenerCount() {
        return listeners.size();
    }

    public void publishLicenseAnalysisStarted(String projectName, int totalDependencies) {
        // Only Exception is caught; an Error thrown by a listener escapes, ends this loop and
        // reaches the caller. The same holds for every publish method below.
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onLicenseAnalysisStarted(projectName, totalDependencies);
            } catch (Exception e) {
            }
        }
    }

    public void publishLicenseViolationFound(LicenseViolation violation) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onLicenseViolationFound(violation);
            } catch (Exception e) {
            }
        }
    }

    public void publishLicenseAnalysisCompleted(LicensePolicyEngine.LicenseAnalysisResult result) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onLicenseAnalysisCompleted(result);
            } catch (Exception e) {
            }
        }
    }

    public void publishThreatIntelligenceStarted(int vulnerabilityCount) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onThreatIntelligenceStarted(vulnerabilityCount);
            } catch (Exception e) {
            }
        }
    }

    public void publishThreatIntelligenceEnriched(String cveId, Map<String, Object> threatData) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onThreatIntelligenceEnriched(cveId, threatData);
            } catch (Exception e) {
            }
        }
    }

    public void publishThreatIntelligenceCompleted(int enrichedCount, long durationMs) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onThreatIntelligenceCompleted(enrichedCount, durationMs);
            } catch (Exception e) {
            }
        }
    }

    public void publishPredictiveAnalysisStarted(int dependencyCount) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onPredictiveAnalysisStarted(dependencyCount);
            } catch (Exception e) {
            }
        }
    }

    public void publishPredictiveAnalysisCompleted(int recommendationCount) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onPredictiveAnalysisCompleted(recommendationCount);
            } catch (Exception e) {
            }
        }
    }

    public void publishSiemDataSent(String siemType, int eventCount) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onSiemDataSent(siemType, eventCount);
            } catch (Exception e) {
            }
        }
    }

    public void publishInfo(String message) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onInfo(message);
            } catch (Exception e) {
            }
        }
    }

    public void publishWarning(String message) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onWarning(message);
            } catch (Exception e) {
            }
        }
    }

    /**
     * An exception thrown inside a listener's onError is discarded like any other, so reporting an
     * error never triggers a second error event.
     */
    public void publishError(String message, Exception exception) {
        for (EnterpriseEventListener listener : listeners) {
            try {
                listener.onError(message, exception);
            } catch (Exception e) {
            }
        }
    }
}
