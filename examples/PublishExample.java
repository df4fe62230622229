import com.mivelix.android.ebrtsp2livelib.RtspH264Processor;
import com.mivelix.android.ebrtsp2livelib.RtspH264ProcessorCallback;
import com.mivelix.android.ebrtsp2livelib.VideoPublishState;

import java.util.concurrent.CountDownLatch;

/**
 * Publishes an RTSP camera to an RTMP server for some seconds, then stops.
 * java -cp target/classes examples/PublishExample.java RTSP_URL RTMP_BASE STREAM SECONDS
 * for instance rtsp://127.0.0.1:8554/live 127.0.0.1:1935/live/ cam 10
 */
public class PublishExample {
    public static void main(String[] args) throws InterruptedException {
        CountDownLatch stopped = new CountDownLatch(1);
        RtspH264Processor processor = new RtspH264Processor(new RtspH264ProcessorCallback() {
            @Override
            public void updateProcessorStatus(VideoPublishState state, String host) {
                System.out.println("status " + state);
                if (state == VideoPublishState.STOPPED) {
                    stopped.countDown();
                }
            }

            @Override
            public void postProcessorMessage(long receivedKb, long sentKb, String message, String host) {
                System.out.println("received " + receivedKb + " KB, sent " + sentKb + " KB " + message);
            }
        }, args[0]);
        processor.asyncStartPublish(args[1], args[2]);
        Thread.sleep(Long.parseLong(args[3]) * 1000);
        processor.asyncStopPublish("");
        stopped.await();
    }
}
