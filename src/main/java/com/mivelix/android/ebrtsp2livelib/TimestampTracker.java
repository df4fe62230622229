package com.mivelix.android.ebrtsp2livelib;

/**
 * Tracks the RTMP timestamps of one publish. Audio follows the video clock and never repeats or
 * goes back.
 */
public final class TimestampTracker {
    /* keeps the newest video timestamp in its lastTimestamp field */
    private final RtspH264Processor processor;
    private boolean videoTracked = false;
    private long lastAudioTimestamp = -1;

    public TimestampTracker(RtspH264Processor processor) {
        this.processor = processor;
    }

    /**
     * Called with the timestamp of each video frame that is sent
     */
    public void trackVideoTimestamp(long timestamp) {
        processor.lastTimestamp = timestamp;
        videoTracked = true;
    }

    /**
     * Gets the timestamp of the next audio frame
     * @param frameTimestamp used while no video frame has been tracked
     */
    public long nextAudioTimestamp(long frameTimestamp) {
        long timestamp = videoTracked ? processor.lastTimestamp : frameTimestamp;
        if (timestamp <= lastAudioTimestamp) {
            timestamp = lastAudioTimestamp + 1;
        }
        lastAudioTimestamp = timestamp;
        return timestamp;
    }
}
