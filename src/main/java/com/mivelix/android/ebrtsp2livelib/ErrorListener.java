package com.mivelix.android.ebrtsp2livelib;

/**
 * Called by the RtmpPublisher when writing to the RTMP connection fails.
 */
public interface ErrorListener {
    void onRtmpError(String errorMessage);
}
