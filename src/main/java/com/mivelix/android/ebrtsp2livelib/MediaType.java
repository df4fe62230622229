package com.mivelix.android.ebrtsp2livelib;

/**
 * The kind of media an RtmpPacket carries
 */
public enum MediaType {
    AUDIO,
    VIDEO
}
