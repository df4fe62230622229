/*
 * Defines callbacks for a selection key event, a reported error, and pending I/O work.
 */
package com.mivelix.android.ebrtsp2livelib;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface ChannelEventListener {
    public void handleKey(SelectionKey selKey);
    public void handleError(Exception ex);
    public void handleIo() throws IOException;
}
