package com.mivelix.android.ebrtsp2livelib;

/**
 * 表示FU-A NAL 类型的序列装配器。
 */
public final class FragmentAssembler {
    /*
     * The backing arrays for the sequence numbers and the FU-A fragment bytes.
     */
    private FuaFragment[] fragments;
    private int[] sequences;

    private int capacity = -1;

    private int totalLength = 0;
    private boolean hasStart = false;
    private boolean hasEnd = false;
	private int count = 0;
	private long timestamp = -1;
	
	public FragmentAssembler() {
		capacity = 400;
		fragments = new FuaFragment[capacity];
		sequences = new int[capacity];
	}
	
	public final void insertFragment(FuaFragment fragment, int sequenceNumber) {
		/* discard an assembly that has filled the backing arrays without completing */
		if (count >= capacity) {
			reset();
		}
		totalLength += fragment.getLength();
		fragments[count] = fragment;
		sequences[count] = sequenceNumber;
	    ++count;
	    
	    if (fragment.isStart()) {
	    	hasStart = true;
	    }	
	    else if (fragment.isEnd()) {
	    	hasEnd = true;
	    }
	    
	    /* order the indexes of the backing arrays so that fragments are in order */
	    for (int i = count - 1; i > 0 && (short) (sequences[i - 1] - sequences[i]) > 0; --i) {
	    	FuaFragment temp = fragments[i - 1];
	    	fragments[i - 1] = fragments[i];
	    	fragments[i] = temp;
	    	
	    	sequences[i - 1] ^= sequences[i];
	    	sequences[i] ^= sequences[i - 1];
	    	sequences[i - 1] ^= sequences[i];
	    }
    }
	
	public final boolean isComplete()
    {
        return hasStart && hasEnd;
    }
	
	public final byte[] assemble() {
		byte[] returnVal = new byte[totalLength];
		int dest = 0;
		
		for (int i = 0; i < count; i++) {
			byte[] fragment = fragments[i].getBytes();
			System.arraycopy(fragment, 0, returnVal, dest, fragment.length);
			dest += fragment.length;
		}

		/* Set the high bit of the first byte when the sequence numbers have a hole. */
		boolean hasHole = false;
		int i = 0;
        while (i < count - 1 && sequences[i + 1] == ((sequences[i] + 1) & 0xFFFF)) ++i;
        if (i != count - 1) hasHole = true;
        if (hasHole && returnVal.length > 0) returnVal[0] |= 0x80;

		reset();

		return returnVal;
	}
	
	/**
	 * 重置装配器
	 */
	public final void reset() {
		totalLength = 0;
		count = 0;
		hasStart = false;
		hasEnd = false;
	}
}
