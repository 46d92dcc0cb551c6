/*
 * Keeps a UDP link to an FPV device over one socket, created once and shared by two threads: a
 * heartbeat thread that sends a 7-byte frame about every 500 ms, and a receive thread that parses
 * 7-byte replies. Both threads start in the constructor and loop until stopSocket sets
 * isThreadStop. The outgoing command byte lives in the static Send_Cmd_byte1, which the receive
 * thread rewrites from the device's replies, so the two threads cooperate through shared static
 * state. Decoded results and link-loss alerts reach the UI as Handler messages whose what field is
 * one of the RECV_ codes.
 */
package com.zennora.icamera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

 public class FpvSocket {
    /**
     * Instance field, used only as the log tag in sendMsg.
     */
    protected String TAG = "FpvSocket";
    /**
     * Values for the command byte of an outgoing frame; the receive thread itself sets only
     * SEND_WAIT_SEARCH and otherwise resets the byte to zero.
     */
    public  static final int SEND_SEARCH_STATE  = 1;//发送搜索请求状态

    public  static final int SEND_MANUAL_GLARE_SET  = 2;//发送手动眩光设置
    public  static final int SEND_AUTOMATIC_GLARE_SEARCH  = 3;//发送自动眩光搜索
    public  static final int SEND_WAIT_SEARCH  = 4;//发送等待搜索
    public  static final int SEND_STOP_SEARCH  = 5;//发送停止搜索

    /**
     * Handler message codes; RECV_ELECTRICITY carries a Double on a valid reply but the Integer 0
     * on link loss, so receivers must accept both types.
     */
    public static final int RECV_WiFI_NAME=1000 ; //接收到有效数据包
    public static final int RECV_BATTERY_STATE=101 ;//电池状态
    public static final int RECV_SET_SUCCESS=102 ; //接收到无人机回执设置成功
    public static final int RECV_SEARCHING=103 ;//接收到无人机回执正在搜索
    public static final int RECV_SEARCH_SUCCESS=104 ;//接收到无人机回执搜索成功
    public static final int RECV_SEARCH_FAIL=105 ;//接收到无人机回执搜索失败
    public static final int RECV_NO_WIFI_FPV =1001 ; //未连接到FPV设备



    public static final int RECV_CHANNEL=200 ; //发送WiFi通道值
    public static final int RECV_ELECTRICITY=201 ; //发送WiFi电量信息
    /**
     * Points at the receive thread's buffer itself, so its bytes are overwritten by each following
     * datagram; being static, it is shared by all instances.
     */
    public static byte[] recData;

    /**
     * Set after construction, while the threads are already running; messages raised before
     * setHandler is called are dropped.
     */
    private Handler mHandler;

    /**
     * stopSocket sets this for its own instance only, so a later instance's threads still run.
     */
    public boolean isThreadStop = false;

    /**
     * Static, so they are shared by every instance and read again by the heartbeat on each tick;
     * writing one changes what the next frame carries.
     */
    public static byte Send_Cmd_byte1 = 0x00;
    public static byte Send_Channel_byte2 = 0x00;
    public static byte Send_Ver_byte3 = 0x01;
    public static byte Send_Batter_byte4 = 0x00;
    public static byte Send_Rc_Maxch_byte5 = 0x20;

    public String recvChannel; //接收到WiFi通道值

    public double recvElec; //接收到电量值
    public static byte buf1 = 0x00;
    public static byte buf2 = 0x00;
    public static byte buf3 = 0x01;
    public static byte buf4 = 0x00;
    public static byte buf5 = 0x00;



    /**
     * Consecutive-failure count shared by invalid datagrams and receive errors; each valid frame
     * resets it, and it is reset at the latest on reaching 21, so the byte never overflows.
     */
    public static byte rec_counter =0;
    public static boolean isThreadDelay = false;

    private DatagramSocket udpsocket=null;
    private InetAddress inetAddress=null;
    private DatagramPacket sendpacket=null;
    /**
     * Outgoing frame layout: header 0xAA, five payload bytes, trailer 0x55; indexes 1 to 5 are
     * refreshed from the static fields before every send.
     */
    byte[] Send_Udp_Data = new byte[]{(byte) 0xAA, //帧头
            Send_Cmd_byte1,//命令
            Send_Channel_byte2,//WiFi通道
            Send_Ver_byte3,//版本号
            Send_Batter_byte4,//电池电量信息(PWM占空比)
            Send_Rc_Maxch_byte5,//最大通道号
            0x55};//帧尾
    public byte Rec_Cmd_byte1=0x00;
    public byte Rec_Channel_byte2=0x00;
    public byte Rec_Ver_byte3=0x00;
    public byte Rec_Batter_byte4=0x00;
    public byte Recd_Rc_Power_byte5=0x00;

    /**
     * The socket is created before the threads start because both use udpsocket; the heartbeat
     * skips sending while it is null or closed.
     */
    public FpvSocket(){
        socketinit();
        receiveMsg();
        sendHandshakeThread();
    }
    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Binds to any free local port; a failure in either step is printed and leaves that field
     * null.
     */
    private void socketinit() {
        try {// 创建数据包套接字对象
            udpsocket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        try {
            // 设备地址, unless the system property fpv.device.host names another
            inetAddress = InetAddress.getByName(System.getProperty("fpv.device.host", "192.168.10.123"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call wraps the whole array in a fresh packet to port 52100; send errors are only
     * logged, so callers never see them.
     */
    private void senddata(byte[] data) {
        try {
            sendpacket = new DatagramPacket(data,
                    data.length, inetAddress, 52100);
            udpsocket.send(sendpacket);
        } catch (IOException e) {
            Log.e("senddata", "connect failed!");
        }
    }
    /**
     * 生产校验和
     * @param bytes
     * @return
     */
    private byte checkSum(byte[] bytes) {
        int currSum = 0x00;
        for (int i = 0; i < bytes.length - 1; i++) {
            currSum += bytes[i];
        }
        return (byte) (currSum & 0x00FF);
    }

    /*
	 * 转换通道号
	 */
    public String channel(byte buf) {

        // Masking with 0xFF reads the byte as 0 to 255; the quotient and remainder by 8, each plus
        // one, are joined as text. For example 0x13 is 19, giving 3 and 4, so "34"; 255 gives
        // "328".
        int num1 = buf&0xFF;
        int view1 = (num1 / 8) + 1;
        int view2 = (num1 % 8) + 1;
        String part1 = Integer.toString(view1);
        String part2 = Integer.toString(view2);
        return part1.concat(part2);
    }

    /*
     * 计算电池电量
     */
    public double electricity( byte buf) {

        // Scales 0 to 255 linearly onto 0 to 18: 255 gives 18.0, and 128 gives 2304 / 255 =
        // 9.035..., rounded half-up to one decimal, so 9.0.
        int num1 = buf&0xFF;
        double part2 = num1*3*6;
        double part3 = part2/255;
        return new BigDecimal(part3).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 握手程序
     */
    public void sendHandshakeThread(){

        // While the socket is open this loop sends the current state each pass; after stopSocket
        // closes it, the loop only sleeps until it sees the stop flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isThreadStop) {
                    if(udpsocket != null && !udpsocket.isClosed()){
                        Send_Udp_Data[1] = Send_Cmd_byte1;

                        Send_Udp_Data[2] = Send_Channel_byte2;

                        Send_Udp_Data[3] = Send_Ver_byte3;

                        // The battery byte always goes out as zero here, whatever
                        // Send_Batter_byte4 holds.
                        Send_Udp_Data[4] = 0;

                        Send_Udp_Data[5] = Send_Rc_Maxch_byte5;

                        senddata(Send_Udp_Data);
                    }
                    try {
                        Thread.sleep(500);//每隔500毫秒向设备发送一次请求
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Sends one frame on a new thread, built from the same static fields the heartbeat uses, then
     * logs its bytes in hex.
     */
    public void sendMsg(final int cmd, final boolean type) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Send_Udp_Data[1] = Send_Cmd_byte1;

                Send_Udp_Data[2] = Send_Channel_byte2;

                Send_Udp_Data[3] = Send_Ver_byte3;

                Send_Udp_Data[4] = 0;

                Send_Udp_Data[5] = Send_Rc_Maxch_byte5;
                senddata(Send_Udp_Data);
                Log.e(TAG, "发送设置指令：" + bytesToHexString(Send_Udp_Data));
            }
        }).start();
    }

    public void receiveMsg() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer is reused for every packet, and recData is pointed at it.
                byte[] recvBuf = new byte[1024];//接收数组
                while (!isThreadStop) {
                    try {
                        DatagramPacket getPacket = new DatagramPacket(recvBuf, 0, recvBuf.length);//获取数据包
                        // With a 500 ms timeout, receive throws SocketTimeoutException, an
                        // IOException, when nothing arrives, which feeds the loss counter below.
                        udpsocket.setSoTimeout(500);
                        udpsocket.receive(getPacket);//接收数据包
                        recData = getPacket.getData();
                        // Only a datagram of exactly seven bytes framed by 0xAA and 0x55 counts as
                        // valid.
                        if (getPacket.getLength() == 7 && recData[0] == (byte) 0xAA && recData[6] == 0x55) {
                            rec_counter = 0;
                            // Reply byte 1 selects the status, and each handled status decodes the
                            // channel from byte 2; an unhandled value such as 0x03 raises no
                            // status message but still gets the battery and RECV_WiFI_NAME
                            // messages below.
                            switch (recData[1]) {
                                case 0x00://发送通道
                                    recvChannel = channel(recData[2]);
                                    sendHandlerMessage(RECV_CHANNEL, recvChannel);
                                    break;
                                case 0x01: //设置成功,改成发送搜索和设置的状态
                                    recvChannel = channel(recData[2]);

                                    sendHandlerMessage(RECV_SET_SUCCESS, recvChannel);
                                    Send_Cmd_byte1 = 0x00;//状态发送
                                    break;
                                case 0x02://正在搜索
                                    recvChannel = channel(recData[2]);

                                    sendHandlerMessage(RECV_SEARCHING, recvChannel);
                                    // While the device reports searching, the heartbeat keeps
                                    // sending SEND_WAIT_SEARCH until a later reply resets it.
                                    Send_Cmd_byte1 = SEND_WAIT_SEARCH;

                                    break;
                                case 0x04://搜索完毕
                                    recvChannel = channel(recData[2]);

                                    sendHandlerMessage(RECV_SEARCH_SUCCESS, recvChannel);

                                    Send_Cmd_byte1 = 0x00;//状态发送
                                    break;
                                default:
                                    break;
                            }
                            // Battery is read from byte 4 of every valid reply, whatever the
                            // status byte.
                            recvElec = electricity( recData[4]);//接收到电池电量，进行UI显示
                            sendHandlerMessage(RECV_ELECTRICITY, recvElec);

                            sendHandlerMessage(RECV_WiFI_NAME, null);
                        } else {
                            rec_counter++;
                            // When the shared count passes 20, the device is reported lost,
                            // battery is reported as 0 and the outgoing command goes back to zero.
                            if(rec_counter>20){
                                rec_counter = 0;
                                Send_Cmd_byte1 = 0x00;
                                sendHandlerMessage(RECV_NO_WIFI_FPV,null);
                                sendHandlerMessage(RECV_ELECTRICITY,0);
                            }
                            Log.e("", "接收错误"+getPacket.getLength()+":"+bytesToHexStringLength(recData,getPacket.getLength()));
                        }

                        Thread.sleep(30);
                    }catch (IOException e){
                        // Timeouts and socket errors have a lower limit: once the shared count
                        // passes 5, for example six 500 ms timeouts in a row, the device is
                        // reported lost.
                        rec_counter++;
                        if(rec_counter>5){
                            rec_counter = 0;
                            Send_Cmd_byte1 = 0x00;
                            sendHandlerMessage(RECV_NO_WIFI_FPV,null);
                            sendHandlerMessage(RECV_ELECTRICITY,0);
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Closing makes a blocked receive fail at once, and both loops exit when they next check the
     * flag; the socket is not recreated, so a stopped instance cannot resume.
     */
    public void stopSocket() {
        isThreadStop = true;
        if(udpsocket != null)
            udpsocket.close();
        Log.e("FpvSocket","socket关闭了");
    }


    /**
     * Takes a pooled Message; nothing is sent while no Handler is set.
     */
    private void sendHandlerMessage(int what,Object obj){
        if (mHandler!=null){
            Message mes = Message.obtain();
            mes.what=what;
            mes.obj=obj;
            mHandler.sendMessage(mes);
        }
    }

    /**
     * 将字节数组转换为16进制字符
     * @param bArray
     * @return String
     */
    public static String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input gives null, not an empty string; each byte becomes two lowercase hex
        // digits and a space, so {0x0A, (byte) 0xFF} gives "0a ff ".
        if(bArray == null || bArray.length <= 0) {
            return null;
        }

        for(int i=0; i<bArray.length; i++){
            int v = bArray[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * 将字节数组转换为16进制字符
     * @param bArray
     * @return String
     */
    public static String bytesToHexStringLength(byte[] bArray,int length) {
        StringBuilder sb = new StringBuilder("");
        // Same format over the first length bytes only; length must not exceed the array size, and
        // a length of 0 or less gives null.
        if(bArray == null || bArray.length <= 0 || length <= 0) {
            return null;
        }

        for(int i=0; i<length; i++){
            int v = bArray[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
            sb.append(" ");
        }
        return sb.toString();
    }

}
