package com.mivelix.android.ebrtsp2livelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import camera.Camera;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class RtspClientTest {

    /* waits at most 30 seconds for the condition */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    @Test
    public void playsTheCameraWithKeepAlivesAndTearsDown() throws Exception {
        try (Camera camera = new Camera(0)) {
            String url = "rtsp://127.0.0.1:" + camera.getPort() + "/cam/live";
            Set<Integer> payloadTypes = ConcurrentHashMap.newKeySet();
            AtomicInteger packets = new AtomicInteger();
            RtspClient client = new RtspClient(new InetSocketAddress("127.0.0.1", camera.getPort()), url, RandomEvenGenerator.nextEven());
            client.setListener(packet -> {
                payloadTypes.add(packet.getData()[1] & 0x7F);
                packets.incrementAndGet();
            });
            client.connect();
            await("packets of both tracks", () -> packets.get() > 200 && payloadTypes.size() == 2);
            assertTrue(payloadTypes.contains(96) && payloadTypes.contains(97));
            client.requestStop();
            List<String[]> requests = camera.requests;
            await("TEARDOWN", () -> requests.get(requests.size() - 1)[0].equals("TEARDOWN"));
            await("the connection to close", () -> camera.hangups.get() == 1);

            String[][] expected = {{"OPTIONS", url}, {"DESCRIBE", url},
                    {"SETUP", "rtsp://127.0.0.1/cam/live/track1"}, {"SETUP", "rtsp://127.0.0.1/cam/live/track2"},
                    {"PLAY", "rtsp://127.0.0.1/cam/live/"}, {"GET_PARAMETER", url}, {"GET_PARAMETER", url},
                    {"TEARDOWN", "rtsp://127.0.0.1"}};
            assertEquals(expected.length, requests.size());
            String session = requests.get(3)[3];
            assertTrue(session.matches("[0-9]{8}"));
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i][0], requests.get(i)[0]);
                assertEquals(expected[i][1], requests.get(i)[1]);
                assertEquals(String.valueOf(i + 2), requests.get(i)[2]);
                assertEquals(i < 3 ? null : session, requests.get(i)[3]);
            }
        }
    }
}
