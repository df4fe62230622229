package com.mivelix.android.ebrtsp2livelib;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * RTMP publisher
 * Description: Publishes H.264 video and AAC audio to an RTMP server: the plain handshake, the chunk
 * stream, the AMF0 connect, createStream and publish commands, and FLV audio and video message bodies
 */
public class RtmpPublisher {
    /* the chunk size announced to the server for what this publisher sends */
    private static final int CHUNK_SIZE = 4096;
    private static final int TYPE_SET_CHUNK_SIZE = 1;
    private static final int TYPE_AUDIO = 8;
    private static final int TYPE_VIDEO = 9;
    private static final int TYPE_COMMAND = 20;

    private final String host;
    private final int port;
    private final String app;
    private final String streamName;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private ErrorListener errorListener;
    /* true from a successful publish() until close() or a failed write */
    private volatile boolean connected = false;
    /* the message stream id given by createStream */
    private int streamId = 0;
    private int transactionId = 0;
    /* the chunk size of what the server sends, changed by its Set Chunk Size */
    private int receiveChunkSize = 128;
    /* the messages being received, by chunk stream id */
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<>();
    /* the newest SPS and PPS, and whether an AVC sequence header must go out before the next NAL */
    private byte[] sps;
    private byte[] pps;
    private boolean avcHeaderPending = false;

    public RtmpPublisher(String host, int port, String app, String streamName) {
        this.host = host;
        this.port = port;
        this.app = app;
        this.streamName = streamName;
    }

    /**
     * Connects to the server, does the handshake and connects to the application
     * @throws IOException when the connection fails or the server answers with _error
     */
    public void connect() throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();

        /* C0 and C1 with zeros in time and version, read S0, S1 and S2, then C2 echoes S1 */
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        Arrays.fill(c1, 0, 8, (byte) 0);
        new Body().put(3, 1).put(c1).writeTo(out);
        byte[] s0s1s2 = new byte[1 + 2 * 1536];
        in.readFully(s0s1s2);
        out.write(s0s1s2, 1, 1536);

        writeMessage(TYPE_SET_CHUNK_SIZE, 0, new Body().put(CHUNK_SIZE, 4));
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("app", app);
        properties.put("type", "nonprivate");
        properties.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        properties.put("tcUrl", "rtmp://" + host + ":" + port + "/" + app);
        sendCommand("connect", properties);
        awaitCommand("_result");
    }

    /**
     * Creates a stream and publishes it as live under the stream name
     * @throws IOException when the server does not start the publishing
     */
    public void publish() throws IOException {
        sendCommand("createStream", (Object) null);
        streamId = ((Number) awaitCommand("_result").get(3)).intValue();
        sendCommand("publish", null, streamName, "live");
        Object code = ((Map<?, ?>) awaitCommand("onStatus").get(3)).get("code");
        if (!"NetStream.Publish.Start".equals(code)) {
            throw new IOException(String.valueOf(code));
        }
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Sends the AAC sequence header
     * @param config the AudioSpecificConfig
     */
    public synchronized void sendAudioConfig(byte[] config) {
        writeMedia(TYPE_AUDIO, 0, new Body().put(0xAF00, 2).put(config));
    }

    /**
     * Sends one audio frame, or one H.264 NAL without start code. SPS and PPS are kept and go out
     * as an AVC sequence header before the next NAL whenever either has changed.
     */
    public synchronized void sendPacket(RtmpPacket packet) {
        if (packet.mediaType == MediaType.AUDIO) {
            writeMedia(TYPE_AUDIO, packet.decodeTimestamp, new Body().put(0xAF01, 2).put(packet.data));
            return;
        }
        byte[] nal = packet.data;
        int nalType = nal[0] & 0x1F;
        if (nalType == 7 || nalType == 8) {
            avcHeaderPending |= !Arrays.equals(nal, nalType == 7 ? sps : pps);
            if (nalType == 7) {
                sps = nal;
            } else {
                pps = nal;
            }
            return;
        }
        if (avcHeaderPending && sps != null && pps != null) {
            /* AVC sequence header, then the AVCDecoderConfigurationRecord */
            Body header = new Body().put(0x17, 1).put(0, 4).put(1, 1).put(Arrays.copyOfRange(sps, 1, 4))
                    .put(0xFFE1, 2).put(sps.length, 2).put(sps).put(1, 1).put(pps.length, 2).put(pps);
            writeMedia(TYPE_VIDEO, packet.decodeTimestamp, header);
            avcHeaderPending = false;
        }
        long compositionTime = packet.presentationTimestamp - packet.decodeTimestamp;
        writeMedia(TYPE_VIDEO, packet.decodeTimestamp, new Body().put(nalType == 5 ? 0x17 : 0x27, 1)
                .put(1, 1).put(compositionTime, 3).put(nal.length, 4).put(nal));
    }

    /**
     * Closes the connection. Safe to call more than once.
     */
    public synchronized void close() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes an audio or video message on the published stream while connected. The first failed
     * write is reported to the error listener, and nothing is written after it.
     */
    private void writeMedia(int type, long timestamp, Body body) {
        if (!connected) {
            return;
        }
        try {
            writeMessage(type, timestamp, body);
        } catch (IOException e) {
            connected = false;
            if (errorListener != null) {
                errorListener.onRtmpError(e.getMessage());
            }
        }
    }

    /**
     * Writes one message in chunks: a type 0 chunk, then type 3 chunks, on chunk stream 2 for
     * protocol control and 3 for the rest
     */
    private void writeMessage(int type, long timestamp, Body body) throws IOException {
        int chunkStreamId = type == TYPE_SET_CHUNK_SIZE ? 2 : 3;
        boolean extended = timestamp >= 0xFFFFFF;
        byte[] data = body.toByteArray();
        Body chunks = new Body();
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            if (offset == 0) {
                chunks.put(chunkStreamId, 1).put(extended ? 0xFFFFFF : timestamp, 3).put(data.length, 3)
                        .put(type, 1).put(Integer.reverseBytes(streamId), 4);
            } else {
                chunks.put(0xC0 | chunkStreamId, 1);
            }
            if (extended) {
                chunks.put(timestamp, 4);
            }
            chunks.write(data, offset, Math.min(CHUNK_SIZE, data.length - offset));
        }
        chunks.writeTo(out);
    }

    private void sendCommand(String name, Object... arguments) throws IOException {
        Body body = new Body();
        writeAmf(body, name);
        writeAmf(body, ++transactionId);
        for (Object argument : arguments) {
            writeAmf(body, argument);
        }
        writeMessage(TYPE_COMMAND, 0, body);
    }

    /**
     * Reads commands until the one with the given name
     * @throws IOException with the server's description when it answers with _error
     */
    private List<Object> awaitCommand(String name) throws IOException {
        while (true) {
            List<Object> command = readCommand();
            if ("_error".equals(command.get(0))) {
                throw new IOException(String.valueOf(((Map<?, ?>) command.get(3)).get("description")));
            }
            if (name.equals(command.get(0))) {
                return command;
            }
        }
    }

    /**
     * Reads chunks until an AMF0 command message is complete, and honours the server's Set Chunk
     * Size on the way. Other messages are skipped.
     */
    private List<Object> readCommand() throws IOException {
        while (true) {
            int basicHeader = in.readUnsignedByte();
            int format = basicHeader >> 6;
            int chunkStreamId = basicHeader & 0x3F;
            if (chunkStreamId == 0) {
                chunkStreamId = 64 + in.readUnsignedByte();
            } else if (chunkStreamId == 1) {
                chunkStreamId = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            }
            ChunkStream stream = chunkStreams.get(chunkStreamId);
            if (stream == null) {
                stream = new ChunkStream();
                chunkStreams.put(chunkStreamId, stream);
            }
            if (format < 3) {
                int timestamp = readInt24();
                if (format < 2) {
                    stream.length = readInt24();
                    stream.type = in.readUnsignedByte();
                }
                if (format == 0) {
                    in.skipBytes(4);
                }
                stream.extended = timestamp == 0xFFFFFF;
            }
            if (stream.extended) {
                in.readInt();
            }
            byte[] chunk = new byte[Math.min(receiveChunkSize, stream.length - stream.body.size())];
            in.readFully(chunk);
            stream.body.write(chunk, 0, chunk.length);
            if (stream.body.size() < stream.length) {
                continue;
            }

            DataInputStream message = new DataInputStream(new ByteArrayInputStream(stream.body.toByteArray()));
            stream.body.reset();
            if (stream.type == TYPE_SET_CHUNK_SIZE) {
                receiveChunkSize = message.readInt();
            } else if (stream.type == TYPE_COMMAND) {
                List<Object> values = new ArrayList<>();
                while (message.available() > 0) {
                    values.add(readAmf(message));
                }
                return values;
            }
        }
    }

    private int readInt24() throws IOException {
        return in.readUnsignedByte() << 16 | in.readUnsignedShort();
    }

    private static void writeAmf(Body body, Object value) {
        if (value == null) {
            body.put(5, 1);
        } else if (value instanceof Number) {
            body.put(0, 1).put(Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof String) {
            body.put(2, 1);
            writeAmfString(body, (String) value);
        } else {
            body.put(3, 1);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeAmfString(body, (String) entry.getKey());
                writeAmf(body, entry.getValue());
            }
            body.put(0, 2).put(9, 1);
        }
    }

    private static void writeAmfString(Body body, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.put(bytes.length, 2).put(bytes);
    }

    /**
     * Reads one AMF0 value: objects and ECMA arrays as maps, null and undefined as null
     */
    private static Object readAmf(DataInputStream message) throws IOException {
        int marker = message.readUnsignedByte();
        switch (marker) {
            case 0:
                return message.readDouble();
            case 1:
                return message.readBoolean();
            case 2:
                return message.readUTF();
            case 3:
            case 8: {
                if (marker == 8) {
                    message.readInt();
                }
                Map<String, Object> object = new HashMap<>();
                for (String key = message.readUTF(); !key.isEmpty(); key = message.readUTF()) {
                    object.put(key, readAmf(message));
                }
                message.readUnsignedByte();
                return object;
            }
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("Unsupported AMF0 type " + marker);
        }
    }

    /* the header and the body so far of the message being received on one chunk stream */
    private static final class ChunkStream {
        int type;
        int length;
        boolean extended;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
    }

    /* a message body being built, big-endian */
    private static final class Body extends ByteArrayOutputStream {
        Body put(long value, int size) {
            for (int shift = 8 * (size - 1); shift >= 0; shift -= 8) {
                write((int) (value >> shift));
            }
            return this;
        }

        Body put(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }
    }
}
