package io.github.lanvenex.security.scanner;

import java.io.IOException;

// PLACEHOLDER: replaced by the "Vulnerability scanning classes" issue work
public class OwaspOutputProcessor {
    public boolean processLine(String line) {
        return false;
    }
    public void complete() throws IOException {
    }
}
