/*
 * Checks the singleton event publisher: listener registration ignores duplicates and null, an
 * exception thrown by one listener does not keep events from the others, and removed listeners
 * stop receiving.
 */
package io.github.lanvenex.security.patterns;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanvenex.security.license.LicenseViolation;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnterpriseEventPublisherTest {

    /**
     * The same instance is shared across all tests, so its listeners persist between them.
     */
    private final EnterpriseEventPublisher publisher = EnterpriseEventPublisher.getInstance();

    @AfterEach
    void clear() {
        // Removing all listeners keeps them from leaking into later tests that use the singleton.
        publisher.clearListeners();
    }

    @Test
    void aFailingListenerDoesNotStopTheOthers() {
        List<String> seen = new ArrayList<>();
        EnterpriseEventListener failing = new EnterpriseEventListener() {
            @Override
            public void onLicenseViolationFound(LicenseViolation violation) {
                throw new IllegalStateException("listener down");
            }

            @Override
            public void onError(String message, Exception exception) {
                throw new IllegalStateException("again");
            }
        };
        EnterpriseEventListener recording = new EnterpriseEventListener() {
            @Override
            public void onLicenseViolationFound(LicenseViolation violation) {
                seen.add(violation.getComponent());
            }

            @Override
            public void onError(String message, Exception exception) {
                seen.add(message);
            }
        };
        publisher.addListener(failing);
        publisher.addListener(recording);
        publisher.addListener(recording);
        publisher.addListener(null);
        // Adding the same listener twice and adding null leave two listeners registered.
        assertEquals(2, publisher.getListenerCount());
        assertSame(publisher, EnterpriseEventPublisher.getInstance());

        LicenseViolation violation = new LicenseViolation();
        violation.setComponent("org.gnu:gpl-lib:1.0");
        publisher.publishLicenseViolationFound(violation);
        // The failing listener throws from onError too, yet the recording listener still gets the
        // message.
        publisher.publishError("scan failed", new RuntimeException());
        assertEquals(List.of("org.gnu:gpl-lib:1.0", "scan failed"), seen);

        publisher.removeListener(recording);
        publisher.publishLicenseViolationFound(violation);
        // After removal the count stays at 2, so the last event was not delivered to recording.
        assertEquals(2, seen.size());
    }
}
