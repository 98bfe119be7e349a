/*
 * Feeds console lines recorded from a dependency-check run into OwaspOutputProcessor, checking
 * which lines it claims by returning true and which it passes over, then checks the summary that
 * complete() prints. System.out and System.err are pointed at one in-memory buffer so that summary
 * can be read whichever stream it goes to. The finally block puts both streams back even when an
 * assertion fails.
 */
package io.github.lanvenex.security.scanner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class OwaspOutputProcessorTest {

    /** Lines as a real dependency-check-maven 12.1.3 run printed them; piped Maven output colours the level. */
    @Test
    void takesDependencyCheckProgressLinesAndReportsThem() throws Exception {
        // The ANSI escape codes wrap only the level tag, so the processor has to recognise the
        // message behind either the plain or the coloured prefix.
        String colouredInfo = "[\u001B[1;34mINFO\u001B[m] ";
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is already in the buffer when it is read after
        // complete().
        System.setOut(new PrintStream(log, true));
        System.setErr(new PrintStream(log, true));
        try {
            OwaspOutputProcessor processor = new OwaspOutputProcessor();
            for (String line : List.of("Checking for updates", "NVD API has 2 records in this update",
                    "Downloaded 2/2 (100%)", "Completed processing batch 1/1 (100%) in 1,124ms",
                    "Check for updates complete (6326 ms)", "Analysis Started", "Finished Jar Analyzer (1 seconds)",
                    "Created CPE Index (2 seconds)", "Analysis Complete (10 seconds)")) {
                // Each of the nine progress messages is passed twice, once plain and once
                // coloured, so 18 lines are claimed.
                assertTrue(processor.processLine("[INFO] " + line), line);
                assertTrue(processor.processLine(colouredInfo + line), line);
            }
            // These ten lines must be passed over: Maven's own output, blank lines, a
            // skipped-update notice, a warning, the report path, an unprefixed finding and the
            // build footer.
            for (String line : List.of("[INFO] Scanning for projects...", "[INFO] ", "",
                    "[INFO] Downloaded from central: https://repo.maven.apache.org/maven2/org/owasp/"
                        + "dependency-check-maven/12.1.3/dependency-check-maven-12.1.3.pom (34 kB at 95 kB/s)",
                    colouredInfo + "Skipping Known Exploited Vulnerabilities update check since last check was within 24 hours.",
                    "[\u001B[1;33mWARNING\u001B[m] An NVD API Key was not provided - it is highly recommended to use "
                        + "an NVD API key as the update can take a VERY long time without an API Key",
                    colouredInfo + "Writing JSON report to: /tmp/tiny/target/dependency-check-report.json",
                    "commons-text-1.9.jar (pkg:maven/org.apache.commons/commons-text@1.9, "
                        + "cpe:2.3:a:apache:commons_text:1.9:*:*:*:*:*:*:*) : CVE-2022-42889",
                    "[INFO] Finished at: 2026-12-16T08:51:45Z", "[INFO] BUILD SUCCESS")) {
                assertFalse(processor.processLine(line), line);
            }
            // The summary is printed only here, after every line has been passed in.
            processor.complete();
        } finally {
            // Restoring the streams before the assertions lets JUnit report failures on the real
            // console.
            System.setOut(out);
            System.setErr(err);
        }
        String reported = log.toString();
        assertTrue(reported.contains("OWASP analysis: Analysis Complete (10 seconds)"), reported);
        // The numbers follow from the loops: 18 claimed lines plus 10 passed-over lines make 28.
        // The five update messages sent twice give 10 NVD update lines, and the four analysis
        // messages sent twice give 8 phases, so rejected lines still count toward the line total.
        assertTrue(reported.contains("28 lines, 10 NVD update lines, 8 analysis phases, analysis complete"), reported);
    }
}
