/*
 * Checks that ConnectionEvent.close returns within two seconds when the peer connection client
 * reports it closed from inside its own close call.
 */
package com.zaldavia.jni.impl;

import static org.junit.Assert.assertFalse;

import org.appspot.apprtc.PeerConnectionClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionEventTest {

    @Test
    public void closeReturnsWhenTheClientReportsItClosedAtOnce() throws Exception {
        ZaldaViaJNIImpl engine = ZaldaViaJNIImpl.getInnerInstance();
        ConnectionEvent event = new ConnectionEvent(engine);
        engine.callInfo.peerConnectionClient = new PeerConnectionClient(null, event, null, null, null) {
            @Override
            public void close() {
                event.onPeerConnectionClosed();
            }
        };
        // A daemon thread lets the JVM exit even if close never returns, so a failing test cannot
        // keep it running after the assertion.
        Thread closing = new Thread(event::close);
        closing.setDaemon(true);
        closing.start();
        closing.join(2000);
        engine.callInfo.peerConnectionClient = null;
        assertFalse(closing.isAlive());
    }
}
