/*
 * Starts and stops the SDK through MDDNS: a start writes default server addresses and domains into
 * the key store, and SYSTEM_CLOSE leaves no thread running com.cyviro.sdk code. The second test
 * restarts at once against the test server. It then needs a code-66 report after a DDNS login made
 * while heartbeats were already switched on.
 */
package com.cyviro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// job 1: start and stop the SDK
class SdkStartTest {
    @TempDir
    File dir;

    @Test
    void startWritesDefaultsAndCloseEndsThreads() throws Exception {
        MDDNS.INITIALIZE(0, dir.getPath() + "/", "test", "device");
        // Waits up to 5 s (50 × 100 ms) for DOMAIN2 before reading the keys.
        for (int i = 0; i < 50 && !"1Cdns3.example".equals(MAPI.RD_MEM_STRING("DOMAIN2")); i++) Thread.sleep(100);
        assertEquals("203.0.113.1", MAPI.RD_MEM_STRING("IP0"));
        assertEquals("203.0.113.4", MAPI.RD_MEM_STRING("IP3"));
        assertEquals("1Adns1.example", MAPI.RD_MEM_STRING("DOMAIN0"));
        assertEquals("1Cdns3.example", MAPI.RD_MEM_STRING("DOMAIN2"));
        MDDNS.SYSTEM_CLOSE();
        assertEquals("[]", StandIn.threadsLeft("com.cyviro.sdk.").toString());
    }

    // a quick restart leaves one set of threads, and a heartbeat before any DDNS login doesn't end the loop
    @Test
    void restartAndHeartbeatBeforeLogin() throws Exception {
        final CountDownLatch address = new CountDownLatch(1);
        MDDNS.MessageListener(new MDDNS.MessageListener() {
            public void putListener(int code, String recvFromServer1, String recvFromServer2) {
                if (code == 66) address.countDown();
            }
        });
        StandIn.start(dir);
        MDDNS.SYSTEM_CLOSE();
        StandIn.start(dir);
        MDDNS.ENABLE_ANALYZE(1);
        List<String> left = StandIn.threadsLeft("com.cyviro.sdk.");
        Collections.sort(left);
        // Sorted because getAllStackTraces has no set order; exactly these three threads remain
        // after the restart.
        assertEquals("[com.cyviro.sdk.MDDNS$1, com.cyviro.sdk.MKCB$1, com.cyviro.sdk.MKCB$2]", left.toString());
        Thread.sleep(2000);
        assertEquals("ok", MDDNS.DOMAIN_NAME_ANALYZE("garage", "gar444"));
        assertTrue(address.await(10, TimeUnit.SECONDS));
        MDDNS.SYSTEM_CLOSE();
    }
}
