/*
 * Plays through a fresh SinkClient and checks that the media goes over TCP: the source got no
 * his_vtp sink parameter, frames render, the media manager's video receiver is a TcpReceiver, and
 * the source opened "media" but not "vtp-video".
 */
package com.hihonor.torrinia.service;

import static com.hihonor.torrinia.service.SinkClient.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import receiver.TcpReceiver;

/** Without the VTP socket library (not on this JVM's library path) the media comes over TCP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaCodec.class)
public class TcpFallbackTest {
    private SinkClient client;

    @Before
    public void setUp() throws Exception {
        // A new client per test, so each one starts its own service and source.
        client = new SinkClient();
    }

    @After
    public void tearDown() {
        client.close();
    }

    @Test
    public void withoutTheSocketLibraryTheMediaComesOverTcp() throws Exception {
        client.play(5);

        assertFalse(client.source.sinkParameters.containsKey("his_vtp"));
        await(() -> HostMediaCodec.RENDERED.get() >= 3, "frames rendered");
        assertTrue(client.media().videoReceiver instanceof TcpReceiver);
        assertTrue(client.source.opened.contains("media"));
        assertFalse(client.source.opened.contains("vtp-video"));
    }
}
