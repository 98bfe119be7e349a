/*
 * Checks that the licence processor chain runs only enabled processors, in ascending order, with
 * ties kept in the order they were added. A processor that throws is skipped, and the licence
 * carries on unchanged. A null result ends the chain, and processAll drops such licences. Each
 * test processor appends its name to ran when it runs.
 */
package io.github.lanvenex.security.patterns;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanvenex.security.license.LicenseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class LicenseProcessorChainTest {

    private final List<String> ran = new ArrayList<>();

    /**
     * Builds an anonymous processor whose process records the name and then applies step.
     */
    private LicenseProcessor processor(String name, int order, boolean enabled, UnaryOperator<LicenseInfo> step) {
        return new LicenseProcessor() {
            public String getName() { return name; }
            public int getOrder() { return order; }
            public boolean isEnabled() { return enabled; }
            public LicenseInfo process(LicenseInfo license) {
                ran.add(name);
                return step.apply(license);
            }
        };
    }

    @Test
    void runsEnabledProcessorsByOrderSkipsFailuresAndDropsFiltered() {
        LicenseInfo mit = new LicenseInfo("MIT", "MIT License");
        LicenseInfo renamed = new LicenseInfo("Apache-2.0", "Apache License 2.0");
        // The processors are added out of order; expected run order is rename (10), sameOrder
        // (10), fails (20), dropUnknown (25), late (30). The disabled "off" processor never runs.
        LicenseProcessorChain chain = new LicenseProcessorChain()
            .addProcessor(processor("late", 30, true, l -> l))
            .addProcessor(processor("rename", 10, true, l -> l.getLicenseId().equals("MIT") ? renamed : l))
            .addProcessor(processor("off", 5, false, l -> null))
            .addProcessor(processor("fails", 20, true, l -> { throw new IllegalStateException("boom"); }))
            .addProcessor(processor("sameOrder", 10, true, l -> l))
            .addProcessor(processor("dropUnknown", 25, true, l -> l.getLicenseId().equals("UNKNOWN") ? null : l));

        // The chain returns the replacement instance from rename, since every later step passes
        // the licence through or fails.
        assertSame(renamed, chain.process(mit));
        assertEquals(List.of("rename", "sameOrder", "fails", "dropUnknown", "late"), ran);

        ran.clear();
        LicenseInfo unknown = new LicenseInfo("UNKNOWN", "Unknown License");
        assertNull(chain.process(unknown));
        // dropUnknown returns null, so late is never reached.
        assertEquals(List.of("rename", "sameOrder", "fails", "dropUnknown"), ran);

        LicenseInfo bsd = new LicenseInfo("BSD-2-Clause", "BSD");
        // The unknown licence is removed from the list, and MIT comes back as its replacement.
        assertEquals(List.of(renamed, bsd), chain.processAll(List.of(mit, unknown, bsd)));

        // The default chain returns the MIT licence as the same instance.
        assertSame(mit, LicenseProcessorChain.createDefault().process(mit));
    }
}
