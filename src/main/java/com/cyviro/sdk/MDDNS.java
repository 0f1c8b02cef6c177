/*
 * Keeps a once-a-second background loop that sends a login heartbeat, and wraps MAPI and MKCB
 * calls for user login, account details and a record file. INITIALIZE must come first: it sets up
 * MAPI and MKCB and starts the loop thread, which first seeds default IP and DOMAIN entries.
 * DOMAIN_NAME_ANALYZE logs in and fills gLoginHeartBeat, which the loop sends each time its
 * countdown reaches zero, reporting through the registered MessageListener. MANAGE_LOGIN_SERVER
 * caches account fields for GET_MANAGE_INFO, and GET_USER_ITEM reads 512-byte records from a file
 * under gsFilePath, caching one at a time. All state is static and shared between callers and the
 * loop thread.
 */
package com.cyviro.sdk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MDDNS
{
    /**
     * Guards INITIALIZE so a second call does nothing until SYSTEM_CLOSE sets it back to 0.
     */
    static private byte gStartUp = 0;
    static private volatile byte gSystemClose;
    static private volatile byte gHeartBeatCounter;
    /**
     * At 0 or below the loop only sleeps; a positive value lets it count down and send.
     * DOMAIN_NAME_ANALYZE and ENABLE_ANALYZE set it.
     */
    static private volatile byte gHeartBeatStart;
    /**
     * Thread of the newest INITIALIZE; any older loop compares itself against this and stops.
     */
    static private volatile Thread gLoopThread;
    /**
     * The 14-byte heartbeat payload; byte 12 is also the countdown reload value in seconds. It is
     * allocated once and kept across SYSTEM_CLOSE and later INITIALIZE calls.
     */
    static private byte [] gLoginHeartBeat = null;

    static private byte [] gManageInfo = null;
    /**
     * Index of the record now held in gManageInfo, or -1 when none is cached.
     */
    static private short   g2ManageInfoIndex;
    static private short   g2ManageInfoLength;
    static private String  gsUserNamePassword;
    /**
     * File names are appended to this directly, so it needs a trailing separator.
     */
    static private String  gsFilePath;
    static private String  gsUserMoney;
    static private String  gsUserNickName;
    static private String  gsUserMail;
    static private String  gsUserPhone;


    public interface MessageListener
    {
        /**
         * The loop reports code 65 each countdown tick with the remaining and reload counts, and
         * code 66 with the reply IP after a successful heartbeat.
         */
        void putListener(int code, String recvFromServer1, String recvFromServer2);
    }

    static private MessageListener gListener;
    public static void INITIALIZE(final int debugPort, String filePath, String smyInfo1, String smyInfo2) {
        if (gStartUp > 0) return;
        g2ManageInfoIndex = -1;
        gSystemClose = 0;
        gHeartBeatCounter = 0;
        gHeartBeatStart = 0;
        gStartUp = 1;

        MAPI.INITIALIZE(filePath, "203.0.113.1", debugPort);
        gsFilePath = filePath;

        MKCB.INITIALIZE(filePath, smyInfo1 + "&" + smyInfo2);
        if (gLoginHeartBeat == null) gLoginHeartBeat = new byte[14];
        Runnable loop = new Runnable() {
            @Override
            public void run() {
                long sleepMS = 60000L;
                // Defaults are written only while IP0 is unset, so entries already stored are
                // kept.
                if (MAPI.RD_MEM_STRING("IP0") == "" ||
                    MAPI.RD_MEM_STRING("IP0") == null) {
                    MAPI.WR_MEM_STRING("IP0", "203.0.113.1");
                    MAPI.WR_MEM_STRING("IP1", "203.0.113.2");
                    MAPI.WR_MEM_STRING("IP2", "203.0.113.3");
                    MAPI.WR_MEM_STRING("IP3", "203.0.113.4");

                    MAPI.WR_MEM_STRING("DOMAIN0", "1Adns1.example");
                    MAPI.WR_MEM_STRING("DOMAIN1", "0Bdns2.example");
                    MAPI.WR_MEM_STRING("DOMAIN2", "1Cdns3.example");
                }
                // The loop ticks once a second until SYSTEM_CLOSE sets gSystemClose, or a later
                // INITIALIZE starts another loop. It may still finish one sleep after that.
                while (gSystemClose == 0 && gLoopThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(1 * 1000); // Wait for one second.
                    }
                    catch(InterruptedException ex) //NOPMD
                    {}
                    // Nothing is sent until a login succeeds or ENABLE_ANALYZE turns the heartbeat
                    // on, nor by a loop that a later INITIALIZE has replaced.
                    if (gHeartBeatStart <= 0 || gLoopThread != Thread.currentThread()) continue;
                    // With gLoginHeartBeat[12] at 30, a send reloads the counter to 30, the next
                    // 30 ticks count it down to 0, and the tick after that sends again, so sends
                    // come 31 seconds apart.
                    if (gHeartBeatCounter == 0) { // Time out in heart beat.
                        byte[] outBuffer = new byte[1462];
                        gHeartBeatCounter = gLoginHeartBeat[12];
                        String sRet = MKCB.FAST_Command(MKCC.cKBA_FAST_DDNS_COMM, MKCC.cKBA_DDNS_HEART_BEAT, 14, gLoginHeartBeat, outBuffer);
                        if (sRet == "ok") {
                            if (gListener != null) {
                                // The IP reported to the listener is the DWORD at offset 8 of the
                                // heartbeat reply.
                                String ip = MAPI.IPADDR_STRING(MAPI.BUFF8_DWORD(8, outBuffer));
                                gListener.putListener(66, ip, "");
                            }
                        }
                        else
                        {
                            // The counter was already reloaded before the send, so after this
                            // pause and re-login the next heartbeat still waits a full countdown.
                            try {
                                Thread.sleep(5 * 1000); // Wait for 5 seconds.
                            }
                            catch (InterruptedException ex) //NOPMD
                            {
                            }
                            // The login is re-sent with the stored "user&password", which only
                            // DOMAIN_NAME_ANALYZE sets. Enabling the heartbeat before that call
                            // leaves it null, and nothing is re-sent.
                            if (gsUserNamePassword != null) {
                                byte[] login = gsUserNamePassword.getBytes();
                                MKCB.FAST_Command(MKCC.cKBA_FAST_DDNS_COMM, MKCC.cKBA_DDNS_USER_LOGIN, login.length, login, outBuffer);
                            }
                        }
                    }
                    else
                    {
                        // Reached only while the counter is above 0, so the countdown stops at 0
                        // and the next tick sends.
                        gHeartBeatCounter--;
                        if (gListener != null) {
                            String counter1 = String.format("%d", gHeartBeatCounter);
                            String counter2 = String.format("%d", gLoginHeartBeat[12]);
                            gListener.putListener(65, counter1, counter2);
                        }
                    }
                }
            }
        };
        // gLoopThread is set before start so the new loop passes its first while check instead of
        // seeing an older thread and exiting.
        Thread thread = new Thread(loop);
        gLoopThread = thread;
        thread.start();
    }
    /**
     * Clears gStartUp so INITIALIZE can run again; the loop ends at its next check of
     * gSystemClose.
     */
    public static void  SYSTEM_CLOSE()
    {
        MAPI.SystemClose();
        MKCB.SystemClose();
        gSystemClose = 1;
        gStartUp = 0;
    }
    /**
     * Replaces any earlier listener; passing null stops the callbacks, since the loop checks for
     * null.
     */
    public static void MessageListener(MessageListener listener) {
        gListener = listener;
    }

    public static String DOMAIN_NAME_ANALYZE(String sUser, String sPassword)
    {
        byte[] outBuffer = new byte[1462];
        // Stored before the login is sent, so the loop's re-login uses these credentials even when
        // this login fails.
        gsUserNamePassword = sUser + '&' + sPassword;
        byte[] login = gsUserNamePassword.getBytes();
        String sRet = MKCB.FAST_Command(MKCC.cKBA_FAST_DDNS_COMM, MKCC.cKBA_DDNS_USER_LOGIN, login.length, login, outBuffer);
        if (sRet == "ok") {
            // The reply is taken only when the word at offset 0 is 20; otherwise "ok" is still
            // returned but the heartbeat is not started. The counter is not reset here, so right
            // after INITIALIZE it is 0 and the next tick sends.
            if (MAPI.BUFF8_WORD(0, outBuffer) == 20) {
                MAPI.COPY_BUFF8(14, 8, outBuffer, 0, gLoginHeartBeat);
                gHeartBeatStart = 1;
            }
        }
        return sRet;
    }

    /**
     * The int is cast to byte, so 256 becomes 0 and disables the heartbeat. Resetting the counter
     * makes the next tick send at once when enabled.
     */
    public static void ENABLE_ANALYZE(int enable)
    {
        // 0 means disable heart beat.
        // 1 means enable heart beat.
        gHeartBeatStart = (byte)enable;
        gHeartBeatCounter = 0;
    }

    public static String READ_VERIFY_CODE_FILE()
    {
        String sInputFile = gsFilePath + "verifyCode.png";
        // The old image is removed first, and the path is returned only when GetVerifyCode answers
        // "ok"; otherwise "".
        MAPI.DeleteFile(sInputFile);
        String sRet = MKCB.GetVerifyCode(sInputFile);
        if (sRet == "ok")
            return sInputFile;
        return "";
    }

    public static String MANAGE_LOGIN_SERVER(String sUser, String sPassword, String sVerifyCode)
    {
        String sRet = MKCB.UserLoginServer(sUser, sPassword, sVerifyCode);
        if (sRet == "ok")
        {
            byte[] outBuffer = new byte[1462];
            // Account fields change only when both calls return "ok"; otherwise the previously
            // cached values stay.
            sRet = MKCB.GetUserFullInfo(7, MKCB.CopyUserID(), outBuffer);
            if (sRet == "ok") {
                // 余额.
                gsUserMoney = String.format("%d", MAPI.BUFF8_DWORD(148,outBuffer));
                int index = 206;
                // 昵称.
                gsUserNickName = MAPI.GET_KBA_STRING_BUFF8(index, outBuffer);
                // Each string has a length byte followed by two bytes per character, so a nickname
                // of length 4 at 206 puts the next string at 215. Three strings are skipped here
                // to reach the e-mail.
                index += outBuffer[index] * 2 + 1;
                index += outBuffer[index] * 2 + 1;
                index += outBuffer[index] * 2 + 1;
                // E-mail.
                gsUserMail = MAPI.GET_KBA_STRING_BUFF8(index, outBuffer);
                index += outBuffer[index] * 2 + 1;
                // 电话.
                gsUserPhone = MAPI.GET_KBA_STRING_BUFF8(index, outBuffer);
            }
        }
        return sRet;
    }

    public static String REGISTER_NEW_MANAGE(String sUser, String sPassword, String sVerifyCode, int userID, int gender)
    {
        return MKCB.RegisterNewUser(sUser, sPassword, sVerifyCode, userID, gender);
    }

    public static int READ_USER_INFO_FILE()
    {
        int userID = MKCB.CopyUserID();
        if (userID > 0)
        {
            int[] iError = new int[16];
            String sFile = gsFilePath + "ManageInfo.txt";
            // iError[6] is read as the downloaded size in bytes.
            String sRet = MKCB.FileDownload(MKCC.cKBA_FILE_DDNS_LIST, userID, 0, 0, 0, 65535, null, sFile, iError);
            // The cache is dropped whatever the download result, so the next GET_USER_ITEM rereads
            // its file.
            g2ManageInfoIndex = -1; // 新下载的文件, 缓存的记录作废.
            if (sRet == "ok" && iError[6] >= 512)
            {
                // The first 512-byte block is not a record: a 2048-byte download gives
                // g2ManageInfoLength 3 and returns 4. Under 512 bytes returns 0.
                g2ManageInfoLength = (short)(iError[6]/512-1);
                return iError[6]/512;
            }
        }
        return 0;
    }

    public static String GET_MANAGE_INFO(int id)
    {
        String sRet;
        switch (id)
        {
            case 0:
                // Only the user ID is read live; ids 1 to 4 stay null until a MANAGE_LOGIN_SERVER
                // call succeeds.
                sRet = String.format("%d", MKCB.CopyUserID()); // UID.
                break;
            case 1:
                sRet = gsUserMoney; // 余额.
                break;
            case 2:
                sRet = gsUserNickName; // 昵称.
                break;
            case 3:
                sRet = gsUserMail; // E-mail.
                break;
            case 4:
                sRet = gsUserPhone; // 电话.
                break;
            default:
                sRet = "";
                break;
        }
        return sRet;
    }

    public static String GET_USER_ITEM(int index, int id)
    {
        if (gManageInfo == null) gManageInfo = new byte[512];
        // Only one record is cached. A different index reads the file again, and the first call
        // after start or after a download always reads because the index is then -1.
        if (g2ManageInfoIndex != index) { // 如果不是读同一条, 那便需要重新读文件.
            g2ManageInfoIndex = (short)index;
            g2ManageInfoLength = 0; // No records until the file is read, so a missing file gives "".
            RandomAccessFile randomFile = null;
            try {
                // A missing file leaves g2ManageInfoLength at 0, so every id returns "".
                randomFile = new RandomAccessFile(gsFilePath + "ManageInfo.txt.tmp", "r");
            } catch (FileNotFoundException e) {
            }

            if (randomFile != null) {
                try {
                    int iFileSize = (int)randomFile.length();
                    if (iFileSize >= 512)
                    {
                        g2ManageInfoLength = (short)(iFileSize/512-1);
                        // Record i sits one block further in, after the header block: index 2
                        // seeks to 1536.
                        int startLocal = index * 512;
                        if (iFileSize > startLocal) {
                            randomFile.seek(startLocal + 512);
                            randomFile.read(gManageInfo, 0, 512);
                        }
                    }
                } catch (IOException e1) {
                } finally {
                    try {
                        randomFile.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
        String sRet = "";
        // The same bound also covers a cached record, using the length from its last read.
        if (index < g2ManageInfoLength)
        {
            switch (id)
            {
                // 域名.
                case 0:
                    MAPI.DEBUG(178);
                    sRet = MAPI.FIX_NET_NAME_DECODE(9,41, gManageInfo);
                    // The suffix comes from the DOMAIN entry whose second character equals byte 40
                    // of the record.
                    sRet += GetDomainName(gManageInfo[40]);
                    break;
                case 1:
                    sRet = MAPI.DATE_TIME_STRING(1,10, gManageInfo);
                    break;
                case 2:
                    sRet = MAPI.DATE_TIME_STRING(1,12, gManageInfo);
                    break;
                case 3:
                    sRet = MAPI.DATE_TIME_STRING(1,14, gManageInfo);
                    break;
                // IP.
                case 4:
                    sRet = MAPI.IPADDR_STRING(16, gManageInfo);
                    break;
                case 5:
                        // Ids 5, 6 and 7 all depend on byte 61, read unsigned.
                        if ((gManageInfo[61]&0xff) > 0)
                        {
                            sRet = "不适用";
                            break;
                        }
                        sRet = String.format("%d秒", (gManageInfo[61]&0xff));
                    break;
                // 审核.
                case 6:
                        if ((gManageInfo[61]&0xff) > 0)
                        {
                            switch(gManageInfo[61]&0xff)
                            {
                                case 128:
                                    sRet = "成功";
                                    break;
                                case 255:
                                    sRet = "没通过";
                                    break;
                                case 254:
                                    sRet = "审核中";
                                    break;
                                default:
                                    // For byte 61 equal to 131, the low seven bits give 3 and the
                                    // text shows 2.
                                    sRet = String.format("试%d次", (gManageInfo[61]&0x7f)-1);
                                    break;
                            }
                            break;
                        }
                        sRet = "不适用";
                    break;
                case 7:
                        if ((gManageInfo[61]&0xff) > 0)
                        {
                            sRet = MAPI.ASCII_STRING(0,64, gManageInfo);
                            break;
                        }
                        sRet = "不适用";
                    break;
                default:
                    break;
            }
        }
        return sRet;
    }

    /**
     * Only DOMAIN0 to DOMAIN15 are scanned, and the scan stops at the first missing or empty entry.
     */
    private static String GetDomainName(int iIndex) {
        int i = 0;
        while (true)
        {
            String sDomainName = String.format("DOMAIN%d",i);

            String s = MAPI.RD_MEM_STRING(sDomainName);
            if (s == null || "".equals(s)) break;
            // Only the second character is compared and the text after it returned: with iIndex 65
            // the entry "1Adns1.example" gives ".dns1.example".
            char c = s.charAt(1);
            if (c == (char) iIndex) {
                return "." + s.substring(2);
            }
            i++;
            if (i >= 16) break;
        }
        return "";
    }
}
