/*
 * Callback that RtspClient invokes with each received RTP datagram.
 */
package com.mivelix.android.ebrtsp2livelib;

import java.net.DatagramPacket;

public interface RtpPacketListener {
    void onRTPReceiveData(DatagramPacket packet);
}
