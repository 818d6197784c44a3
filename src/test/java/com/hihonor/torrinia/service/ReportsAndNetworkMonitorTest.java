/*
 * Checks that starting the sink service, reaching the first frame, a refused SETUP and a link
 * broken while playing each put one event with the expected fields into HiViewEx.REPORTED, and
 * that a ping monitor runs only on a 2.4 GHz Wi-Fi band. Each test gets a fresh SinkClient, which
 * creates and binds the service, and drives the source device through it. awaitReport polls
 * REPORTED for an event id, then drains the reporter looper before reading. setUp and tearDown
 * wait for session threads to go idle, because sessions of earlier tests write the same
 * ProcessEntry. The Wi-Fi frequency set through the shadow WifiManager decides whether the monitor
 * exists.
 */
package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.hihonor.android.app.HiEventEx;
import com.hihonor.android.app.HiViewEx;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import zenravik.report.BigDataReporter;
import zenravik.report.ProcessEntry;
import zenravik.report.ProcessReportUtil;

/**
 * The reports the service sends through the event reporter (HiViewEx stand-in), and the ping-based
 * network monitor, driven through the service's binder against the stand-in source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class ReportsAndNetworkMonitorTest {
    /**
     * Event ids that reports() matches against getEventId of each reported event.
     */
    private static final int CONNECT_FAIL = 950005009;
    private static final int LINK_BREAK = 950005010;
    private static final int E2E_END = 991970012;
    private static final int INIT_SERVICE = 991970013;

    /**
     * Created in setUp and closed in tearDown, so each test has its own service, listener and
     * source.
     */
    private SinkClient client;

    @Before
    public void setUp() throws Exception {
        // Waits for leftover sessions first, so that nothing they queue is reported after the
        // clear below.
        awaitSessionThreadsIdle();
        // Runs what is already queued on the reporter, so those reports land before the clear
        // instead of in this test.
        shadowOf(BigDataReporter.ReporterThread.getReporterLooper()).idle();
        HiViewEx.REPORTED.clear();
        // Creating the client creates the service, which sends the init-service report the first
        // test waits for.
        client = new SinkClient();
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        // Closing the client ends the session; waiting here keeps its remaining work inside this
        // test.
        awaitSessionThreadsIdle();
    }

    @Test
    public void serviceStartReportsInitServiceWithItsTiming() throws Exception {
        ProcessEntry entry = ProcessReportUtil.getEntry();

        // initServiceTime must equal end minus start as kept on the entry: a start of 1000 and an
        // end of 1012 give "12".
        JSONObject report = awaitReport(INIT_SERVICE);
        assertTrue(entry.initServiceStartTime > 0 && entry.initServiceEndTime >= entry.initServiceStartTime);
        assertEquals(String.valueOf(entry.initServiceEndTime - entry.initServiceStartTime),
                report.getString("initServiceTime"));
        assertEquals("2", report.getString("localType"));
    }

    @Test
    public void firstFrameReportsOneEndToEndResultWithItsStampsInOrder() throws Exception {
        // No Wi-Fi here, unlike the ping tests, which use 2437.
        wifi(0);
        client.play(5);

        JSONObject report = awaitReport(E2E_END);
        ProcessEntry e = ProcessReportUtil.getEntry();
        assertEquals("SUCCESS", report.getString("E2EResult"));
        long[] stamps = {e.connectStartTime, e.mediaConnectStartTime, e.mediaConnectEndTime, e.connectEndTime,
            e.firstFrameReceiveStartTime, e.firstFrameReceiveEndTime, e.firstFrameDecodeStartTime,
            e.firstFrameDecodeEndTime, e.firstFrameRenderStartTime, e.firstFrameRenderEndTime, e.e2eEndTime};
        // All eleven stamps must be positive and non-decreasing in the listed order; the message
        // prints the whole entry to show which stamp broke it.
        for (int i = 0; i < stamps.length; i++) {
            assertTrue("stamp " + i + " " + e, stamps[i] > 0 && (i == 0 || stamps[i] >= stamps[i - 1]));
        }
        String[] durations = {"connectTime", "mediaConnectTime", "1stFrameReceiveTime", "1stFrameDecodeTime",
            "1stFrameRenderTime", "e2eTime"};
        long[] expected = {e.connectEndTime - e.connectStartTime, e.mediaConnectEndTime - e.mediaConnectStartTime,
            e.firstFrameReceiveEndTime - e.firstFrameReceiveStartTime,
            e.firstFrameDecodeEndTime - e.firstFrameDecodeStartTime,
            e.firstFrameRenderEndTime - e.firstFrameRenderStartTime, e.e2eEndTime - e.connectStartTime};
        // Each duration is the difference of its pair; e2eTime runs from connectStartTime to
        // e2eEndTime, so 100 and 350 give "250".
        for (int i = 0; i < durations.length; i++) {
            assertEquals(durations[i], String.valueOf(expected[i]), report.getString(durations[i]));
        }
        // Lets five frames render, so that a repeated first-frame report would already be in
        // REPORTED when the count of one is checked.
        await(() -> HostMediaCodec.RENDERED.get() >= 5, "more frames rendered");
        assertEquals(1, reports(E2E_END).size());
    }

    @Test
    public void refusedSetupReportsConnectFailOnce() throws Exception {
        // Set before start, so the source refuses the SETUP request.
        client.source.refuseSetup = true;
        client.source.start();
        assertTrue(client.sink.isDeviceSupported(client.source.projectionDevice(SinkClient.ID, 5)));
        // Waits until SET_PARAMETER was answered, SETUP was sent and the only session is still in
        // ConnectingState, so the clock advance below falls inside the setup wait.
        await(() -> client.source.answers.contains("SET_PARAMETER 200") && client.source.requests.stream()
                .anyMatch(line -> line.startsWith("SETUP")) && client.host.get().sinkController.sessions.values()
                .iterator().next().getCurrentStateName().equals("ConnectingState"), "SETUP refused");

        // the sink gives the source 30 s to set up
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Event 4004 is the disconnect the listener records.
        await(() -> client.events.contains(4004), "disconnected");
        JSONObject report = awaitReport(CONNECT_FAIL);
        assertEquals(-11110, report.getInt("asSetupCode"));
        assertEquals(-11110, report.getInt("asSetupSubCode"));
        // Exactly one connect-fail and no link-break: the failure is reported once, under one type
        // only.
        assertEquals(1, reports(CONNECT_FAIL).size());
        assertTrue(reports(LINK_BREAK).isEmpty());
    }

    @Test
    public void linkBreakWhilePlayingReportsLinkBreakOnce() throws Exception {
        wifi(0);
        client.play(5);
        awaitReport(E2E_END);

        // Closing the source after the first frame breaks a link that had fully connected.
        client.source.close();
        await(() -> client.events.contains(4004), "disconnected");
        JSONObject report = awaitReport(LINK_BREAK);
        assertEquals(-4060, report.getInt("linkFailCode"));
        assertEquals(-4060, report.getInt("linkFailSubCode"));
        assertEquals(1, reports(LINK_BREAK).size());
        // The connection had succeeded, so no connect-fail may appear alongside the link-break.
        assertTrue(reports(CONNECT_FAIL).isEmpty());
    }

    @Test
    public void pingOn24GHzWifiReachesTheMediaAndABadNetworkAsksTheQueueToCache() throws Exception {
        // 2437 MHz is a 2.4 GHz channel, the band where the monitor is created.
        wifi(2437);
        client.connect(5);

        // The media manager logging onNetworkGood shows the first ping's result was passed on to
        // it.
        await(() -> logged("TorriNia-M-MediaManager", "onNetworkGood"), "ping result handled by the media");
        assertTrue(logged("TorriNia-T-PingTool", "rtt min/avg/max/mdev"));
        // A ping summary with these rtt figures, fed by hand, must turn networkBad on and make the
        // receive queue log that it needs to cache.
        client.media().networkMonitor.checkPingResult("rtt min/avg/max/mdev = 61.2/75.0/90.1/12.3 ms\n");
        assertTrue(client.media().networkBad);
        assertTrue(logged("TorriNia-M-TorriNiaRecvQueue", "isNeedCache is true"));
    }

    @Test
    public void pingPausedWithTheSessionRunsAgainWhenItPlays() throws Exception {
        wifi(2437);
        client.connect(5);
        // the first ping, unless the pause took it from the queue, has run
        shadowOf(client.media().networkMonitor.pingThread.getLooper()).idle();
        long before = pings();

        assertTrue(client.sink.setOutputSurface(client.surface()));
        assertTrue(client.sink.startSession(SinkClient.ID));
        // Only a ping that runs after playing starts can push the count above before.
        await(() -> pings() > before, "ping again once playing");
    }

    /**
     * Counts rtt summary lines from the ping tool, one for each ping that completed.
     */
    private static long pings() {
        return ShadowLog.getLogsForTag("TorriNia-T-PingTool").stream()
                .filter(log -> log.msg.contains("rtt min/avg/max/mdev")).count();
    }

    @Test
    public void noNetworkMonitorOnOtherBands() throws Exception {
        // 5180 MHz is a 5 GHz channel, so the media manager gets no monitor.
        wifi(5180);
        client.connect(5);

        assertNull(client.media().networkMonitor);
    }

    /** Sets the Wi-Fi frequency as the host would (0: no Wi-Fi). */
    private static void wifi(int frequency) {
        // Builds a WifiInfo with this frequency and sets it as the shadow WifiManager's connection
        // info, which the service reads.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setFrequency(frequency);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Waits for the first report of the event, then for the reporter to handle what else is queued. */
    private JSONObject awaitReport(int eventId) throws Exception {
        // Polls for up to 20 s through SinkClient.await, then drains the reporter so that a
        // duplicate queued behind the first report is counted too.
        await(() -> !reports(eventId).isEmpty(), "event " + eventId);
        shadowOf(BigDataReporter.ReporterThread.getReporterLooper()).idle();
        // The earliest report of the event, in the order they were reported.
        return reports(eventId).get(0);
    }

    private static List<JSONObject> reports(int eventId) {
        // Content of every reported event with this id, in reporting order; empty if none.
        return HiViewEx.REPORTED.stream().filter(event -> event.getEventId() == eventId)
                .map(HiEventEx::getContent).collect(Collectors.toList());
    }

    private static boolean logged(String tag, String text) {
        // True if any message logged under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Sessions share the one report entry, and each runs on its own thread: waits until those of
     * this and earlier tests have handled what is queued (Robolectric drops what is left at the end
     * of a test).
     */
    private static void awaitSessionThreadsIdle() throws Exception {
        // A TorriNiaSm- thread counts as idle when it is dead, or when it is parked in
        // nativePollOnce and its looper's queue is empty; && binds tighter than ||, so a dead
        // thread is never cast or asked for its looper.
        await(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> thread.getKey().getName().startsWith("TorriNiaSm-"))
                .allMatch(thread -> !thread.getKey().isAlive() || Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getMethodName().equals("nativePollOnce"))
                        && idle(((HandlerThread) thread.getKey()).getLooper())), "sessions idle");
    }

    private static boolean idle(Looper looper) {
        // A thread whose looper is not yet prepared counts as idle.
        return looper == null || looper.getQueue().isIdle();
    }
}
