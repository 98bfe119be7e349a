/*
 * A static factory for PredictiveAnalysisEngine and its helpers. An engine is built from a
 * vulnerability database, a scanner and a Maven Central client, given directly or taken from a
 * PredictiveConfig. The config builder creates a new MavenCentralClient when none is supplied, but
 * leaves the database and scanner null if they are unset. Those nulls are passed to the engine as
 * they are. The config also stores tuning values such as the version count, timeout, analysis
 * flags and minimum version age, exposed through getters, but create(config) passes only the three
 * collaborators.
 */
package io.github.lanvenex.security.patterns;

import io.github.lanvenex.security.database.VulnerabilityDatabase;
import io.github.lanvenex.security.predictive.MavenCentralClient;
import io.github.lanvenex.security.predictive.PredictiveAnalysisEngine;
import io.github.lanvenex.security.predictive.PredictiveReportGenerator;
import io.github.lanvenex.security.scanner.VulnerabilityScanner;

public class PredictiveAnalysisFactory {

    public static class PredictiveConfig {
        /**
         * Default of 10 versions. The timeout of 60000 is 60 seconds if read as milliseconds, as
         * its name suggests. minVersionAge defaults to 30, and the builder names its unit days.
         */
        private int maxVersionsToAnalyze = 10;
        private int timeoutMs = 60000;
        private boolean enableHistoricalAnalysis = true;
        private boolean enableTrendAnalysis = true;
        private int minVersionAge = 30;
        private VulnerabilityDatabase database;
        private VulnerabilityScanner scanner;
        private MavenCentralClient mavenCentralClient;

        public static class Builder {
            /**
             * As with the license config, build returns this one instance, so setters called after
             * build change a config already in use.
             */
            private final PredictiveConfig config = new PredictiveConfig();

            public Builder maxVersionsToAnalyze(int max) {
                config.maxVersionsToAnalyze = max;
                return this;
            }

            public Builder timeoutMs(int timeout) {
                config.timeoutMs = timeout;
                return this;
            }

            public Builder enableHistoricalAnalysis(boolean enable) {
                config.enableHistoricalAnalysis = enable;
                return this;
            }

            public Builder enableTrendAnalysis(boolean enable) {
                config.enableTrendAnalysis = enable;
                return this;
            }

            public Builder minVersionAge(int days) {
                config.minVersionAge = days;
                return this;
            }

            public Builder database(VulnerabilityDatabase database) {
                config.database = database;
                return this;
            }

            public Builder scanner(VulnerabilityScanner scanner) {
                config.scanner = scanner;
                return this;
            }

            public Builder mavenCentralClient(MavenCentralClient client) {
                config.mavenCentralClient = client;
                return this;
            }

            public PredictiveConfig build() {
                // A new client is made only when none was set, so a client passed in explicitly,
                // including one shared with other code, is kept as given.
                if (config.mavenCentralClient == null) {
                    config.mavenCentralClient = new MavenCentralClient();
                }
                return config;
            }
        }

        public int getMaxVersionsToAnalyze() {
            return maxVersionsToAnalyze;
        }

        public int getTimeoutMs() {
            return timeoutMs;
        }

        public boolean isEnableHistoricalAnalysis() {
            return enableHistoricalAnalysis;
        }

        public boolean isEnableTrendAnalysis() {
            return enableTrendAnalysis;
        }

        public int getMinVersionAge() {
            return minVersionAge;
        }

        public VulnerabilityDatabase getDatabase() {
            return database;
        }

        public VulnerabilityScanner getScanner() {
            return scanner;
        }

        public MavenCentralClient getMavenCentralClient() {
            return mavenCentralClient;
        }
    }

    /**
     * Arguments are passed through as given, with no null defaulting; unlike the config builder, a
     * null client here stays null.
     */
    public static PredictiveAnalysisEngine create(VulnerabilityDatabase database, VulnerabilityScanner scanner,
            MavenCentralClient mavenCentralClient) {
        return new PredictiveAnalysisEngine(database, scanner, mavenCentralClient);
    }

    /**
     * The database and scanner may be null if the builder never set them; the client is non-null
     * for any config produced by build.
     */
    public static PredictiveAnalysisEngine create(PredictiveConfig config) {
        return new PredictiveAnalysisEngine(
            config.getDatabase(),
            config.getScanner(),
            config.getMavenCentralClient()
        );
    }

    /**
     * This method and the one below create a new instance on every call; nothing is cached.
     */
    public static PredictiveReportGenerator createReportGenerator() {
        return new PredictiveReportGenerator();
    }

    public static MavenCentralClient createMavenCentralClient() {
        return new MavenCentralClient();
    }

    public enum EngineType {
        DEFAULT,
        CI_OPTIMIZED,
        HISTORICAL_ANALYSIS
    }
}
