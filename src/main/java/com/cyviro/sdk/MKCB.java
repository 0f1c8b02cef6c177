/*
 * Runs a UDP request and reply channel to one server, and builds login, registration, password,
 * user-info and file-download requests on top of it. INITIALIZE allocates the static buffers,
 * writes a device id into loginFlag and starts two threads. The receive thread binds a local port
 * and records each datagram in a 32-slot ring of offsets and lengths over a 4096-byte buffer. The
 * send thread transmits txDataBuffer whenever txSendLength is set. The command methods fill
 * txDataBuffer, and SendRcvCommand stamps, queues and retries the packet, then takes the first
 * ring entry whose type and command bytes match. All state is static, so INITIALIZE must run
 * before any command, and SystemClose stops both threads.
 */
package com.cyviro.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

public class MKCB {
    /**
     * SystemClose sets this to 1; both worker loops and the wait loops in SendRcvCommand run only
     * while it is 0.
     */
    private static volatile byte systemClosed = 0;
    private static String serverIp = null;
    /**
     * Stays 0 until the receive thread binds, which holds the send thread back. It is also the
     * destination port for sends, and it is set back to 0 when the search reaches 1900.
     */
    private static volatile short udpPort = 0;
    /**
     * Written into byte 1 of each request; CreatePacket steps it and skips from 0xFE to 1, so it
     * is never 0 or 0xFF.
     */
    private static byte txCounter;
    /**
     * Write index of the receive ring, advanced only by the receive thread; rxOutFifo is the read
     * index that SendRcvCommand advances.
     */
    private static volatile byte rxInFifo;
    private static byte rxOutFifo;
    /**
     * Nonzero while a SendRcvCommand call is in flight; a second caller sleeps in 1 ms steps until
     * it clears.
     */
    private static byte txBusy;
    /**
     * Offset in rxDataBuffer for the next datagram. Example: after full-size datagrams at 0 and
     * 1460 it would be 2920, and 2920+1460 exceeds 4096, so it wraps to 0.
     */
    private static short rxDataStart;
    private static short[] rxAddrBuffer;
    private static short[] rxLengBuffer;
    private static byte[] rxDataBuffer;
    private static byte[] txDataBuffer;
    /**
     * Length of the packet in txDataBuffer waiting for the send thread; 0 means nothing is
     * pending.
     */
    private static volatile short txSendLength=0;
    private static DatagramSocket socket=null;
    private static CountDownLatch rxSignal;
    private static CountDownLatch txSignal;
    private static Thread rxThread;
    private static Thread txThread;
    /**
     * 18-byte session block sent at offsets 6..23 of option requests; byte 5 is set to 2 and bytes
     * 6..9 get the device id, and a successful login overwrites bytes 0..4 and 10..13.
     */
    private static byte[] loginFlag;
    /**
     * -1 until GetVerifyCode succeeds; a timeout reply to the account commands sets it back to -1.
     */
    private static short verifyCode;

    /**
     * Buffers are allocated on the first call only and reused later, while counters, flags and
     * both latches are reset on every call; deviceModel must not be null.
     */
    public static void INITIALIZE(String filePath,String deviceModel) {
        if (loginFlag == null) {
            loginFlag = new byte[18];
        }
        if (rxAddrBuffer == null) {
            rxAddrBuffer = new short[32];
        }
        if (rxLengBuffer == null) {
            rxLengBuffer = new short[32];
        }
        if (rxDataBuffer == null) {
            rxDataBuffer = new byte[4096];
        }
        if (txDataBuffer == null) {
            txDataBuffer = new byte[1460];
        }
        txCounter = 2;
        rxInFifo = 0;
        rxOutFifo = 0;
        systemClosed = 0;
        rxDataStart = 0;
        txBusy = 0;
        rxSignal = new CountDownLatch(1);
        txSignal = new CountDownLatch(1);
        verifyCode = -1;
        loginFlag[5] = 2;
        // Derive a 4-byte device id from the model name
        if (deviceModel.length() > 0) {
            int index = 0;
            // Adds each character code and, at indexes 0, 4, 8 and so on, mixes the low bits into
            // the high half; the final int is stored as four bytes at loginFlag offset 6.
            int hash = -680876936;
            do {
                hash += deviceModel.charAt(index);
                if ((index & 0x03) == 0) {
                    hash = (hash ^ 0xc62a) | ((hash & 0xe8c7) << 16);
                }
                index += 1;
            } while (index < deviceModel.length());
            MAPI.DWORD_BUFF8(hash, 6, loginFlag);
        }
        else {
            // An empty model name fills the four id bytes with 0xFF instead.
            MAPI.FILL_BUFF8(0xFF, 4, 6, loginFlag);
        }

        Runnable rxRunnable = new Runnable(){
            public void run(){
                udpPort = 1820;
                // The server address comes from the cyviro.server system property, with a fixed
                // default.
                serverIp = System.getProperty("cyviro.server", "203.0.113.20");
                rxStart:
                while(true){
                    try {
                        socket = new DatagramSocket(udpPort);
                        socket.setSoTimeout(1000);
                    } catch (IOException e) {
                        // A failed bind tries the next port, up to 1899.
                        udpPort++;
                        if(udpPort<1900)continue rxStart;
                    }
                    if(udpPort==1900)udpPort=0;
                    while(systemClosed==0){
                        try {
                            // Receives straight into rxDataBuffer at rxDataStart, at most 1460
                            // bytes, so no copy is needed before the entry is recorded.
                            DatagramPacket datagram = new DatagramPacket(rxDataBuffer,rxDataStart,1460);
                            socket.receive(datagram);
                            if(datagram.getLength()>0){
                                rxAddrBuffer[rxInFifo] = rxDataStart;
                                rxLengBuffer[rxInFifo] = (short)datagram.getLength();
                                rxDataStart+=rxLengBuffer[rxInFifo];
                                if((rxDataStart+1460)>4096)rxDataStart=0;
                                rxInFifo++;
                                if(rxInFifo==32)rxInFifo=0;
                            }
                        } catch (IOException e) {
                        }
                        // Runs after each datagram or after the 1-second socket timeout, so a
                        // waiting SendRcvCommand wakes to check the ring.
                        rxSignal.countDown();
                    }
                    socket.close();
                    break;
                }
            }
        };
        rxThread = new Thread(rxRunnable);
        rxThread.start();

        Runnable txRunnable = new Runnable(){
            public void run(){
                while (systemClosed==0) {
                    try {
                        // Polls every 100 ms until the receive thread has a port, or until the
                        // system is closed.
                        Thread.sleep(100);
                        if(udpPort>0) {
                            break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
                while (systemClosed==0) {
                    try {
                        txSignal.await();
                        short length = txSendLength;
                        if (length > 0) {
                            txSendLength = 0; // cleared before sending, so a command set meanwhile is kept
                            try {
                                // Sends to serverIp at the same port number that the receive
                                // thread bound locally.
                                DatagramPacket datagram = new DatagramPacket(txDataBuffer, length, InetAddress.getByName(serverIp), udpPort);
                                socket.send(datagram);
                            } catch (IOException e) {
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
                if (socket != null) socket.close(); // null when closed before the receive thread bound it
            }
        };
        txThread = new Thread(txRunnable);
        txThread.start();
    }

    /**
     * Counting the latches down first lets a thread blocked in await return and see the flag; the
     * receive thread sees it within its 1-second socket timeout.
     */
    public static void SystemClose() {
        txSignal.countDown();
        rxSignal.countDown();
        systemClosed = 1;
        // Waits for both threads to end, so that an INITIALIZE right after doesn't reset the flag
        // they still have to read.
        try {
            rxThread.join();
            txThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sends a 10-byte request: command byte, 0, a zero dword at offset 2 and the current verify
     * code at offsets 6..7. On status 0 it keeps resultInts[9] as the new verify code.
     */
    public static String GetVerifyCode(String fileName) {
        byte[] txBuffer = new byte[10];
        int[] resultInts = new int[16];
        txBuffer[0] = MKCC.cKBA_FILE_VERIFY;
        txBuffer[1] = 0x00;
        MAPI.DWORD_BUFF8(0, 2, txBuffer);
        CopyVerifyCode(6, txBuffer);
        CKcbFile file = new CKcbFile();
        byte status = file.MReadFileFromSvr(10, txBuffer, 0, 0, fileName, CopySvrIPAddr(), resultInts);
        if (status == 0) {
            verifyCode = (short) resultInts[9];
            return "ok";
        } else {
            return null;
        }

    }

    /**
     * Builds an 18-byte header: type, 0, userID, extKbaFile and data0Begin as dwords at offsets 2,
     * 6 and 10, and the two lengths as words at offsets 14 and 16. extName is appended after it,
     * and any old outFile.tmp is deleted before the download writes there.
     */
    public static String FileDownload(int type, int userID,int extKbaFile,int data0Begin,int data0Length,int data1Length,String extName,String outFile, int[] in_out_state)
    {
        byte[] txBuffer = new byte[1460];
        txBuffer[0] = (byte)type;
        txBuffer[1] = 0;
        MAPI.DWORD_BUFF8(userID, 2, txBuffer);
        MAPI.DWORD_BUFF8(extKbaFile, 6, txBuffer);
        MAPI.DWORD_BUFF8(data0Begin, 10, txBuffer);
        MAPI.WORD_BUFF8(data0Length, 14, txBuffer);
        MAPI.WORD_BUFF8(data1Length, 16, txBuffer);
        int paramLength = 18;
        if (extName != null)  paramLength+= MAPI.SET_KBA_STRING_BUFF8(250, extName, 18, txBuffer);
        MAPI.DeleteFile(outFile+".tmp");
        CKcbFile file = new CKcbFile();
        byte status = file.MReadFileFromSvr(paramLength, txBuffer, 0, 0,outFile+".tmp", CopySvrIPAddr(), in_out_state);
        if (status == 0)
        {
            return "ok";
        }
        return MKCC.MErrorCodeString(status);
    }

    public static String UserLoginServer(String account,String password,String verify) {
        byte[] txBuffer = new byte[1460];
        byte[] rxBuffer = new byte[1462];
        int codeType = MRegisterClassCommand(verify, account, password, "", txBuffer);
        // A type of 64 or more marks an account that MRegisterClassCommand could not classify, so
        // nothing is sent.
        if (codeType >= 64)return "输入的字符不符合规格";
        // The 0x23-byte payload covers the fields that MRegisterClassCommand wrote at offsets 0 to
        // 34.
        String result=PASS_OPTION_Command(MKCC.cKBA_OPTN_USER_LOG, codeType, 0x23, txBuffer, rxBuffer);
        if(result=="ok"){
            // On success copies 5 reply bytes into loginFlag 0..4, which hold the user id that
            // CopyUserID reads, and 4 more into loginFlag 10..13.
            MAPI.COPY_BUFF8(5,8,rxBuffer,0,loginFlag);
            MAPI.COPY_BUFF8(4,18,rxBuffer,10,loginFlag);
        }
        else if(result=="验证码超时") {
            verifyCode=-1;
        }
        return result;
    }

    public static String RegisterNewUser(String account,String password,String verify,int userID,int gender) {
        byte[] txBuffer = new byte[1460];
        byte[] rxBuffer = new byte[1462];
        int codeType = MRegisterClassCommand(verify, account, password,"", txBuffer);
        if (codeType >= 64)return "输入的字符不符合规格";
        // Bit 7 of the type byte carries the gender flag; the 0x30-byte payload reaches through
        // the userID at offsets 44..47.
        if(gender>0)codeType|=0x80;
        MAPI.DWORD_BUFF8(userID,44,txBuffer);
        String result = PASS_OPTION_Command(MKCC.cKBA_OPTN_CONFIRMED, codeType, 0x30, txBuffer, rxBuffer);
        if(result=="验证码超时") {
            verifyCode=-1;
        }
        return result;
    }

    public static String ChangPassword(int userID,String oldPSW,String newPSW,String verify) {
        byte[] txBuffer = new byte[1460];
        byte[] rxBuffer = new byte[1462];
        // With an empty account the type byte stays 0, so no range check is needed; the old
        // password goes at offset 26 and the new one at 35.
        int codeType = MRegisterClassCommand(verify, "", oldPSW,newPSW, txBuffer);
        MAPI.DWORD_BUFF8(userID,44,txBuffer);
        String result = PASS_OPTION_Command(MKCC.cKBA_OPTN_USER_CHANGE, codeType, 0x30, txBuffer, rxBuffer);
        if(result=="验证码超时") {
            verifyCode=-1;
        }
        return result;
    }

    public static String GetUserFullInfo(int readFlag, int userID, byte[] out_data) {
        // The 6-byte payload is userID at offset 0 and readFlag at offset 4, sent as 24+6 = 30
        // bytes.
        byte[] txBuffer = new byte[6];
        MAPI.DWORD_BUFF8(userID, 0, txBuffer);
        MAPI.WORD_BUFF8(readFlag, 4, txBuffer);
        return PASS_OPTION_Command(MKCC.cKBA_OPTN_RD_USER_HOME, 0x00, 6, txBuffer, out_data);
    }

    /**
     * Layout: bytes 0..1 are filled by CreatePacket, byte 2 is the packet type, byte 4 the
     * command, byte 5 the subtype, bytes 6..23 loginFlag, and the payload starts at 24. The reply
     * is copied to out_data from offset 2, and its length overwrites bytes 0..1 before conversion
     * to a message.
     */
    public static synchronized String OPTION_Command(int type, int subType,int length,byte[] in_data, byte[] out_data) {
        int inOffset=24;
        if(length>0)MAPI.COPY_BUFF8(length,0,in_data,inOffset,txDataBuffer);
        txDataBuffer[2] = MKCC.cKBA_TYPE_OPTION;
        txDataBuffer[3] = 0x00;
        txDataBuffer[4] = (byte) type;
        txDataBuffer[5] = (byte) subType;
        MAPI.COPY_BUFF8(18, 0, loginFlag, 6, txDataBuffer);
        inOffset+=length;
        int result = SendRcvCommand(inOffset, 0x02,out_data);
        if (result > 0) {
            MAPI.WORD_BUFF8(result, 0, out_data);
            return MKCC.MErrorCodeString(2,out_data);
        }
        return "网络不给力，请稍候再试";
    }

    /**
     * Same layout as OPTION_Command with a different packet type; a login sends 24+0x23 = 59
     * bytes.
     */
    public static synchronized String PASS_OPTION_Command(int type, int subType,int length,byte[] in_data,byte[] out_data) {
        int inOffset=24;
        if(length>0)MAPI.COPY_BUFF8(length,0,in_data,inOffset,txDataBuffer);
        txDataBuffer[2] = MKCC.cKBA_TYPE_PASS_OPTION;
        txDataBuffer[3] = 0x00;
        txDataBuffer[4] = (byte) type;
        txDataBuffer[5] = (byte) subType;
        MAPI.COPY_BUFF8(18, 0, loginFlag, 6, txDataBuffer);
        inOffset+=length;
        int result = SendRcvCommand(inOffset, 0x02,out_data);
        if (result > 0) {
            MAPI.WORD_BUFF8(result, 0, out_data);
            return MKCC.MErrorCodeString(2,out_data);
        }
        return "网络不给力，请稍候再试";
    }

    /**
     * Carries no loginFlag, so the payload starts at offset 6 and the packet is 6+length bytes.
     */
    public static synchronized String FAST_Command(int type, int subType,int length,byte[] in_data, byte[] out_data) {
        int inOffset=6;
        if(length>0)MAPI.COPY_BUFF8(length,0,in_data,inOffset,txDataBuffer);
        txDataBuffer[2] = MKCC.cKBA_TYPE_FAST_OPTION;
        txDataBuffer[3] = 0x00;
        txDataBuffer[4] = (byte) type;
        txDataBuffer[5] = (byte) subType;
        inOffset+=length;
        int result = SendRcvCommand(inOffset, 0x02,out_data);
        if (result > 0) {
            MAPI.WORD_BUFF8(result, 0, out_data);
            return MKCC.MErrorCodeString(2,out_data);
        }
        return "网络不给力，请稍候再试";
    }

    public static void CopyLoginFlag(int offset,byte[] out_18_byte_data) {
        MAPI.COPY_BUFF8(18,0,loginFlag,offset,out_18_byte_data);
    }

    public static void CopyVerifyCode(int offset,byte[] out_2_byte_data) {
        MAPI.WORD_BUFF8(verifyCode,offset,out_2_byte_data);
    }

    public static String CopySvrIPAddr(){return serverIp;}

    /**
     * The user id is the dword at loginFlag offset 1, inside the five bytes that a login reply
     * writes.
     */
    public static int CopyUserID(){return MAPI.BUFF8_DWORD(1,loginFlag);}


    private static byte MRegisterClassCommand(String verifyCode, String mailPhone, String password,String newPSW, byte[] out_data) {
        byte mailType = 0;
        if (!"".equals(verifyCode)){
            MAPI.STRING_BUFF8(verifyCode, 0, out_data);
            MAPI.WORD_BUFF8(MKCB.verifyCode, 6, out_data);
        }
        if(!"".equals(mailPhone)){
            byte hasInvalidChar=0;
            int index=0;
            do{
                char c=mailPhone.charAt(index);
                if(c=='@'){
                    if(mailType==0)mailType=1;
                }
                else if(c=='.'){
                    if(mailType==1)mailType=3;
                }
                else if(c>='0'&&c<='9'){
                    if(c>127)mailType=(byte) 0x40;
                }
                else {
                    hasInvalidChar=1;
                }
            }while((++index)<mailPhone.length());
            if(mailType==3) {
                MAPI.FIX_NET_NAME_ENCODE(24, mailPhone, 8, out_data);
                mailType=2;
            }
            else if(hasInvalidChar==0){
                if(mailPhone.length()>10){
                    MAPI.STRING_BUFF8(mailPhone, 8, out_data);
                    mailType=1;
                }
                else {
                    MAPI.DWORD_BUFF8((int)MAPI.STRING_DEC64(0, mailPhone), 8, out_data);
                    mailType = 0;
                }
            }
            else mailType=0x41;
        }
        // Passwords are written in the encoded fixed form at offsets 26 and 35.
        if (password != "")MAPI.FIX_NET_NAME_ENCODE(12, password, 26, out_data);
        if (newPSW != "")MAPI.FIX_NET_NAME_ENCODE(12, newPSW, 35, out_data);
        return mailType;
    }

    /**
     * Sums bytes 1 to length-1 in byte arithmetic, so overflow wraps; for example 5, 10 and 250
     * give 265, which wraps to 9. Byte 2 is always read, so length must exceed 2.
     */
    private static byte GET_NET_CHECKSUM(int length, byte[] in_data) {
        byte checkSum = in_data[1];
        int index = 2;
        do {
            checkSum += in_data[index];
            index += 1;
        } while (index < length);
        return checkSum;
    }

    private static void CreatePacket(int length, byte[] in_data) {
        txCounter += 1;
        if (txCounter == (byte) 255) {
            txCounter = 1;
        }
        // The counter is written before the checksum because the checksum covers byte 1.
        in_data[1] = txCounter;
        in_data[0] = GET_NET_CHECKSUM(length, in_data);
    }

    private static int SendRcvCommand(int length, int offset, byte[] out_data) {
        while(txBusy>0 && systemClosed==0){
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        txBusy=1;
        CreatePacket(length, txDataBuffer);
        // Starting the read index at the write index ignores replies that arrived before this
        // request.
        rxOutFifo=rxInFifo;
        int countOut=0;
        do{
            // Each of up to three attempts requeues the packet; with a null out_data the wait is
            // skipped, so it is queued three times back to back and 0 is returned.
            txSendLength=(short)length;
            txSignal.countDown();
            long millis=System.currentTimeMillis();
            while(out_data!=null && systemClosed==0){
                try {
                    rxSignal.await();
                    if(rxInFifo!=rxOutFifo){
                        int entryAddr=rxAddrBuffer[rxOutFifo];
                        int entryLen=rxLengBuffer[rxOutFifo];
                        // A reply matches when its type byte, with bit 7 cleared, and its command
                        // byte equal the request's; other entries are skipped.
                        if(txDataBuffer[2]==(rxDataBuffer[entryAddr+2]&0x7F) && txDataBuffer[4]==rxDataBuffer[entryAddr+4]){
                            // Capped by the room after offset; a 1462-byte buffer at offset 2
                            // takes up to 1460 bytes, so a 40-byte reply returns 40.
                            int copyLen=Math.min(entryLen,out_data.length-offset);
                            if(copyLen<0)copyLen=0;
                            if(copyLen>0)MAPI.COPY_BUFF8(copyLen,entryAddr,rxDataBuffer,offset,out_data);
                            txBusy=0;
                            return copyLen;
                        }
                        else {
                            rxOutFifo++;
                            if(rxOutFifo==32)rxOutFifo=0;
                        }
                    }
                } catch (InterruptedException e) {
                }
                long spanValue=System.currentTimeMillis()-millis;
                // Each attempt waits about 5 seconds, so a request with no reply gives up after
                // about 15 seconds and returns 0.
                if(spanValue>5000)break;
            }
        }while((++countOut)<3);
        txBusy=0;
        return 0;
    }
}
