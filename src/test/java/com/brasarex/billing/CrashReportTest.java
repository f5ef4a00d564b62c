package com.brasarex.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brasarex.TestMMApp;
import com.brasarex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import unnamed.CrashHandler;

/**
 * Crash reports: CrashHandler writes the crash to crash.log, the next start sends it to
 * the crash-report service (the stub server) and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportTest.CrashedApp.class)
public class CrashReportTest {

    /** The app after a run that crashed: the handler of that run wrote the log. */
    public static class CrashedApp extends TestMMApp {
        @Override
        public void onCreate() {
            new CrashHandler(this).uncaughtException(Thread.currentThread(), new IllegalStateException("boom in the last run"));
            super.onCreate();
        }
    }

    @Test
    public void theLastCrashIsSentAtTheStartAndTheLogDeleted() throws Exception {
        Host host = new Host();
        host.settle();
        assertFalse(host.app.getFileStreamPath("crash.log").exists());
        String reports = "";
        for (File report : Host.providerServer.crashDir().listFiles()) {
            reports += URLDecoder.decode(new String(Files.readAllBytes(report.toPath()), "UTF-8"), "UTF-8");
        }
        assertTrue(reports, reports.contains("IllegalStateException: boom in the last run"));
    }
}
