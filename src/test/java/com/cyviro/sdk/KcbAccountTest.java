/*
 * Runs the account jobs against the test server: verify-code pictures, registration by mail or
 * phone, login, profile fields, password change, raw option commands, and the failures of
 * downloads and account requests. The SDK is started once in a shared temp folder and closed after
 * all tests. The server keeps accounts in memory, so tests that register use their own user ids
 * and names. Each request that checks a verify code takes a new one from StandIn.verifyCode.
 */
package com.cyviro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// jobs 2-5 and 8 through MDDNS and MKCB, against the stand-in server
class KcbAccountTest {
    @TempDir
    static File dir;

    @BeforeAll
    static void start() {
        StandIn.start(dir);
    }

    @AfterAll
    static void stop() {
        MDDNS.SYSTEM_CLOSE();
    }

    @Test
    void verifyCodePicture() throws Exception {
        // The path of a newly fetched picture; the last check writes to /dev/full, where every
        // write fails on Linux.
        String path = MDDNS.READ_VERIFY_CODE_FILE();
        byte[] png = Files.readAllBytes(Paths.get(path));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertNotNull(ImageIO.read(new File(path)));
        // a picture that can't be written is no success
        assertNull(MKCB.GetVerifyCode("/dev/full"));
    }

    @Test
    void registerWithMailAndPhone() throws Exception {
        // '.de' is among the endings that MapiTest's netNameCode shows surviving the name
        // encoding.
        assertEquals("ok", MDDNS.REGISTER_NEW_MANAGE("carol@mail.de", "abc.12", StandIn.verifyCode(), 81001, 1));
        assertEquals("ok", MDDNS.REGISTER_NEW_MANAGE("13800138000", "pw1234", StandIn.verifyCode(), 81002, 0));
        assertEquals("ok", MDDNS.MANAGE_LOGIN_SERVER("carol@mail.de", "abc.12", StandIn.verifyCode()));
        assertEquals("ok", MDDNS.MANAGE_LOGIN_SERVER("13800138000", "pw1234", StandIn.verifyCode()));
        assertEquals("13800138000", MDDNS.GET_MANAGE_INFO(4));
    }

    @Test
    void loginAndProfile() throws Exception {
        assertEquals("ok", MDDNS.REGISTER_NEW_MANAGE("dave@mail.com", "dave-pw", StandIn.verifyCode(), 81004, 1));
        assertEquals("ok", MDDNS.MANAGE_LOGIN_SERVER("dave@mail.com", "dave-pw", StandIn.verifyCode()));
        // The nickname is the one the server makes from the user id, and a mail account's empty
        // phone field reads as null, not as an empty string.
        assertEquals("81004", MDDNS.GET_MANAGE_INFO(0));
        assertEquals("0", MDDNS.GET_MANAGE_INFO(1));
        assertEquals("用户81004", MDDNS.GET_MANAGE_INFO(2));
        assertEquals("dave@mail.com", MDDNS.GET_MANAGE_INFO(3));
        assertNull(MDDNS.GET_MANAGE_INFO(4));
    }

    @Test
    void changePassword() throws Exception {
        assertEquals("ok", MDDNS.REGISTER_NEW_MANAGE("erin@mail.com", "old.pw1", StandIn.verifyCode(), 81005, 0));
        assertEquals("ok", MKCB.ChangPassword(81005, "old.pw1", "new_pw2", StandIn.verifyCode()));
        assertEquals("ok", MDDNS.MANAGE_LOGIN_SERVER("erin@mail.com", "new_pw2", StandIn.verifyCode()));
        assertEquals("密码错误", MDDNS.MANAGE_LOGIN_SERVER("erin@mail.com", "old.pw1", StandIn.verifyCode()));
    }

    @Test
    void rawCommandsAndDownloads() throws Exception {
        assertEquals("ok", MDDNS.REGISTER_NEW_MANAGE("frank@mail.com", "frank1", StandIn.verifyCode(), 81006, 1));
        assertEquals("ok", MDDNS.MANAGE_LOGIN_SERVER("frank@mail.com", "frank1", StandIn.verifyCode()));
        byte[] request = new byte[6];
        MAPI.DWORD_BUFF8(81006, 0, request);
        request[4] = 7;
        byte[] passed = new byte[1462];
        byte[] plain = new byte[1462];
        assertEquals("ok", MKCB.PASS_OPTION_Command(MKCC.cKBA_OPTN_RD_USER_HOME, 0, 6, request, passed));
        assertEquals("ok", MKCB.OPTION_Command(MKCC.cKBA_OPTN_RD_USER_HOME, 0, 6, request, plain));
        int length = MAPI.BUFF8_WORD(0, passed);
        assertTrue(length > 204);
        // Bytes 0 to 4 are left out, so the two command paths need only agree on the rest of the
        // reply.
        assertArrayEquals(Arrays.copyOfRange(passed, 5, length + 2), Arrays.copyOfRange(plain, 5, length + 2));

        assertEquals("参数出错", MKCB.FAST_Command(99, 0, 0, null, new byte[1462]));

        // filesOpen reads /proc/self/fd, so these checks work on Linux only.
        String file = dir.getPath() + "/unknown";
        assertEquals("打开文件出错", MKCB.FileDownload(77, 81006, 0, 0, 0, 0, null, file, new int[16]));
        assertFalse(new File(file + ".tmp").exists());
        assertEquals("[]", StandIn.filesOpen(file).toString());
        // A target folder that does not exist fails the same way, and no CKcbFile thread may stay
        // behind.
        assertEquals("打开文件出错", MKCB.FileDownload(MKCC.cKBA_FILE_DDNS_LIST, 81006, 0, 0, 0, 65535, null, dir + "/missing/list", new int[16]));
        assertEquals("[]", StandIn.threadsLeft("com.cyviro.sdk.CKcbFile").toString());
    }

    @Test
    void accountErrors() throws Exception {
        assertEquals("ok", MDDNS.REGISTER_NEW_MANAGE("gina@mail.com", "gina1", StandIn.verifyCode(), 81007, 0));
        StandIn.verifyCode();
        // The id from the bare verifyCode() call is spent by this wrong code, since the server's
        // checkVerify removes an id whatever the answer; the next login, made with no new picture
        // fetched, gets 验证码超时.
        assertEquals("验证码错误", MDDNS.MANAGE_LOGIN_SERVER("gina@mail.com", "gina1", "abcd"));
        assertEquals("验证码超时", MDDNS.MANAGE_LOGIN_SERVER("gina@mail.com", "gina1", new String()));
        assertEquals("注册码已使用", MDDNS.REGISTER_NEW_MANAGE("gina@mail.com", "gina1", StandIn.verifyCode(), 81008, 0));
        assertEquals("KCID已被使用", MDDNS.REGISTER_NEW_MANAGE("gina2@mail.com", "gina1", StandIn.verifyCode(), 81007, 0));
        assertEquals("密码错误", MDDNS.MANAGE_LOGIN_SERVER("gina@mail.com", "wrong", StandIn.verifyCode()));
        assertEquals("还没有注册", MDDNS.MANAGE_LOGIN_SERVER("nobody@mail.com", "gina1", StandIn.verifyCode()));
        // nothing is sent for an account that fits no kind: the code still works after it
        String code = StandIn.verifyCode();
        assertEquals("输入的字符不符合规格", MDDNS.MANAGE_LOGIN_SERVER("gina", "gina1", code));
        assertEquals("ok", MDDNS.MANAGE_LOGIN_SERVER("gina@mail.com", "gina1", code));
    }
}
