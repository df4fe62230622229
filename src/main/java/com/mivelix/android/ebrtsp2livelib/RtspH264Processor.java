package com.mivelix.android.ebrtsp2livelib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTP to RTMP H264 processor
 * Description: Handles received RTP packets(video and audio) from the RTSP communication object. This class converts RTP packet data to RTMP packet data
 * and sends the data through the RTMP publisher
 */
public class RtspH264Processor implements RtpPacketListener, ErrorListener, Runnable {

    private RtspClient rtspClient;
    private String rtspUrl = "";
    private String host;
    /* The current video frame received by the RTSP processor */
    private byte[] videoFrame;
    /* The current audio frame received by the RTSP processor */
    private byte[] audioFrame;

    /* The RTMP publisher object */
    private RtmpPublisher rtmpPublisher;
    /* The current timestamp of the RTP packet(s) */
    long rtpTimestamp = 0;
    long fuaTimestamp = 0;
    long lastTimestamp = 0;
    /* the RTMP stream timestamp for the current video frame */
    long frameTimestamp = 0;
    long baseTimestamp = 0;
    /* the current marker value (true or false) of the RTP packet */
    boolean marker = false;
    /* the thread that run() executes in */
    private Thread publishThread;
    /* true while publishing is requested or running */
    public boolean isPublishing = false;
    /* tracks the RTMP timestamps of audio and video */
    private TimestampTracker timestampTracker;
    /* object that handles NALs that are not FU-As */
    private NalUnitBuffer nalUnitBuffer = null;
    /* object that handles the receiving and assembling of FU-A fragments */
    private FragmentAssembler fragmentAssembler = null;
    /* a FU-A fragment object */
    private FuaFragment fuaFragment = null;
    /* A NAL unit object that wraps a NAL that is not a FU-A */
    private NalUnit nalUnit = null;
    /* the length of the RTP packet payload */
    private int payloadLength = 0;
    /* called back on various state changes */
    private RtspH264ProcessorCallback callback;
    private long receivedKb = 0;
    private long sentKb = 0;
    /* the bytes behind receivedKb and sentKb */
    private long receivedBytes = 0;
    private long sentBytes = 0;
    /* the message that asyncStopPublish hands to the stop path */
    private String stopMessage = "";
    private int frameCount = 0;
    public static final int RTP_HEADER_LEN = 12;
    protected int payloadType = -1;
    protected long lastSsrc = -1;
    protected int sequenceNumber = -1;
    protected int packetLength = -1;
    byte scratch[] = new byte[4];

    private String urlBase = null;
    private String urlSuffix = null;
    private boolean audioConfigSent = false;

    /**
     * Constructor for the RTSP to RTMP processor
     * @param callback Object to call when various states change, messages are available or when errors occur
     * @param rtspUrl the URL of the RTSP source
     */
    public RtspH264Processor(RtspH264ProcessorCallback callback, String rtspUrl) {
        this.callback = callback;
        this.rtspUrl = rtspUrl;
        Matcher m = Pattern.compile("rtsp://(.*?):(.*?)/(.*)?").matcher(rtspUrl);
        if (m.find()) {
            host = m.group(1);
        }
    }

    /**
     * Called by the thread in the run() function
     */
    @Override
    public void run() {
        if(!isPublishing) {
            stopPublish(stopMessage);
            return ;
        }

        try {
            nalUnitBuffer = new NalUnitBuffer();
            fragmentAssembler = new FragmentAssembler();

            int localPort = RandomEvenGenerator.nextEven();
            /* connect to the RTSP source */
            if(rtspClient == null) {
                Matcher m = Pattern.compile("rtsp://(.*?):([0-9]+)?/(.*?)").matcher(rtspUrl);

                if (m.find()) {
                    InetSocketAddress sourceAddress = new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2)));
                    rtspClient = new RtspClient(sourceAddress, rtspUrl, localPort);
                    rtspClient.setListener(this);
                    rtspClient.connect();
                } else {
                    isPublishing = false;
                    callback.updateProcessorStatus(VideoPublishState.ERROR, host);
                }
            }

            if(!isPublishing) {
                return;
            }

            timestampTracker = new TimestampTracker(this);

            String urlSet = new StringBuilder().append(urlBase).append(urlSuffix).toString().replaceAll(" ", "");

            // 判定是否包含端口号
            int index = urlSet.indexOf(':');
            String rtmpHost;
            int port;

            // rtmp的默认端口号为1935，若没有指定，会以该默认端口号连接
            int defaultPort = 1935;


            int startIndexApp = urlSet.indexOf('/');
            if (startIndexApp == -1) {
                isPublishing = false;
                callback.postProcessorMessage(receivedKb, sentKb, "Bad Url", host);
            }
            int endIndexApp = urlSet.indexOf('/', startIndexApp + 1);
            if (endIndexApp == -1) {
                isPublishing = false;
                callback.postProcessorMessage(receivedKb, sentKb, "Bad Url", host);
            }

            String app;
            String streamName;
            if (index != -1 && index < startIndexApp) {
                rtmpHost = urlSet.substring(0, index);
                String portString = urlSet.substring(index + 1, startIndexApp);
                port = Integer.parseInt(portString);
            } else {
                rtmpHost = urlSet.substring(0, startIndexApp);
                port = defaultPort;
            }
            app = urlSet.substring(startIndexApp + 1, endIndexApp);
            streamName = urlSet.substring(endIndexApp + 1);

            sentKb = 0;
            sentBytes = 0;
            audioConfigSent = false;

            /* connect to the RTMP server */
            rtmpPublisher = new RtmpPublisher(rtmpHost, port, app, streamName);
            try {
                rtmpPublisher.connect();
            } catch (Exception e) {
                String message = "Publish error: " + e.getMessage();
                stopPublish(message);
                return;
            }

            /* assign the error listener */
            rtmpPublisher.setErrorListener(this);

            try {
                rtmpPublisher.publish();
                isPublishing = true;
            } catch (IOException e2) {
                stopPublish("Publish IO error");
                return;
            }
            callback.postProcessorMessage(receivedKb, sentKb, "Publish started", host);
            callback.updateProcessorStatus(isPublishing ? VideoPublishState.PUBLISHING : VideoPublishState.ERROR, host);
            return;
        }
        catch (Exception ex) {
            isPublishing = false;
            callback.updateProcessorStatus(VideoPublishState.ERROR, host);
        }
    }

    /**
     * Starts the asynchronous publishing process
     */
    public void asyncStartPublish(String baseUrl,String suffix) {
        this.urlBase = baseUrl;
        this.urlSuffix = suffix;

        callback.postProcessorMessage(receivedKb, sentKb, "Connecting", host);
        isPublishing = true;
        publishThread = new Thread(this);
        publishThread.start();
        callback.postProcessorMessage(receivedKb, sentKb, "Publish Started", host);
    }


    /**
     * Stops the asynchronous publishing process by running the stop path on a new thread
     */
    public void asyncStopPublish(String message) {
        isPublishing = false;
        stopMessage = message;
        publishThread = new Thread(this);
        publishThread.start();
    }


    /**
     * Stops the publishing process
     */
    private void stopPublish(String message) {
        /* shutdown the RTSP client connection */
        isPublishing = false;
        if (rtspClient != null) {
            rtspClient.requestStop();
            rtspClient = null;
        }
        if (message == null || message == "") {
            message = "Video Publishing Stopped";
        }
        callback.postProcessorMessage(receivedKb, sentKb, message, host);
        callback.updateProcessorStatus(VideoPublishState.STOPPED, host);
        /* shutdown the RTMP publisher connection */
        if (rtmpPublisher != null) {
            rtmpPublisher.close();
            rtmpPublisher = null;
        }
    }

    /**
     * When an RTP packet is received by the RTSP object, it will come here for processing
     * @param data the received RTP packet
     */
    @Override
    public void onRTPReceiveData(DatagramPacket data) {
        byte[] RawData = data.getData();
        int PayType = 0xFF & RawData[1];
        PayType = PayType & 0x7F;
        receivedBytes += data.getLength();
        receivedKb = receivedBytes / 1024;
        /* report the transfer amounts every 30 frames */
        if (frameCount % 30 == 0) {
            callback.postProcessorMessage(receivedKb, sentKb, "", host);
        }
        if (PayType == 97 && RawData != null && RawData.length > RTP_HEADER_LEN + 1) {
            /* Set audioFrame object to the received audio frame */
            audioFrame = new byte[data.getLength() - RTP_HEADER_LEN - 4];
            System.arraycopy(RawData, RTP_HEADER_LEN + 4, audioFrame, 0, (data.getLength() - (RTP_HEADER_LEN + 4)));
            if (isPublishing && rtmpPublisher != null && rtmpPublisher.isConnected()) {
                if (audioFrame != null) {

                    if (!audioConfigSent) {
                        /* send the audio configuration once before the first audio frame */
                        byte[] values = new byte[2];
                        values[0] = 0x11;
                        values[1] = (byte)0x90;
                        rtmpPublisher.sendAudioConfig(values);
                        audioConfigSent = true;
                    }

                    long audioTimestamp = timestampTracker.nextAudioTimestamp(frameTimestamp);
                    /* send audio data to the RTMP publisher */
                    RtmpPacket rtmpPacket = new RtmpPacket();
                    rtmpPacket.mediaType = MediaType.AUDIO;
                    rtmpPacket.data = audioFrame;
                    rtmpPacket.presentationTimestamp = audioTimestamp;
                    rtmpPacket.decodeTimestamp = audioTimestamp;
                    rtmpPublisher.sendPacket(rtmpPacket);
                }
            }
        }
        if (PayType == 96)
        {
            videoFrame = null;

            packetLength = data.getLength();
            payloadLength = packetLength - RTP_HEADER_LEN;
            rtpTimestamp = (0xFF & RawData[4]) << 24 | (0xFF & RawData[5]) << 16 |  (0xFF & RawData[6]) << 8 | (0xFF & RawData[7]);
            marker = (RawData[1] & 0x80) != 0;
            sequenceNumber = (0xFF & RawData[2]) << 8 | (0xFF & RawData[3]);

            nalUnitBuffer.setTimestamp(rtpTimestamp);

            nalUnit = new NalUnit(RawData,payloadLength);

            int type = nalUnit.getNalType();
            // 类型为0说明Nal Unit有问题
            if (type == 0) {
                return ;
            }
            /* SPS and PPS are passed on as frames of their own */
            if (type == 0x07) {
                // 7, SPS
                videoFrame = new byte[payloadLength];
                System.arraycopy(RawData, RTP_HEADER_LEN, videoFrame, 0, payloadLength);

            } else if (type == 0x08) {
                // 8, PPS
                videoFrame = new byte[payloadLength];
                System.arraycopy(RawData, RTP_HEADER_LEN, videoFrame, 0, payloadLength);
            } else if (type == 0x06) {
                // 6, SEI
                return ;
            } else if (type == 0x01 ||
                    type == 0x05) {  // slice
                // 1 or 5, single NAL
                if (type == 0x05) {
                    nalUnitBuffer.setComplete();
                }
                nalUnitBuffer.insertNal(nalUnit,sequenceNumber);
                if (marker) {
                    videoFrame = nalUnitBuffer.assemble();
                    nalUnitBuffer.reset();
                }
            } else if (type == 0x1C) {
                // 28 FU-A
                int start = (RawData[RTP_HEADER_LEN + 1] & 0x80) >> 7;
                int end = (RawData[RTP_HEADER_LEN + 1] & 0x40) >> 6;
                if (start == 1) {
                    byte [] data_fua = new byte[payloadLength - 1];
                    fuaTimestamp = rtpTimestamp;
                    int nri = RawData[RTP_HEADER_LEN] & 0xE0;
                    int startBit = nri + (RawData[RTP_HEADER_LEN + 1] & 0x1F);
                    data_fua[0] = (byte) startBit;
                    System.arraycopy(RawData, RTP_HEADER_LEN + 2, data_fua, 1, packetLength - (RTP_HEADER_LEN + 2));
                    fuaFragment = new FuaFragment(data_fua);
                    fuaFragment.markStart();
                } else {
                    fuaFragment = new FuaFragment(RawData, payloadLength - 2);
                    if (end == 1) {
                        fuaFragment.markEnd();
                    }
                }
                fragmentAssembler.insertFragment(fuaFragment,sequenceNumber);
                if (fragmentAssembler.isComplete()) {
                    videoFrame = new NalUnit(fragmentAssembler.assemble()).getBytes();
                    fragmentAssembler.reset();
                }
            }

            if (videoFrame != null && videoFrame.length > 0) {
                frameCount++;
            }

            /* if publishing, deliver the video frame data to the RTMP publisher */
            if (isPublishing && rtmpPublisher != null && rtmpPublisher.isConnected() && videoFrame != null && videoFrame.length > 0) {
                /* track the RTMP timestamp of the sent video frame */
                timestampTracker.trackVideoTimestamp(frameTimestamp);
                /* send video data to the RTMP publisher */

                RtmpPacket rtmpPacket = new RtmpPacket();
                rtmpPacket.mediaType = MediaType.VIDEO;
                rtmpPacket.data = videoFrame;
                rtmpPacket.presentationTimestamp = frameTimestamp;
                rtmpPacket.decodeTimestamp = frameTimestamp;


                // 7-sps,8-pps keep the current timestamp
                if ((videoFrame[0] & 0x1f) != 0x07 && (videoFrame[0] & 0x1f) != 0x08) {
                    frameTimestamp += 1000 / 31;
                }
                rtmpPublisher.sendPacket(rtmpPacket);
                sentBytes += videoFrame.length + 11;
                sentKb = sentBytes / 1024;
            }
        }
    }

    /**
     * Callback from the RtmpPublisher when an RTMP error has occurred
     * @param errorMessage the message from the publisher detailing the error
     */
    @Override
    public void onRtmpError(String errorMessage) {
        String message = "Video Publish Error:" + errorMessage;
        isPublishing = false;
        callback.updateProcessorStatus(VideoPublishState.ERROR, host);
        stopPublish(message);
    }

}
