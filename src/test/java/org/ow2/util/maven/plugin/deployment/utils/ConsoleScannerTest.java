/*
 * Runs ConsoleScanner as a thread over a reader holding one empty line, and checks that the action
 * fires once and that reaching the end of the stream lets the thread finish.
 */
package org.ow2.util.maven.plugin.deployment.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConsoleScannerTest {

    @Test
    public void eachLineRunsTheActionAndTheEndOfStreamEndsTheScanner() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        ConsoleScanner scanner = new ConsoleScanner(new ConsoleScanner.Action() {
            public void execute() {
                runs.incrementAndGet();
            }
        }, new BufferedReader(new StringReader("\n")));
        scanner.setClearBuffer(false);
        scanner.start();
        // The join is bounded, so a scanner that ignored the end of the stream fails on isAlive
        // instead of hanging the build.
        scanner.join(5000);
        assertFalse(scanner.isAlive());
        assertEquals(1, runs.get());
    }
}
