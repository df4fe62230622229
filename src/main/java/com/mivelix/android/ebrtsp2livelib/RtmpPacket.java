package com.mivelix.android.ebrtsp2livelib;

/**
 * One audio frame or one H.264 NAL (without start code) handed to the RtmpPublisher
 */
public class RtmpPacket {
    public MediaType mediaType;
    public byte[] data;
    /* timestamps in milliseconds */
    public long presentationTimestamp;
    public long decodeTimestamp;
}
