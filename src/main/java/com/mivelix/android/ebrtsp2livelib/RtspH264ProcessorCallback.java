package com.mivelix.android.ebrtsp2livelib;

/**
 * Defines a class that contains callback functions to be used by the RtspH264Processor object. 
 * The RtspH264Processor object calls these functions to notify the client of events and state changes
 */
public interface RtspH264ProcessorCallback {
	/**
	 * Call this function with state changes
	 * @param state The current state of the video processing engine
	 */
	void updateProcessorStatus(VideoPublishState state, String host);
	/**
	 * Call this function with informational or error messages.
	 * @param message the message to display.
	 */
	void postProcessorMessage(long receivedKb, long sentKb, String message, String host);
}
