/*
 * A step run by LicenseProcessorChain in ascending getOrder; returning null from process drops the
 * license.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicenseInfo;

public interface LicenseProcessor {
    String getName();

    int getOrder();

    boolean isEnabled();

    LicenseInfo process(LicenseInfo license);
}
