/*
 * Collects NAL units with their 16-bit RTP sequence numbers, keeps them sorted on every insert,
 * and joins their bytes on assemble; callers reset afterwards to begin the next frame.
 */
package com.mivelix.android.ebrtsp2livelib;

/**
 * 表征NAL单元的缓冲区。
 * 将有序的Nal集合并成单个字节数组。
 * 提供了在集合完成时设置标记的方法，指示它们包含关键帧(比如I帧)。
 */
public final class NalUnitBuffer {
	
	/**
	* 备份NAL单元和它们的序列号的数组。
	*/
	private NalUnit[] units;
	private int[] sequences;
	
	private boolean complete = false;
	private int capacity = -1;

	private int count = 0;
	private long timestamp = -1;
	
	public NalUnitBuffer() {
		capacity = 400;
		units = new NalUnit[capacity];
		sequences = new int[capacity];
	}
    
	public final void insertNal(NalUnit nalUnit, int sequenceNumber) {
		/* discard a collection that has filled the backing arrays without completing */
		if (count >= capacity) {
			// Reaching 400 entries without a reset drops the whole collection, so the new unit
			// starts a fresh one.
			reset();
		}
		units[count] = nalUnit;
		sequences[count] = sequenceNumber;
	    ++count;
	    
	    /* order the indexes of the backing arrays so that NalUnits are in order */
	    for (int i = count - 1; i > 0 && (short) (sequences[i - 1] - sequences[i]) > 0; --i) {
	    	
	    	// The new entry moves left while its neighbor is later in 16-bit wraparound order:
	    	// 65535 before 2 gives (short)65533 = -3, so 2 stays after 65535.
	    	NalUnit temp = units[i - 1];
	    	units[i - 1] = units[i];
	    	units[i] = temp;
	    	
	    	sequences[i - 1] ^= sequences[i];
	    	sequences[i] ^= sequences[i - 1];
	    	sequences[i - 1] ^= sequences[i];
	    }
    }
	
	public final void setTimestamp(long value) {
		timestamp = value;
	}
	
	public final void setComplete()
    {
		complete = true;
    }
	
	public final byte[] assemble() {
		int totalLength = 0;

		for (int i = 0; i < count; i++) {
			totalLength += units[i].getLength();
		}
		byte[] returnVal = new byte[totalLength];
		
		int dest = 0;

		for (int i = 0; i < count; i++) {
			System.arraycopy(units[i].getBytes(), 0, returnVal, dest, units[i].getLength());
			dest += units[i].getLength();
		}
			
		return returnVal;
	}
	
	/**
	 * 重置缓冲区
	 */
	public final void reset() {
		// Only count is cleared; old slots are overwritten by later inserts and never read past
		// count.
		count = 0;
		complete = false;
	}
}
