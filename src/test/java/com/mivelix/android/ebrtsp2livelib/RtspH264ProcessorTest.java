package com.mivelix.android.ebrtsp2livelib;

import static com.mivelix.android.ebrtsp2livelib.RtspClientTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import camera.Camera;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RtspH264ProcessorTest {
    private static final String RTMP_BASE = "127.0.0.1:1935/live/";
    private Camera camera;
    private File prefix;
    private Process nginx;

    /* records the statuses and the messages that the processor reports, and the newest kilobytes */
    static final class Recorder implements RtspH264ProcessorCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile long receivedKb;
        volatile long sentKb;

        @Override
        public void updateProcessorStatus(VideoPublishState state, String host) {
            events.add(state.name());
        }

        @Override
        public void postProcessorMessage(long receive, long send, String message, String host) {
            receivedKb = receive;
            sentKb = send;
            if (!message.isEmpty()) {
                events.add(message);
            }
        }

        /* the index of the first event that starts with the text, once it has come */
        int await(String text) throws InterruptedException {
            RtspClientTest.await(text, () -> index(text) >= 0);
            return index(text);
        }

        private int index(String text) {
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).startsWith(text)) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Before
    public void startCamera() throws IOException {
        camera = new Camera(0);
    }

    @After
    public void stopAll() throws Exception {
        camera.close();
        stopNginx();
    }

    private void startNginx() throws Exception {
        prefix = Files.createTempDirectory("nginx-rtmp").toFile();
        new File(prefix, "record").mkdir();
        nginx = new ProcessBuilder("nginx", "-p", prefix.getPath(), "-c", new File("src/test/resources/nginx-rtmp.conf").getAbsolutePath())
                .directory(prefix).inheritIO().start();
        await("nginx", () -> {
            try (Socket socket = new Socket("127.0.0.1", 1935)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private void stopNginx() throws InterruptedException {
        if (nginx != null) {
            nginx.destroy();
            nginx.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private RtspH264Processor startPublish(Recorder recorder, String rtmpBase) {
        RtspH264Processor processor = new RtspH264Processor(recorder, "rtsp://127.0.0.1:" + camera.getPort() + "/live");
        processor.asyncStartPublish(rtmpBase, "cam");
        return processor;
    }

    private static int u24(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 16 | (bytes[offset + 1] & 0xFF) << 8 | bytes[offset + 2] & 0xFF;
    }

    private static boolean contains(List<byte[]> list, byte[] bytes) {
        for (byte[] element : list) {
            if (Arrays.equals(element, bytes)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void publishesTheCameraToNginxAndStops() throws Exception {
        startNginx();
        Recorder recorder = new Recorder();
        RtspH264Processor processor = startPublish(recorder, RTMP_BASE);
        recorder.await("PUBLISHING");
        await("30 KB sent", () -> recorder.sentKb >= 30);
        processor.asyncStopPublish("");
        assertTrue(recorder.await("Video Publishing Stopped") < recorder.await("STOPPED"));
        await("TEARDOWN", () -> camera.requests.get(camera.requests.size() - 1)[0].equals("TEARDOWN"));
        await("the stop thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> Arrays.toString(thread.getStackTrace()).contains("RtspH264Processor.run")));

        /* publishing again on the same processor records the stream anew */
        recorder.events.clear();
        processor.asyncStartPublish(RTMP_BASE, "cam");
        recorder.await("PUBLISHING");
        await("30 KB sent again", () -> recorder.sentKb >= 30);
        processor.asyncStopPublish("");
        recorder.await("STOPPED");
        stopNginx();

        List<byte[]> nals = new ArrayList<>();
        for (List<byte[]> frame : camera.videoFrames) {
            nals.addAll(frame);
        }
        byte[] flv = Files.readAllBytes(new File(prefix, "record/cam.flv").toPath());
        boolean avcHeader = false, idr = false, aacHeader = false;
        int aacFrames = 0, videoBytes = 0;
        long[] lastTimestamp = new long[10];
        for (int i = 13; i + 11 <= flv.length; i += 15 + u24(flv, i + 1)) {
            int type = flv[i];
            long timestamp = u24(flv, i + 4) | (flv[i + 7] & 0xFFL) << 24;
            assertTrue("timestamps never go back", timestamp >= lastTimestamp[type]);
            lastTimestamp[type] = timestamp;
            byte[] data = Arrays.copyOfRange(flv, i + 11, i + 11 + u24(flv, i + 1));
            if (type == 9 && data[1] == 0) {
                byte[] sps = Arrays.copyOfRange(data, 13, data.length - nals.get(1).length - 3);
                assertArrayEquals(nals.get(0), sps);
                assertArrayEquals(nals.get(1), Arrays.copyOfRange(data, data.length - nals.get(1).length, data.length));
                avcHeader = true;
            } else if (type == 9) {
                assertTrue(contains(nals, Arrays.copyOfRange(data, 9, data.length)));
                idr |= data[0] == 0x17;
                videoBytes += data.length;
            } else if (data[1] == 0) {
                assertArrayEquals(new byte[] {(byte) 0xAF, 0, 0x11, (byte) 0x90}, data);
                aacHeader = true;
            } else {
                assertTrue(contains(camera.audioFrames, Arrays.copyOfRange(data, 2, data.length)));
                aacFrames++;
            }
        }
        assertTrue(avcHeader && idr && aacHeader && aacFrames > 0);
        assertTrue("sent counts every byte", (recorder.sentKb + 1) * 1024 > videoBytes);
        assertTrue("received counts every byte", recorder.receivedKb > recorder.sentKb);
    }

    @Test
    public void reportsBadUrlsAndAnUnreachableServer() throws Exception {
        Recorder noPort = new Recorder();
        new RtspH264Processor(noPort, "rtsp://127.0.0.1/live").asyncStartPublish(RTMP_BASE, "cam");
        noPort.await("ERROR");

        Recorder badUrl = new Recorder();
        RtspH264Processor processor = startPublish(badUrl, "127.0.0.1:1935");
        assertTrue(badUrl.await("Bad Url") < badUrl.await("ERROR"));
        processor.asyncStopPublish("Stopped by the test");
        assertTrue(badUrl.await("Stopped by the test") < badUrl.await("STOPPED"));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder unreachable = new Recorder();
        startPublish(unreachable, "127.0.0.1:" + closedPort + "/live/");
        assertTrue(unreachable.await("Publish error: ") < unreachable.await("STOPPED"));
    }

    @Test
    public void reportsARefusedPublishAndALostConnection() throws Exception {
        startNginx();
        Recorder publishing = new Recorder();
        startPublish(publishing, RTMP_BASE);
        publishing.await("PUBLISHING");

        Recorder refused = new Recorder();
        startPublish(refused, RTMP_BASE);
        assertTrue(refused.await("Publish IO error") < refused.await("STOPPED"));

        stopNginx();
        int error = publishing.await("ERROR");
        assertTrue(error < publishing.await("Video Publish Error:") && error < publishing.await("STOPPED"));
    }
}
