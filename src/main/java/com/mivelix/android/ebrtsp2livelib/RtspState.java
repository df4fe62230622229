package com.mivelix.android.ebrtsp2livelib;

/**
 * Each value names the last request the server answered with 200 OK.
 */
enum RtspState {
    /**
     * RTSP States
     */
    init,//初始状态
    options,//请求返回服务器支持哪些rtsp命令
    describe,//请求返回的内容是媒体信息
    audiosetup,//用于设置传送的会话、传送的方式（RTP/AVP/TCP,RTP/AVP/UDP) 处理媒体数据流的传送
    setup,//用于设置传送的会话、传送的方式（RTP/AVP/TCP,RTP/AVP/UDP) 处理媒体数据流的传送
    play,//发送播放命令
    pause,//暂停
    teardown,//关闭会话
}
