/*
 * Holds a private copy of one H.264 NAL unit's bytes, taken from a whole array or from an RTP
 * packet past its header.
 */
package com.mivelix.android.ebrtsp2livelib;

import java.io.Serializable;

/**
 * 封装NAL单元(网络抽象层单元)
 */
public final class NalUnit implements Serializable {
	private byte[] data = new byte[0];
	/**
	 * 通用的构造函数(输入NAL字节数据)
	 * @param nalBytes
	 * NAL字节数据
	 */
	public NalUnit(byte[] nalBytes) {
		// A null argument leaves data as the empty array, so getLength returns 0 and getNalType
		// returns -1.
		if (nalBytes == null) return;
		data = new byte[nalBytes.length];
		System.arraycopy(nalBytes, 0, data, 0, nalBytes.length);
	}
	/**
	 * 从RTP数据包创建NAL单元的构造函数
	 * @param rtpData
	 * RTP数据包的字节数组
	 * @param length
	 * NAL单元字节数组的长度
	 */
	public NalUnit(byte[] rtpData, int length) {
		if (rtpData == null) return;
		data = new byte[length];
		// Copies length bytes starting after the 12-byte RTP header, so length must not exceed the
		// packet size minus 12.
		System.arraycopy(rtpData, RtspH264Processor.RTP_HEADER_LEN, data, 0, length);
	}
	
	public final int getNalType() {
		if (data == null) return -1;
        if (data.length > 0) {
            // The low five bits of the first byte are the NAL type, e.g. 0x65 & 0x1F = 5.
            return data[0] & 0x1F;
        }

        return -1;
	}
	
	public final int getLength() { return data == null ? 0 : data.length; }
	
	public final byte[] getBytes() {
		if (data == null) return new byte[0];
		byte[] returnVal = new byte[data.length];
		System.arraycopy(data, 0, returnVal, 0, data.length);
		return returnVal;
	}
}
