/*
 * A static factory for LicensePolicyEngine and related license services. The engines differ only
 * in the policy they are built with: the default, the permissive or the strict policy, or one
 * taken from a LicenseEngineConfig. The config's Builder fills in the default policy when none is
 * set. The config's risk-analysis, compatibility, reporting and output-directory settings are
 * readable through getters, but create passes only the policy to the engine.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.license.LicenseDetectionService;
import io.github.lanvenex.security.license.LicensePolicy;
import io.github.lanvenex.security.license.LicensePolicyEngine;
import io.github.lanvenex.security.license.LicenseReportGenerator;
import io.github.lanvenex.security.license.LicenseRiskAnalyzer;

public class LicenseEngineFactory {

    public static class LicenseEngineConfig {
        private LicensePolicy policy;
        private boolean enableRiskAnalysis = true;
        private boolean enableCompatibilityCheck = true;
        private boolean enableReporting = true;
        /**
         * A relative path, so it resolves against the process's working directory.
         */
        private String reportOutputDir = "target/license-reports";

        public static class Builder {
            /**
             * The builder changes a single config instance, and build returns that same instance.
             * Calling a setter after build therefore changes a config that was already handed out,
             * and two build calls return the same object.
             */
            private final LicenseEngineConfig config = new LicenseEngineConfig();

            public Builder policy(LicensePolicy policy) {
                config.policy = policy;
                return this;
            }

            public Builder enableRiskAnalysis(boolean enable) {
                config.enableRiskAnalysis = enable;
                return this;
            }

            public Builder enableCompatibilityCheck(boolean enable) {
                config.enableCompatibilityCheck = enable;
                return this;
            }

            public Builder enableReporting(boolean enable) {
                config.enableReporting = enable;
                return this;
            }

            public Builder reportOutputDir(String dir) {
                config.reportOutputDir = dir;
                return this;
            }

            public LicenseEngineConfig build() {
                // Falls back to the default policy. For example, a builder given only
                // enableReporting(false) still yields a config with a non-null policy.
                if (config.policy == null) {
                    config.policy = LicensePolicyEngine.getDefaultPolicy();
                }
                return config;
            }
        }

        public LicensePolicy getPolicy() {
            return policy;
        }

        public boolean isEnableRiskAnalysis() {
            return enableRiskAnalysis;
        }

        public boolean isEnableCompatibilityCheck() {
            return enableCompatibilityCheck;
        }

        public boolean isEnableReporting() {
            return enableReporting;
        }

        public String getReportOutputDir() {
            return reportOutputDir;
        }
    }

    public static LicensePolicyEngine createDefault() {
        return new LicensePolicyEngine(LicensePolicyEngine.getDefaultPolicy());
    }

    public static LicensePolicyEngine createPermissive() {
        return new LicensePolicyEngine(LicensePolicyEngine.getPermissivePolicy());
    }

    public static LicensePolicyEngine createStrict() {
        return new LicensePolicyEngine(LicensePolicyEngine.getStrictPolicy());
    }

    /**
     * Only the policy is read. A config made with new instead of through Builder has a null
     * policy, and that null goes straight to the engine constructor.
     */
    public static LicensePolicyEngine create(LicenseEngineConfig config) {
        return new LicensePolicyEngine(config.getPolicy());
    }

    /**
     * This method and the two factory methods below create a new instance on every call; nothing
     * is cached or shared.
     */
    public static LicenseDetectionService createDetectionService() {
        return new LicenseDetectionService();
    }

    public static LicenseRiskAnalyzer createRiskAnalyzer() {
        return new LicenseRiskAnalyzer();
    }

    public static LicenseReportGenerator createReportGenerator() {
        return new LicenseReportGenerator();
    }

    public enum EngineType {
        DEFAULT,
        PERMISSIVE,
        STRICT,
        CUSTOM
    }

    /**
     * CUSTOM has no case of its own and falls to default, so it yields a default-policy engine; a
     * custom policy has to go through create(config). A null type throws NullPointerException when
     * the switch reads the enum.
     */
    public static LicensePolicyEngine createByType(EngineType type) {
        switch (type) {
            case PERMISSIVE:
                return createPermissive();
            case STRICT:
                return createStrict();
            default:
                return createDefault();
        }
    }
}
