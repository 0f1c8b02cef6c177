package com.cyviro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// job 1: start and stop the SDK
class SdkStartTest {
    @TempDir
    File dir;

    @Test
    void startWritesDefaultsAndCloseEndsThreads() throws Exception {
        MDDNS.INITIALIZE(0, dir.getPath() + "/", "test", "device");
        for (int i = 0; i < 50 && !"1Cdns3.example".equals(MAPI.RD_MEM_STRING("DOMAIN2")); i++) Thread.sleep(100);
        assertEquals("203.0.113.1", MAPI.RD_MEM_STRING("IP0"));
        assertEquals("203.0.113.4", MAPI.RD_MEM_STRING("IP3"));
        assertEquals("1Adns1.example", MAPI.RD_MEM_STRING("DOMAIN0"));
        assertEquals("1Cdns3.example", MAPI.RD_MEM_STRING("DOMAIN2"));
        MDDNS.SYSTEM_CLOSE();
        assertEquals("[]", StandIn.threadsLeft("com.cyviro.sdk.").toString());
    }
}
