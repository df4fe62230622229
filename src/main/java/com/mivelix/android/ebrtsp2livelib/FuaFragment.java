package com.mivelix.android.ebrtsp2livelib;

/**
 * 表示一个FU-A NAL类型的片段单元。 有两个构造函数，可以选择使用RTP数据包有效负载，也可以使用字节数据包有效负载。
 */
public final class FuaFragment {
	// 该 FUA 的字节数据
	private byte[] data = null;
	/* true if this fragment is the beginning of a NAL */
	private boolean start = false;
	/* true if this fragment is the end of a NAL */
	private boolean end = false;

	/**
	 * FU-A Fragment 一般性的构造函数(把FU-A类型的字节数据存入自身的data字段)
	 * @param rawData 数据字节数组
	 */
	public FuaFragment(byte[] rawData) {
		data = new byte[rawData.length];
		System.arraycopy(rawData, 0, data, 0, rawData.length);
	}

	/**
	 * FU-A Fragment 从RTP数据包构建对象
	 * @param rtpData 该RTP数据包的字节数组
	 * @param length 要复制的片段数据长度
	 */
	public FuaFragment(byte[] rtpData, int length) {
		data = new byte[length];
		System.arraycopy(rtpData, RtspH264Processor.RTP_HEADER_LEN + 2, data, 0, length);
	}

	/**
	 * 获取该 FUA 数据长度
	 * @return 该 FUA 的数据长度
	 */
	public final int getLength() { return data.length; }

	/**
	 * 获取该 FUA 的数据克隆
	 * @return 该 FUA 数据克隆
	 */
	public final byte[] getBytes() {
		byte[] returnVal = new byte[data.length];
		System.arraycopy(data, 0, returnVal, 0, data.length);
		return returnVal;
	}

	/**
	 * (把该 FUA 标记为 NAL 的开端)
	 */
	public final void markStart() { start = true; }

	/**
	 * (把该 FUA 标记为 NAL 的末尾)
	 */
	public final void markEnd() { end = true; }

	/**
	 * 当且仅当该 FUA 是 NAL 的末尾时则为真
	 */
	public final boolean isEnd() { return end; }

	/**
	 * 当且仅当该 FUA 是 NAL 的开头时则为真
	 */
	public final boolean isStart() { return start; }
}
