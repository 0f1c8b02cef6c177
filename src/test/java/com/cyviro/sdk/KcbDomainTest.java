/*
 * Tests the domain-list download and the DDNS login with its heartbeats, run in @Order because
 * they share one SDK start and one server, and the first test must run before any login. The class
 * collects every listener report in reports as "code text1 text2". It also registers user 80001,
 * whose domains the server reads from its data file.
 */
package com.cyviro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// jobs 6 and 7 against the stand-in, whose stubs/domains.txt gives user 80001 eleven domains
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KcbDomainTest {
    @TempDir
    static File dir;
    /**
     * Filled by the listener and read by the tests with timed polls, so the tests wait for reports
     * instead of sleeping.
     */
    static final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();

    @BeforeAll
    static void start() throws Exception {
        StandIn.start(dir);
        MDDNS.MessageListener(new MDDNS.MessageListener() {
            public void putListener(int code, String recvFromServer1, String recvFromServer2) {
                reports.add(code + " " + recvFromServer1 + " " + recvFromServer2);
            }
        });
        assertEquals("ok", MDDNS.REGISTER_NEW_MANAGE("owner@dns.com", "owner1", StandIn.verifyCode(), 80001, 1));
    }

    @AfterAll
    static void stop() {
        MDDNS.SYSTEM_CLOSE();
    }

    static void login() throws Exception {
        assertEquals("ok", MDDNS.MANAGE_LOGIN_SERVER("owner@dns.com", "owner1", StandIn.verifyCode()));
    }

    @Test
    @Order(1)
    void domainErrors() throws Exception {
        // Before any login the count is 0 and the download gives 需要重新登录.
        assertEquals(0, MDDNS.READ_USER_INFO_FILE());
        assertEquals("需要重新登录", MKCB.FileDownload(MKCC.cKBA_FILE_DDNS_LIST, 80001, 0, 0, 0, 65535, null, dir + "/list", new int[16]));
        assertEquals("密码错误", MDDNS.DOMAIN_NAME_ANALYZE("router", "wrong"));
        login();
        // 12 for eleven domains matches the list file's twelve 512-byte blocks, a head plus one
        // block per record; index 11 lies past the last record.
        assertEquals(12, MDDNS.READ_USER_INFO_FILE());
        assertEquals("", MDDNS.GET_USER_ITEM(11, 0));
    }

    @Test
    @Order(2)
    void domainList() throws Exception {
        login();
        assertEquals(12, MDDNS.READ_USER_INFO_FILE());
        String[][] expected = {
            {"myhome.dns1.example", "2025-01-05 ", "2010-01-01 ", "2027-01-05 ", "0.0.0.0", "不适用", "成功", "approved"},
            {"office.dns2.example", "2025-02-10 ", "2010-01-01 ", "2026-02-10 ", "0.0.0.0", "不适用", "没通过", "name not allowed"},
            {"shop-1.dns3.example", "2025-03-15 ", "2010-01-01 ", "2027-03-15 ", "0.0.0.0", "不适用", "审核中", "waiting for review"},
            {"cam_2.dns1.example", "2025-04-20 ", "2010-01-01 ", "2027-04-20 ", "0.0.0.0", "不适用", "试2次", "second try failed"},
            {"nas", "2025-05-25 ", "2010-01-01 ", "2027-05-25 ", "0.0.0.0", "0秒", "不适用", "不适用"}};
        for (int i = 0; i < expected.length; i++) {
            for (int id = 0; id < 8; id++) assertEquals(expected[i][id], MDDNS.GET_USER_ITEM(i, id), i + "/" + id);
        }
        // the last record lies in the second group of packets
        assertEquals("mediabox.dns3.example", MDDNS.GET_USER_ITEM(10, 0));
        assertEquals("2027-11-11 ", MDDNS.GET_USER_ITEM(10, 3));
    }

    @Test
    @Order(3)
    void heartbeat() throws Exception {
        login();
        MDDNS.READ_USER_INFO_FILE();
        assertEquals("0.0.0.0", MDDNS.GET_USER_ITEM(8, 4));
        reports.clear();
        assertEquals("ok", MDDNS.DOMAIN_NAME_ANALYZE("router", "rtr777"));
        String first = reports.poll(15, TimeUnit.SECONDS);
        assertNotNull(first);
        String ip = first.split(" ")[1];
        // The first report after the DDNS login has code 66, the address the server saw and an
        // empty second text; the server's log line must name the same address.
        assertEquals("66 " + ip + " ", first);
        assertTrue(new String(Files.readAllBytes(Paths.get("target/kcb-server.log")), "UTF-8").contains("heartbeat router " + ip + "\n"));
        assertEquals("65 9 10", reports.poll(3, TimeUnit.SECONDS));

        MDDNS.READ_USER_INFO_FILE();
        assertEquals(ip, MDDNS.GET_USER_ITEM(8, 4));
        assertEquals(LocalDate.now() + " ", MDDNS.GET_USER_ITEM(8, 2));

        // Once analysis is off, the 1.2 s pause lets a report already under way arrive before the
        // clear; 2.5 s with no report then shows the heartbeats stopped.
        MDDNS.ENABLE_ANALYZE(0);
        Thread.sleep(1200);
        reports.clear();
        assertNull(reports.poll(2500, TimeUnit.MILLISECONDS));
    }
}
