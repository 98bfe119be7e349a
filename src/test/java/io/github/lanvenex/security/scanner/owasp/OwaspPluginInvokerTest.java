/*
 * Checks the Maven command line that OwaspPluginInvoker builds. The project directory given does
 * not exist, so starting the process throws IOException, but only after the command has been sent
 * to the last callback. That callback is the one that collects the command here.
 */
package io.github.lanvenex.security.scanner.owasp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OwaspPluginInvokerTest {

    /** The project directory is missing, so the command is logged and then the process cannot start. */
    @Test
    void asksForJsonAndHtmlReportsAndMasksKey(@TempDir Path dir) {
        // Gathers the messages passed to the fourth callback; the other three are discarded.
        List<String> debug = new ArrayList<>();
        OwaspPluginInvoker invoker = new OwaspPluginInvoker("12.1.3", dir.resolve("missing").toFile(), dir.toFile(),
            "nvd-key", msg -> {}, msg -> {}, msg -> {}, debug::add);
        assertThrows(IOException.class, invoker::invokeOwaspPlugin);
        // The command asks for both JSON and HTML reports, writes them to the output directory,
        // and shows the API key only as ****.
        assertEquals(List.of("Executing: mvn org.owasp:dependency-check-maven:12.1.3:check -DautoUpdate=true "
            + "-Dformats=JSON,HTML -Dodc.outputDirectory=" + dir.toFile().getAbsolutePath() + " -DnvdApiKey=****"), debug);
    }
}
