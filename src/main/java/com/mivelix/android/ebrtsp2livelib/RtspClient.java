/*
 * Drives an RTSP session over a non-blocking TCP channel and receives the resulting RTP stream on
 * a UDP socket. connect binds the UDP port, opens the TCP channel, registers it with a selector
 * and starts this thread itself. run then sends one request at a time: OPTIONS, DESCRIBE, SETUP
 * for track1, SETUP for track2, PLAY and GET_PARAMETER. pollSelector routes each reply to
 * handleKey, where a 200 OK advances state and clears awaitingResponse so run may send the next
 * request. After PLAY is acknowledged the thread stays in doRead, handing each datagram to the
 * RtpPacketListener until running is cleared by requestStop or a receive failure; TEARDOWN is then
 * sent and the sockets and selector are closed.
 */
package com.mivelix.android.ebrtsp2livelib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * @description -------------------RTSP Request-----------------
   DESCRIBE:     Clients can issue a DESCRIBE request to retrieve the description of a presentation or media object identified by the request URL from a server
   SETUP:        The SETUP request for a URI specifies the transport mechanism to be used for the streamed media.
   PLAY:         The PLAY request tells the server to start sending the data via the mechanism specified in SETUP.
   PAUSE:        The PAUSE request causes the stream delivery to be interrupted (halted) temporarily
   TEARDOWN      The TEARDOWN request stops the stream delivery for the given URI,freeing the resources associated with it.
   OPTIONS:      It may also be issued at any time to keep the connection between client and server alive.
   GET_PARAMETER:GET_PARAMETER request retrieves the value of a parameter of a presentation or stream specified in the URI.

 */
public final class RtspClient extends Thread implements ChannelEventListener {
    /**
     * Sizes both TCP buffers and the UDP datagram array; receive truncates a datagram longer than
     * 25000 bytes, and no request may exceed it either.
     */
    private final static int MAX_RECEIVE_BUFFER = 25000;
    /**
     * Allocated once and reused for every reply, as writeBuffer is for every request; readResponse
     * and sendBytes lock them while clearing and filling.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(MAX_RECEIVE_BUFFER);
    private final ByteBuffer writeBuffer = ByteBuffer.allocateDirect(MAX_RECEIVE_BUFFER);
    private final InetSocketAddress remoteAddress;
    private final InetSocketAddress localAddress;
    /**
     * UDP port bound for RTP and offered as the first of the client_port pair in both SETUPs;
     * connect replaces it when binding fails.
     */
    private  int clientPort;
    private  String rtspUrl;
    /**
     * Volatile because requestStop writes it from the caller's thread while run and doRead poll it
     * on this thread.
     */
    private volatile boolean running;
    private boolean bound;
    /**
     * Set by sendBytes and cleared by handleKey on a 200 OK, so run keeps at most one request
     * outstanding.
     */
    private boolean awaitingResponse;
    private int retryCount;
    private Selector selector;//多路转接
    private SocketChannel channel;//tcp

    //for RTP
    private DatagramPacket packet;
    private DatagramSocket udpSocket;
    /**
     * Every DatagramPacket in doRead wraps this same array and the next receive overwrites it, so
     * a listener must copy any bytes it keeps past onRTPReceiveData.
     */
    private byte data[] = new byte[MAX_RECEIVE_BUFFER];  //为了减少内存消耗及避免频繁的分配内存
    /**
     * Written by handleKey as replies arrive and read by run to choose the next request; connect
     * resets it to init.
     */
    private RtspState state;
    /**
     * Taken from the track1 SETUP reply and sent in the Session header of the track2 SETUP, PLAY,
     * GET_PARAMETER and TEARDOWN.
     */
    private String sessionId;
    /**
     * The first request, OPTIONS, carries CSeq 2; each request builder, TEARDOWN included, uses
     * the current value and then increments it.
     */
    private int cseq = 2;
    private RtpPacketListener listener;
    private long packetCount = 1;  //统计总包数

    /**
     * Only stores the arguments; nothing is opened until connect, and running starts true so that
     * connect goes ahead.
     */
    public RtspClient(InetSocketAddress remoteAddress, String path, int clientPort) {
        this.remoteAddress = remoteAddress;
        this.localAddress = null;
        this.rtspUrl = path;
        this.clientPort = clientPort;
        this.retryCount = 0;
        this.bound = false;
        this.running = true;
        this.awaitingResponse = false;
    }


    /**
     * Sent by run after the OPTIONS reply; like every request here it goes through sendBytes,
     * which marks a reply as awaited.
     */
    private void doDescribe() {
        System.err.println("RTSP doDescribe");
        StringBuilder requestBuilder = new StringBuilder("");
        requestBuilder.append("DESCRIBE ")
                .append(this.rtspUrl)
                .append(" RTSP/1.0\r\n")
                .append("CSeq: ")
                .append(cseq++)
                .append("\r\n")
                .append("User-Agent: LibVLC/2.1.3 (LIVE555 Streaming Media v2014.01.21)")
                .append("\r\n")
                .append("Accept: application/sdp")
                .append("\r\n")
                .append("\r\n");
                String sRequest = requestBuilder.toString();
                System.err.println(sRequest);
                sendBytes(sRequest.getBytes());
    }
    /**
     * First request of a session, sent in state init; it has no Session header because no id
     * exists yet.
     */
    private void doOptions() {
        StringBuilder requestBuilder = new StringBuilder("");
        requestBuilder.append("OPTIONS ")
                .append(this.rtspUrl)
                .append(" RTSP/1.0\r\n")
                .append("CSeq: ")
                .append(cseq++)
                .append("\r\n")
                .append("User-Agent: LibVLC/2.1.3 (LIVE555 Streaming Media v2014.01.21)")
                .append("\r\n")
                .append("\r\n");
        String sRequest = requestBuilder.toString();
        System.err.println(sRequest);
        sendBytes(sRequest.getBytes());
    }
    private void doSetupAudio() {
        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append("SETUP ")
                .append(this.rtspUrl.replaceFirst(":[0-9]+/", "/"))
                .append("/track1")
                .append(" RTSP/1.0\r\n")
                .append("CSeq: ")
                .append(cseq++)
                .append("\r\n")
                .append("User-Agent: LibVLC/2.1.3 (LIVE555 Streaming Media v2014.01.21)")
                .append("\r\n")
                .append("Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1))
                .append("\r\n")
                .append("\r\n");
        String sRequest =requestBuilder.toString();
        System.err.println(sRequest);
        sendBytes(sRequest.getBytes());
    }
    /**
     * Sent in state setup, once the track1 reply has given sessionId; it joins track2 to that
     * session and offers the same client_port pair as track1.
     */
    private void doSetup() {
        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append("SETUP ")
        .append(this.rtspUrl.replaceFirst(":[0-9]+/", "/"))
        .append("/track2")
        .append(" RTSP/1.0\r\n")
        .append("CSeq: ")
        .append(cseq++)
        .append("\r\n")
        .append("User-Agent: LibVLC/2.1.3 (LIVE555 Streaming Media v2014.01.21)")
        .append("\r\n")
        .append("Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1))
        .append("\r\n")
        .append("Session: ")
        .append(this.sessionId)
        .append("\r\n")
        .append("\r\n");
        String sRequest =requestBuilder.toString();
        System.err.println(sRequest);
        sendBytes(sRequest.getBytes());
    }
    private void doPlay(){
        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append("PLAY ")
                .append(this.rtspUrl.replaceFirst(":[0-9]+/", "/"))
                .append("/")
                .append(" RTSP/1.0\r\n")
                .append("CSeq: ")
                .append(cseq++)
                .append("\r\n")
                .append("User-Agent: LibVLC/2.1.3 (LIVE555 Streaming Media v2014.01.21)")
                .append("\r\n")
                .append("Session: ")
                .append(this.sessionId)
                .append("\r\n")
                .append("Range: npt=0.000-")
                .append("\r\n")
                .append("\r\n");
        String sRequest =requestBuilder.toString();
        System.err.println(sRequest);
        sendBytes(sRequest.getBytes());
    }

    /**
     * Sent once right after PLAY is acknowledged and then from doRead every 200 packets; unlike
     * SETUP and PLAY it uses rtspUrl with its port.
     */
    private void doGet_parameter(){
        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append("GET_PARAMETER ")
        .append(this.rtspUrl)
        .append(" RTSP/1.0\r\n")
        .append("CSeq: ")
        .append(cseq++)
        .append("\r\n")
        .append("User-Agent: LibVLC/2.1.3 (LIVE555 Streaming Media v2014.01.21)")
        .append("\r\n")
        .append("Session: ")
        .append(this.sessionId)
        .append("\r\n")
        .append("\r\n");
        String sRequest =requestBuilder.toString();
        System.err.println(sRequest);
        sendBytes(sRequest.getBytes());

    }
    /**
     * Blocking receive loop that run enters after PLAY and leaves only when running is false;
     * pollSelector is not called while it runs, so no TCP replies are processed here.
     */
    private void doRead() {
        while (true) {
            // The stop check opens each pass, so a failed receive that clears running leads
            // straight to TEARDOWN and closing on the next pass.
            if (!running){
                teardownAndClose();
                break;
            }
            try {
                packet = new DatagramPacket(data, data.length);
                if(udpSocket==null)
                    continue;
                udpSocket.receive(packet);
                // Zero-length datagrams are neither delivered nor counted.
                if (packet.getLength() <= 0)
                    continue;
                if(listener!=null){
                    listener.onRTPReceiveData(packet);
                    // packetCount begins at 1, so the first GET_PARAMETER from here follows the
                    // 199th delivered packet and the next the 399th; packets count only while a
                    // listener is set.
                    packetCount++;
                    //每接收200包发送一次get_parameter
                    if(packetCount%200==0) {
                         doGet_parameter();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any receive error, including the SocketException raised when requestStop closes
                // the socket, ends the loop on the next pass.
                running = false;
            }
        }
    }
    /**
     * Static, so it is shared by every RtspClient: a connect that finds it set waits one second
     * once and then proceeds regardless.
     */
    private static boolean connecting = false;
    /**
     * Blocks the caller for at least one second, since each bind attempt is preceded by a sleep.
     */
    public final void connect(){
        while (!bound) {
            try {
                sleep(1000);
                retryCount++;
                // After the tenth attempt the loop ends even if that bind fails, leaving udpSocket
                // null.
                if (retryCount >= 10)
                    bound = true;
                udpSocket = new DatagramSocket(clientPort);
                bound = true;
            } catch (Exception e) {
                // A failed bind, such as a port already in use, retries on a port from
                // RandomEvenGenerator.nextEven(), and that port is the one later written into the
                // SETUP Transport headers.
                clientPort = RandomEvenGenerator.nextEven();
            }

        }
        if(bound){
            if(this.selector==null){
                try {
                    // A selector left from an earlier call is reused; if opening fails, selector
                    // stays null and pollSelector returns without polling.
                    selector = Selector.open();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Resets the state machine so run begins with OPTIONS.
            state = RtspState.init;
            this.awaitingResponse = false;
            //若另一个实例正在连接，先等待一秒
            if(connecting){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (this.running) {
                try {
                    connecting = true;
                    channel = SocketChannel.open();
                    channel.socket().setSoTimeout(15*1000);
                    //Selectable channels may operate in either blocking or non-blocking mode.将一个信道置为非阻塞类型
                    channel.configureBlocking(false);
                    // localAddress is null, so the socket binds to an ephemeral local port and an
                    // address the system chooses.
                    channel.socket().bind(localAddress);//本地绑定
                    //不会立即确认连接成功,finishConnect() 也是监听处理的
                    channel.connect(remoteAddress);

                    // Registers this channel with the given selector, returning a selection
                    // key.
                    //客户端连接服务器，其实方法执行并没有实现连接，需要调用SocketChannel.finishConnect();才能实现连接
                    channel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE,this);
                    // The key's attachment is this object, which pollSelector casts back to
                    // ChannelEventListener; because Thread.start throws
                    // IllegalThreadStateException a second time, connect works only once per
                    // instance.
                    if (running) {
                        start();
                    }
                } catch (Exception e) {
                    // A failure while opening or registering leaves the thread unstarted; the
                    // finally still clears connecting.
                    e.printStackTrace();
                }finally {
                    connecting = false;
                }
            }
        }
    }


    /**
     * Waits up to one second for channel events and dispatches each ready key to the listener
     * attached in connect; run calls it on every pass.
     */
    private void pollSelector() {
        int count = 0;
        try {
            if (selector == null) {
                return;
            }
            count = selector.select(1000); //选出的键的数量
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count > 0) {
            for (final Iterator<SelectionKey> keyIter = selector.selectedKeys().iterator(); keyIter.hasNext(); ) {
                final SelectionKey key = keyIter.next();
                // The selector never clears its selected-key set, so each key is removed here or
                // it would be reported again by the next select.
                keyIter.remove();
                if (key.isValid()) {
                    final ChannelEventListener listener = (ChannelEventListener) key.attachment(); //附件就是注册的时候传进来的this
                    try {
                        // Only one readiness per key is handled per pass, in this order; since
                        // OP_WRITE is registered, a key ready only for writing is removed and
                        // nothing else happens.
                        if (key.isConnectable()) {
                            listener.handleIo();
                        } else if (key.isReadable()) { //正常就是可读事件 开始就是连接事件
                            listener.handleKey(key);
                        } else if (key.isAcceptable()) {
                            //Tests whether this key's channel is ready to accept a new socket connection.
                        } else if (key.isWritable()) {
                            //nothing
                        }
                    } catch (Exception e) {
                        // A handler error, for example from finishConnect, is printed and the key
                        // cancelled, after which the selector no longer reports this channel.
                        listener.handleError(e);
                        key.cancel();
                    }
                }
            }
        }
    }

    //完成tcp连接
    @Override
    public final void handleIo() throws IOException {
        // Blocks this thread in 300 ms steps until the connection completes; an exception from
        // finishConnect propagates to pollSelector.
        if (!isConnected()) {
            //接着finishConnect()继续连接
            //Finishes the process of connecting a socket channel.
            channel.finishConnect();
            //如果真的完全连接到远程实体则返回true。
            while (!channel.isConnected()) {
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                channel.finishConnect();
            }
        }
    }

    //已连接时发送拆卸消息，否则关闭链接
    private void teardownAndClose() {
        // Called from doRead when it stops and from run after its loop; once a call has closed the
        // channel, isConnected is false and no second TEARDOWN is sent.
        if(isConnected()){
            StringBuilder requestBuilder = new StringBuilder();
            requestBuilder.append("TEARDOWN ")
                    .append(this.rtspUrl.replaceFirst("(//[^/]*?)(:[0-9]+)?/.*", "$1"))
                    .append(" RTSP/1.0\r\n")
                    .append("CSeq: ")
                    .append(cseq++)
                    .append("\r\n")
                    .append("User-Agent: LibVLC/2.1.3 (LIVE555 Streaming Media v2014.01.21)")
                    .append("\r\n")
                    .append("Session: ")
                    .append(this.sessionId)
                    .append("\r\n")
                    .append("\r\n");
            System.out.println(requestBuilder.toString());
            sendBytes(requestBuilder.toString().getBytes());
        }
        // The channel, the UDP socket and the selector close after the TEARDOWN too.
                try {
                    if (channel != null) {
                    channel.socket().close();
                        channel.close();
                        channel = null;
                    }
                    if(udpSocket!=null){
                    udpSocket.close();
                    }
                    if (selector != null) {
                        selector.close();
                    }
                } catch (IOException ignored) {
                }

    }
    //异常处理
    @Override
    public final void handleError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Guards every send and read; false before connect, while the TCP connect is pending and after
     * teardownAndClose sets channel to null.
     */
    private boolean isConnected() {
        return channel != null && channel.isConnected();
    }


    /**
     * Processes a SocketChannel read event.
     *
     * @param key
     */
    @Override
    public final void handleKey(SelectionKey key) {
        // A null result means nothing was read, which includes the server closing the connection;
        // the key is then cancelled in the else branch.
        final byte[] messageBytes = readResponse();
        if (messageBytes != null) {
            final String message = new String(messageBytes);
            // Any other reply is ignored and awaitingResponse stays true, so run sends no further
            // request.
            if(message.startsWith("RTSP/1.0 200 OK")){
                // Maps the state in which a request was sent to the state that makes run send the
                // next one: init to options, then describe, setup, audiosetup and play.
                switch (state) {
                    case init: {
                        state = RtspState.options;
                    }break;
                    case options:{
                        state = RtspState.describe;
                    }break;
                    // In state describe the reply answers the track1 SETUP. The id kept is
                    // what follows the first "Session: " up to a ';' or the end of its line.
                    case describe: {
                        String session = "Session: ";
                        String sId = message.substring(session.length() + message.indexOf(session)).split("[;\r\n]")[0];
                        this.sessionId  = sId;//sessionid
                        // For "Session: 4F2A;timeout=60" sId is "4F2A" and state moves to setup;
                        // an empty id keeps state at describe with awaitingResponse cleared, so
                        // run sends the track1 SETUP again.
                        if(sessionId!=null&&sessionId.length()>0){
                            state = RtspState.setup;
                        }
                    }
                        break;
                    case setup:{
                        state = RtspState.audiosetup;
                    } break;
                    case audiosetup:{
                        state = RtspState.play;
                    }break;
                    case play:{
                        state = RtspState.teardown;
                    }break;
                    case teardown:{
                    }
                    default: {
                    }

                }
                awaitingResponse = false;
            }
        } else {
            key.cancel();  //使得事件（注册key）失效
        }
    }



    /**
     * Drains whatever the non-blocking channel holds right now and copies it out; returns null
     * when nothing was read or the channel is not connected.
     */
    private byte[] readResponse() {
        if (isConnected()) {
            try {
                int received = 0;
                synchronized (readBuffer) {
                    readBuffer.clear();
                    try {
                        int result;
                        //循环读取，直到没有数据
                        while ((result = channel.read(readBuffer))>0) {
                            received += result;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        //java NIO的Buffer缓冲区有两种模式：读模式和写模式，调用flip()让模式发生转换
                        readBuffer.flip();//改变模式
                    }
                    if (received > 0) {
                        final byte[] bytes = new byte[received];
                        readBuffer.get(bytes);
                        return bytes;
                    } else {
                        System.err.println("Receive empty data from server");
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        } else {
            System.err.println("Client not Connected");
        }
        return null;
    }

    /**
     * RTSP 状态机：按当前状态发送下一个请求，进入播放状态后接收 RTP 数据。
     */
    @Override
    public final void run() {
        while (this.running) {
            try {
                if (isConnected()&& !awaitingResponse) {
                    // Each pass sends at most one request, then polls for replies for up to a
                    // second and sleeps 300 ms; each case is the state left by the previous reply,
                    // so describe sends the track1 SETUP and audiosetup sends PLAY.
                    switch (state) {
                        case init: {
                            doOptions();
                        } break;
                        case options:{
                            doDescribe();
                        } break;
                        case describe: {
                            doSetupAudio();
                        }break;
                        case audiosetup: {
                            doPlay();
                        }break;
                        case setup: {
                            doSetup();
                        } break;
                        case play:{
                            // GET_PARAMETER goes out before doRead starts, and return skips the
                            // teardown below because doRead has already done it.
                            doGet_parameter();
                            doRead();
                            return;
                        }
                        default:{

                        }
                    }
                }
                pollSelector();
            } catch (Exception e) {
                e.printStackTrace();
                // continue skips the 300 ms sleep after an exception.
                continue;
            }
            try {
                sleep(300);
            } catch (Exception e) {

            }

        }
        // running is always false here since only a cleared flag ends the loop; this is where
        // TEARDOWN happens when the session stops before PLAY.
        if(!running){
            teardownAndClose();
        }
    }

    /**
     * awaitingResponse is set even when the channel is not connected and nothing is written, so
     * run waits for a reply either way.
     */
    private void sendBytes(byte[] bytes) {
        if(bytes!=null&&bytes.length>0){
            synchronized (writeBuffer){
                writeBuffer.clear();
                writeBuffer.put(bytes);
                writeBuffer.flip();
            }
            if(isConnected()){
                try {
                    channel.write(writeBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            awaitingResponse = true;
        }

    }

    /**
     * May be set before or after connect; datagrams arriving while it is null are received and
     * dropped without being counted.
     */
    public final void setListener(RtpPacketListener listener){
        this.listener = listener;
    }

    /**
     * run() sees this between passes and doRead sees it between datagrams. Closing the UDP socket
     * ends a blocked receive.
     */
    public final void requestStop(){
        this.running = false;
        if (udpSocket != null) {
            udpSocket.close();
        }
    }
}
