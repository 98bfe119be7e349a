/*
 * Sorts each output line of a dependency-check run into NVD-update progress, analysis-phase
 * progress or other lines. It logs the progress lines without their level prefix and counts all
 * three kinds for one closing summary. Callers pass every line to processLine in order and call
 * complete once at the end. The counters are plain instance fields, so one instance belongs to one
 * run.
 */
package io.github.lanvenex.security.scanner;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the merged Maven output of an OWASP dependency-check run line by line.
 *
 * <p>Recognises dependency-check's progress lines and reports each one itself:</p>
 * <ul>
 *   <li>NVD update: "Checking for updates", "NVD API has 2 records in this update", "Downloaded 2/2 (100%)",
 *       "Completed processing batch 1/1 (100%) in 1,124ms", "Check for updates complete (2326 ms)"</li>
 *   <li>Analysis phases: "Analysis Started", "Finished Jar Analyzer (0 seconds)", "Created CPE Index (0 seconds)",
 *       "Analysis Complete (4 seconds)"</li>
 * </ul>
 *
 * <p>Each comes after Maven's "[INFO] " level prefix, which Maven colours even when its output is piped,
 * so colour codes are removed before matching.</p>
 */
public class OwaspOutputProcessor {

    private static final Logger logger = LoggerFactory.getLogger(OwaspOutputProcessor.class);

    /**
     * Removes colour sequences such as ESC[32m and ESC[0m; ESC[1;34m matches too, since digits and
     * semicolons are both allowed.
     */
    private static final Pattern ANSI_ESCAPE = Pattern.compile("\u001B\\[[0-9;]*m");
    /**
     * matches() requires the whole line to fit, so a progress message with extra text before
     * "[INFO] " or after its last part is not recognised.
     */
    private static final Pattern NVD_UPDATE = Pattern.compile("\\[INFO\\] (Checking for updates"
        + "|NVD API has \\d+ records in this update|Downloaded \\d+/\\d+ \\(\\d+%\\)"
        + "|Completed processing batch \\d+/\\d+ \\(\\d+%\\) in [\\d,]+ms|Check for updates complete \\(\\d+ ms\\))");
    private static final Pattern ANALYSIS_PHASE = Pattern.compile("\\[INFO\\] (Analysis Started"
        + "|Finished .+ Analyzer \\(\\d+ seconds\\)|Created CPE Index \\(\\d+ seconds\\)|Analysis Complete \\(\\d+ seconds\\))");

    private int linesSeen;
    private int updateLines;
    private int analysisPhases;
    private boolean analysisComplete;

    /**
     * Takes one line of the run's output.
     *
     * @param line a line of dependency-check's merged Maven output
     * @return true when the line is a progress line, which this processor has reported
     */
    public boolean processLine(String line) {
        // Every line counts here, progress or not.
        linesSeen++;
        String plain = ANSI_ESCAPE.matcher(line).replaceAll("");
        if (NVD_UPDATE.matcher(plain).matches()) {
            updateLines++;
            // substring(7) drops the seven characters of "[INFO] ", leaving only the message.
            logger.info("OWASP NVD update: {}", plain.substring(7));
            return true;
        }
        if (ANALYSIS_PHASE.matcher(plain).matches()) {
            analysisPhases++;
            // |= keeps the flag true once the final phase has been seen; later phase lines cannot
            // clear it.
            analysisComplete |= plain.startsWith("[INFO] Analysis Complete");
            logger.info("OWASP analysis: {}", plain.substring(7));
            return true;
        }
        return false;
    }

    /**
     * Reports once that the run's output has ended, with what was seen in it.
     */
    public void complete() {
        // Reports "not completed" when no "Analysis Complete" line arrived; works after any number
        // of lines, including none.
        logger.info("OWASP dependency-check output ended: {} lines, {} NVD update lines, {} analysis phases, analysis {}",
            linesSeen, updateLines, analysisPhases, analysisComplete ? "complete" : "not completed");
    }
}
