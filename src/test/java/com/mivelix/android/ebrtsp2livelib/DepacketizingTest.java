package com.mivelix.android.ebrtsp2livelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DepacketizingTest {

    private static FuaFragment fragment(boolean start, boolean end, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        FuaFragment fragment = new FuaFragment(data);
        if (start) {
            fragment.markStart();
        }
        if (end) {
            fragment.markEnd();
        }
        return fragment;
    }

    @Test
    public void fragmentsAreAssembledInSequenceOrderAndAHoleIsMarked() {
        FragmentAssembler assembler = new FragmentAssembler();
        assembler.insertFragment(fragment(false, false, 3, 4), 11);
        assembler.insertFragment(fragment(false, true, 5), 12);
        assertFalse(assembler.isComplete());
        assembler.insertFragment(fragment(true, false, 0x65, 1, 2), 10);
        assertTrue(assembler.isComplete());
        assertArrayEquals(new byte[] {0x65, 1, 2, 3, 4, 5}, assembler.assemble());

        assembler.insertFragment(fragment(false, true, 5), 22);
        assembler.insertFragment(fragment(true, false, 0x65, 1, 2), 20);
        assertArrayEquals(new byte[] {(byte) 0xE5, 1, 2, 5}, assembler.assemble());

        assembler.insertFragment(fragment(false, true, 5), 0);
        assembler.insertFragment(fragment(true, false, 0x65, 1, 2), 65535);
        assertArrayEquals(new byte[] {0x65, 1, 2, 5}, assembler.assemble());
    }

    @Test
    public void nalUnitsAreAssembledInSequenceOrder() {
        NalUnitBuffer buffer = new NalUnitBuffer();
        buffer.insertNal(new NalUnit(new byte[] {0x41, 3}), 7);
        buffer.insertNal(new NalUnit(new byte[] {0x41, 1}), 5);
        buffer.insertNal(new NalUnit(new byte[] {0x41, 2}), 6);
        assertArrayEquals(new byte[] {0x41, 1, 0x41, 2, 0x41, 3}, buffer.assemble());
        buffer.reset();
        buffer.insertNal(new NalUnit(new byte[] {0x65, 9}), 8);
        assertArrayEquals(new byte[] {0x65, 9}, buffer.assemble());
        buffer.reset();
        buffer.insertNal(new NalUnit(new byte[] {0x41, 2}), 0);
        buffer.insertNal(new NalUnit(new byte[] {0x41, 1}), 65535);
        assertArrayEquals(new byte[] {0x41, 1, 0x41, 2}, buffer.assemble());
    }

    @Test
    public void audioTimestampsFollowVideoAndNeverGoBack() {
        TimestampTracker tracker = new TimestampTracker(new RtspH264Processor(null, "rtsp://127.0.0.1:554/live"));
        assertEquals(100, tracker.nextAudioTimestamp(100));
        assertEquals(101, tracker.nextAudioTimestamp(100));
        tracker.trackVideoTimestamp(64);
        assertEquals(102, tracker.nextAudioTimestamp(500));
        tracker.trackVideoTimestamp(200);
        assertEquals(200, tracker.nextAudioTimestamp(500));
    }
}
