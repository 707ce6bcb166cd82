/*
 * Tests DocRemoteClientContributor end to end through HelpContributor, which launches the
 * Documentation application as a child process. The tests check the URLs it returns, the lines the
 * application writes to doc.log and the child processes still alive. Each test gets a fresh
 * settings folder, and teardown kills any child left running so that tests stay independent.
 */
package com.zentaria.doc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.util.interfaces.HelpContributor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job against the stand-in Documentation application, launched from stubs/doc.
 */
class DocRemoteClientContributorTest {

    /**
     * Read from the working directory; the log keeps growing across tests, so each test reads only
     * the bytes added after logStart.
     */
    private static final Path LOG = Paths.get("doc.log");

    private final HelpContributor help = new DocRemoteClientContributor();
    private long logStart;

    @TempDir
    Path dir;

    @BeforeEach
    void start() throws IOException {
        // SystemUtil.getSettingsDirName then returns the temp folder, so a zentaria.prefs file
        // written there takes effect.
        System.setProperty("cs.prefsdir", dir.toString());
        logStart = Files.exists(LOG) ? Files.size(LOG) : 0;
    }

    @AfterEach
    void stop() {
        help.shutdown();
        // Only one test sets this; clearing it keeps it from redirecting lookups in later tests.
        System.clearProperty("cs.docsource");
        for (ProcessHandle process : running()) {
            process.destroyForcibly();
            // Waits for each kill so that the next test's running() count starts from zero.
            process.onExit().join();
        }
    }

    private static List<ProcessHandle> running() {
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive).collect(Collectors.toList());
    }

    private String newLog() throws IOException {
        final byte[] log = Files.readAllBytes(LOG);
        // Example: 100 bytes before the test and 160 bytes after it give the last 60 bytes.
        return new String(log, (int) logStart, log.length - (int) logStart);
    }

    @Test
    void lookUpHelpLaunchesTheApplicationAndFindsKnownTerms() {
        assertTrue(help.lookUpHelp("printing").endsWith("/stubs/doc/help/topics/printing.html"));
        assertNull(help.lookUpHelp("nosuch"));
        // A single child process shows that both lookups used the same launched application.
        assertEquals(1, running().size());
    }

    @Test
    void showHelpShowsTheUrl() throws IOException {
        final String url = help.lookUpHelp("welcome");
        help.showHelp(url);
        assertTrue(newLog().contains("Showing " + url + "\n"));
    }

    @Test
    void showHelpDeskShowsTheHelpDesk() throws IOException {
        help.showHelpDesk();
        assertTrue(newLog().contains("Showing the help desk"));
    }

    @Test
    void shutdownEndsTheApplicationAndLaunchesNone() throws Exception {
        help.lookUpHelp("welcome");
        final ProcessHandle first = running().get(0);
        help.shutdown();
        // Waiting for the exit before the second shutdown checks that shutting down a stopped
        // application launches nothing.
        first.onExit().get(10, TimeUnit.SECONDS);
        help.shutdown();
        assertEquals(0, running().size());
        // After shutdown, the next request launches a new process, which the different pid
        // confirms.
        assertNotNull(help.lookUpHelp("welcome"));
        final ProcessHandle second = running().get(0);
        assertNotEquals(first.pid(), second.pid());
        second.destroyForcibly();
        second.onExit().get(10, TimeUnit.SECONDS);
        help.shutdown();
        assertEquals(0, running().size());
    }

    @Test
    void helpSourceLocationDecidesWhereLookUpsSearchAndCsDocsourceOverridesIt() throws IOException {
        final Path fromPrefs = Files.createDirectories(dir.resolve("prefs-source"));
        final Path fromProperty = Files.createDirectories(dir.resolve("property-source"));
        Files.writeString(fromPrefs.resolve("extra.html"), "");
        Files.writeString(fromProperty.resolve("other.html"), "");
        Files.writeString(dir.resolve("zentaria.prefs"), "help.source.location=" + fromPrefs);
        assertEquals(fromPrefs.resolve("extra.html").toUri().toString(), help.lookUpHelp("extra"));
        // welcome is found under the default doc root, so null here shows that the preference
        // replaced that root.
        assertNull(help.lookUpHelp("welcome"));
        // The running application read its settings when it launched, so it must stop before
        // cs.docsource can take effect.
        help.shutdown();
        System.setProperty("cs.docsource", fromProperty.toString());
        assertEquals(fromProperty.resolve("other.html").toUri().toString(), help.lookUpHelp("other"));
        assertNull(help.lookUpHelp("extra"));
    }

    @Test
    void aLostApplicationIsReplacedOnTheNextRequest() throws Exception {
        help.lookUpHelp("welcome");
        final ProcessHandle lost = running().get(0);
        lost.destroyForcibly();
        lost.onExit().get(10, TimeUnit.SECONDS);
        // The killed process is replaced, so the request still succeeds.
        assertNotNull(help.lookUpHelp("welcome"));
        assertNotEquals(lost.pid(), running().get(0).pid());
    }
}
