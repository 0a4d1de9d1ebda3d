/*
 * Robolectric tests for CrashToolImpl against a real Activity cache directory and a configuration
 * map that tests change between calls. They check when crash reporting starts, seen as the
 * library's handler becoming the default uncaught-exception handler. They also check that crumbs
 * reach a current file in order from the tool's own thread, move to a previous file on size, clear
 * or sent crashes, and appear in a crash description. Each test first resets the global default
 * handler, because every reporting check reads that shared state.
 */
package com.privotec.publishingsdk.crashTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashToolImplTest {

    private static final String PREFIX = "psdk.";
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    // A crumb of exactly 1048576 bytes: the rotation size, and long enough to catch a read mid-write.
    private static final String BIG = "x".repeat(1048576);

    /**
     * A no-op handler whose identity lets tests tell it apart from the library's.
     */
    private final Thread.UncaughtExceptionHandler mPlainHandler = (thread, e) -> { };
    private Activity mActivity;
    private Map<String, Object> mConfiguration;
    private File mCurrent;
    private File mPrevious;

    @Before
    public void setUp() {
        // Starting from the plain handler makes reportingOn false until the tool installs its own.
        Thread.setDefaultUncaughtExceptionHandler(mPlainHandler);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mConfiguration = new HashMap<>();
        // The two files the tests expect the tool to use under the cache directory: current crumbs
        // and the rotated previous ones.
        File folder = new File(mActivity.getCacheDir(), "ttpsdk/crashTool");
        mCurrent = new File(folder, "breadCrumbs.data");
        mPrevious = new File(folder, "breadCrumbsPrev.data");
    }

    private CrashToolImpl newCrashTool() {
        return new CrashToolImpl(new PublishingSDKAppInfo(mActivity), mConfiguration, PREFIX);
    }

    private static boolean reportingOn() {
        return Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler;
    }

    private static String read(File file) throws Exception {
        // A missing file reads as null, so awaitContent keeps polling and assertions can expect
        // absence.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    // The tool's own thread writes the crumbs: poll, bounded, until the file holds what is expected.
    private static void awaitContent(File file, String expected) throws Exception {
        // At most 500 polls of 10 ms, so a test waits about five seconds before failing.
        for (int i = 0; i < 500 && !expected.equals(read(file)); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, read(file));
    }

    // Leaves `previous` as the previous file's crumb and `current` as the current file's.
    private void crumbsInBothFiles(CrashToolImpl crashTool, String previous, String current) throws Exception {
        crashTool.addBreadCrumb(previous);
        // Waiting here makes the first crumb land before the clear, which moves it into the
        // previous file; the second crumb then starts a fresh current file.
        awaitContent(mCurrent, previous + "\n");
        crashTool.clearAllBreadCrumbs();
        crashTool.addBreadCrumb(current);
        awaitContent(mCurrent, current + "\n");
    }

    @Test
    public void startsCrashReportingWithKey_postedToUiThreadWhenMadeOffMain() throws Exception {
        mConfiguration.put(PREFIX + "hockeyAppKey", KEY);
        Thread other = new Thread(this::newCrashTool);
        other.start();
        other.join();
        // The key is set, yet reporting is still off after the thread ends: the start was only
        // posted to the main looper.
        assertFalse(reportingOn());

        // Running the main looper's pending tasks carries out the posted start.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reportingOn());
    }

    @Test
    public void lateConfigurationStartsCrashReportingOnce() {
        CrashToolImpl crashTool = newCrashTool();
        assertFalse(reportingOn());

        mConfiguration.put(PREFIX + "hockeyAppKey", KEY);
        crashTool.onConfigurationFetched(true);
        assertTrue(reportingOn());

        // Resetting the handler by hand means a second start would replace it again; keeping the
        // plain handler proves the start happens once.
        Thread.setDefaultUncaughtExceptionHandler(mPlainHandler);
        crashTool.onConfigurationFetched(true);
        assertSame(mPlainHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void emptyOrRefusedKeyStaysOff_laterFetchRetries() {
        // An empty key leaves reporting off, as does a key the library refuses; the test expects a
        // later fetch with a good key to still succeed.
        mConfiguration.put(PREFIX + "hockeyAppKey", "");
        CrashToolImpl crashTool = newCrashTool();
        assertFalse(reportingOn());

        mConfiguration.put(PREFIX + "hockeyAppKey", "not-a-hockeyapp-key");
        crashTool.onConfigurationFetched(true);
        assertFalse(reportingOn());

        mConfiguration.put(PREFIX + "hockeyAppKey", KEY);
        crashTool.onConfigurationFetched(true);
        assertTrue(reportingOn());
    }

    @Test
    public void recordsCrumbsInOrder_rotatesPastOneMebibyte() throws Exception {
        CrashToolImpl crashTool = newCrashTool();
        crashTool.addBreadCrumb("first");
        // The null crumb is skipped: the expected content has only the two real lines.
        crashTool.addBreadCrumb(null);
        crashTool.addBreadCrumb("second");
        awaitContent(mCurrent, "first\nsecond\n");

        // The current file grows to 13 + 1048577 = 1048590 bytes, past the rotation size, so
        // "after" starts a new current file and the earlier lines become the previous file.
        crashTool.addBreadCrumb(BIG);
        crashTool.addBreadCrumb("after");
        awaitContent(mCurrent, "after\n");
        assertEquals("first\nsecond\n" + BIG + "\n", read(mPrevious));
    }

    @Test
    public void clearMakesCurrentThePreviousFile() throws Exception {
        CrashToolImpl crashTool = newCrashTool();
        crumbsInBothFiles(crashTool, "old", "new");

        // A second clear overwrites the previous file: "old" is gone and "new" takes its place.
        crashTool.clearAllBreadCrumbs();
        assertFalse(mCurrent.exists());
        assertEquals("new\n", read(mPrevious));
    }

    @Test
    public void crashReportCarriesCrumbs_sentCrashesRotateThem() throws Exception {
        mConfiguration.put(PREFIX + "hockeyAppKey", KEY);
        CrashToolImpl crashTool = newCrashTool();
        crumbsInBothFiles(crashTool, "before", "latest");

        ExceptionHandler handler = (ExceptionHandler) Thread.getDefaultUncaughtExceptionHandler();
        // The listener is a private field of the library's handler, read by reflection so the test
        // can call its description and sent-crash hooks directly.
        Field field = ExceptionHandler.class.getDeclaredField("mCrashManagerListener");
        field.setAccessible(true);
        CrashManagerListener listener = (CrashManagerListener) field.get(handler);

        // A crumb still being written when the description is taken goes into it whole.
        crashTool.addBreadCrumb(BIG);
        // Busy-waits up to 5000000000 ns, five seconds, until the current file grows past
        // "latest\n", so the description is taken while the big crumb is being written.
        for (long end = System.nanoTime() + 5000000000L; mCurrent.length() == "latest\n".length() && System.nanoTime() < end; ) { }
        // The description joins the previous file's crumbs, then the current file's, in that
        // order.
        assertEquals("before\nlatest\n" + BIG + "\n", listener.getDescription());

        handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        // The handler stores each crash as files under the library's files path; exactly one
        // description file is expected, holding the same crumbs.
        File[] descriptions = new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".description"));
        assertEquals(1, descriptions.length);
        assertEquals("before\nlatest\n" + BIG + "\n", read(descriptions[0]));

        // After crashes are reported sent, the current crumbs become the previous file and the
        // older "before" crumb is dropped.
        listener.onCrashesSent();
        assertFalse(mCurrent.exists());
        assertEquals("latest\n" + BIG + "\n", read(mPrevious));
    }
}
