/*
 * Checks that MKCC.MErrorCodeString maps codes to their texts and gives 未定义的出错 plus the number for
 * a code without one. Given a reply, it takes the code from byte 5, and for cKBA_ERR_EXPAND_STRING
 * it returns the UTF-16LE text starting at byte 8.
 */
package com.cyviro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

// job 12: error texts
class MkccTest {
    @Test
    void errorTexts() {
        assertEquals("ok", MKCC.MErrorCodeString(MKCC.cKBA_ERR_SUCCESS));
        assertEquals("密码错误", MKCC.MErrorCodeString(MKCC.cKBA_ERR_PASSWORD_ERR));
        assertEquals("未定义的出错: 19", MKCC.MErrorCodeString(MKCC.cKBA_ERR_FILE_TYPE));

        byte[] reply = new byte[32];
        reply[5] = (byte) MKCC.cKBA_ERR_VERIFY_ERR;
        assertEquals("验证码错误", MKCC.MErrorCodeString(2, reply));
        reply[5] = (byte) MKCC.cKBA_ERR_EXPAND_STRING;
        byte[] text = "服务器维护".getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(text, 0, reply, 8, text.length);
        assertEquals("服务器维护", MKCC.MErrorCodeString(2, reply));
    }
}
