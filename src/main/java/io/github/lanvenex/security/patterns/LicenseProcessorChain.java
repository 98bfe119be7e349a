/*
 * Runs each license through an ordered list of LicenseProcessor steps, feeding each step's output
 * into the next. The list is re-sorted by getOrder after every add. A disabled processor is
 * skipped, a null result drops the license at once, and a processor that throws is logged and
 * skipped, with the previous result carried forward. processAll applies this to a list and keeps
 * only the licenses that come through.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicenseInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseProcessorChain {

    private static final Logger logger = LoggerFactory.getLogger(LicenseProcessorChain.class);

    private final List<LicenseProcessor> processors = new ArrayList<>();

    public LicenseProcessorChain addProcessor(LicenseProcessor processor) {
        processors.add(processor);
        // List.sort is stable, so processors with equal order keep insertion order. For example,
        // adding orders 20, 10a and 10b in that order runs 10a, then 10b, then 20.
        processors.sort(Comparator.comparingInt(LicenseProcessor::getOrder));
        return this;
    }

    public LicenseProcessorChain removeProcessor(LicenseProcessor processor) {
        processors.remove(processor);
        return this;
    }

    public LicenseInfo process(LicenseInfo license) {
        // If no processor is enabled, the input comes back unchanged. A null license then returns
        // null and is dropped by processAll.
        LicenseInfo result = license;

        for (LicenseProcessor processor : processors) {
            if (!processor.isEnabled()) {
                continue;
            }

            try {
                result = processor.process(result);
                if (result == null) {
                    logger.debug("License filtered by processor: {}", processor.getName());
                    return null;
                }
            } catch (Exception e) {
                // The result from before this processor is kept, so a failing step acts as a no-op
                // instead of stopping the chain.
                logger.warn("Processor {} failed: {}", processor.getName(), e.getMessage());
            }
        }

        return result;
    }

    public List<LicenseInfo> processAll(List<LicenseInfo> licenses) {
        List<LicenseInfo> results = new ArrayList<>();

        for (LicenseInfo license : licenses) {
            LicenseInfo processed = process(license);
            if (processed != null) {
                results.add(processed);
            }
        }

        // The count of processors includes disabled ones, so it can exceed the number that
        // actually ran.
        logger.info("Processed {} licenses through {} processors, {} remained",
            licenses.size(), processors.size(), results.size());
        return results;
    }

    public int size() {
        return processors.size();
    }

    public void clear() {
        processors.clear();
    }

    /**
     * Returns an empty chain, which passes every non-null license through unchanged until
     * processors are added.
     */
    public static LicenseProcessorChain createDefault() {
        return new LicenseProcessorChain();
    }
}
