package com.mivelix.android.ebrtsp2livelib;

/**
 * Defines the state of the video processor 
 */
public enum VideoPublishState {
	/* Video is starting to publish */
	STARTING,
	/* Video is in the process of streaming to the publisher */
	PUBLISHING,
	/* An error has occurred somewhere in the video processor */
	ERROR,
	/* Video processing has stopped but no errors were encountered */
	STOPPED
}
