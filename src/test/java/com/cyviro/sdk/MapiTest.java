package com.cyviro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// jobs 9-11: the debug channel, memory.ini and the protocol codecs
class MapiTest {
    @TempDir
    File dir;

    @Test
    void debugMessagesGoToListenerAndViewer() throws Exception {
        try (DatagramSocket viewer = new DatagramSocket(40000, InetAddress.getByName("127.0.0.1"))) {
            viewer.setSoTimeout(3000);
            final List<byte[]> heard = new ArrayList<byte[]>();
            MAPI.MessageListener(new MAPI.MessageListener() {
                public void putListener(int Leng, byte[] data) {
                    heard.add(Arrays.copyOf(data, Leng));
                }
            });
            MAPI.INITIALIZE(dir.getPath() + "/", "127.0.0.1", 40000);
            // a quick restart leaves one sender, checked at the end
            MAPI.SystemClose();
            MAPI.INITIALIZE(dir.getPath() + "/", "127.0.0.1", 40000);
            MAPI.DEBUG(0x5A);
            MAPI.DWORD(0x12345678);
            MAPI.STRING("Hi");
            MAPI.DBUFF8(1, 1, new byte[] {0, 0x3A});
            // The packets are 'd' and a byte, 'w' and a little-endian dword, or 's' and UTF-16LE
            // text ending in a space and a zero char. DBUFF8(1, 1, …) shows one byte from index 1
            // as hex, so 0x3A becomes "3A".
            byte[][] expected = {
                {'d', 0x5A},
                {'w', 0x78, 0x56, 0x34, 0x12},
                {'s', 'H', 0, 'i', 0, 0x20, 0, 0, 0},
                {'s', '3', 0, 'A', 0, 0x20, 0, 0, 0}};
            for (int i = 0; i < expected.length; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[1460], 1460);
                viewer.receive(packet);
                assertArrayEquals(expected[i], Arrays.copyOf(packet.getData(), packet.getLength()));
                assertArrayEquals(expected[i], heard.get(i));
            }
            // a long dump is cut like a long string: 50 bytes shown
            MAPI.DBUFF8(1024, 0, new byte[1024]);
            DatagramPacket packet = new DatagramPacket(new byte[1460], 1460);
            viewer.receive(packet);
            assertEquals(205, packet.getLength());
            // Exactly one thread, of MAPI$1, runs MAPI code; a sender left over from the first
            // INITIALIZE would add a second entry.
            assertEquals("[com.cyviro.sdk.MAPI$1]", StandIn.threadsLeft("com.cyviro.sdk.MAPI").toString());
        } finally {
            MAPI.SystemClose();
        }
    }

    @Test
    void memoryIniKeepsSettings() {
        MAPI.INITIALIZE(dir.getPath() + "/", "127.0.0.1", 0);
        assertEquals("", MAPI.RD_MEM_STRING("IP0"));
        MAPI.WR_MEM_STRING("IP0", "192.0.2.7");
        MAPI.WR_MEM_STRING("DOMAIN0", "1Adns1.example");
        assertEquals("192.0.2.7", MAPI.RD_MEM_STRING("IP0"));
        assertEquals("1Adns1.example", MAPI.RD_MEM_STRING("DOMAIN0"));
        assertNull(MAPI.RD_MEM_STRING("DOMAIN9"));
        assertEquals("[]", StandIn.filesOpen(dir.getPath()).toString());
    }

    @Test
    void numbersDatesAndAddresses() {
        byte[] buf = new byte[8];
        // Little-endian: 0x7EEF goes in as EF 7E at 0 and 0x89ABCDEF as EF CD AB 89 at 2.
        MAPI.WORD_BUFF8(0x7EEF, 0, buf);
        MAPI.DWORD_BUFF8(0x89ABCDEF, 2, buf);
        assertArrayEquals(new byte[] {(byte) 0xEF, 0x7E, (byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89, 0, 0}, buf);
        assertEquals(0x7EEF, MAPI.BUFF8_WORD(0, buf));
        assertEquals(0x89ABCDEF, MAPI.BUFF8_DWORD(2, buf));
        // Parsing starts at index 1 and stops at the 'a', so "x-42a" gives -42.
        assertEquals(-42, MAPI.STRING_DEC64(1, "x-42a"));
        assertEquals(1389, MAPI.STRING_DEC64(0, "1389"));

        // Word 1500 is a date: 1500 = 4 × 372 + 0 × 31 + 12, which gives 2014, month 1, day 13.
        // Word 30615 counts 2-second steps: 61230 s is 17:00:30. Mode 3 reads the time at the
        // offset and the date after it, and mode 0x41 drops the year.
        MAPI.WORD_BUFF8(30615, 0, buf);
        MAPI.WORD_BUFF8(1500, 2, buf);
        assertEquals("2014-01-13 ", MAPI.DATE_TIME_STRING(1, 2, buf));
        assertEquals("2014-01-13 17:00:30", MAPI.DATE_TIME_STRING(3, 0, buf));
        assertEquals("01-13 ", MAPI.DATE_TIME_STRING(0x41, 0, buf));

        byte[] ip = {10, (byte) 182, 0, 1};
        // The int form takes the dword read little-endian, so the first byte, 10, is the lowest
        // byte and still prints first.
        assertEquals("10.182.0.1", MAPI.IPADDR_STRING(1, new byte[] {0, 10, (byte) 182, 0, 1}));
        assertEquals("10.182.0.1", MAPI.IPADDR_STRING(MAPI.BUFF8_DWORD(0, ip)));
    }

    @Test
    void asciiAndKbaStrings() {
        byte[] buf = new byte[64];
        MAPI.STRING_BUFF8("13800138000", 2, buf);
        // A first argument of 0 reads up to the zero byte, while 4 caps the text at four
        // characters.
        assertEquals("13800138000", MAPI.ASCII_STRING(0, 2, buf));
        assertEquals("1380", MAPI.ASCII_STRING(4, 2, buf));
        assertEquals("", MAPI.ASCII_STRING(0, 0, new byte[2]));

        buf = new byte[64];
        buf[0] = 33;
        // Each count is one byte plus two per character: 9 = 1 + 2 × 4 for "昵称ab", and 5 = 1 + 2 ×
        // 2 after a maximum of 2 cuts "abc" to "ab"; offset 40 is never written and reads null.
        assertEquals(9, MAPI.SET_KBA_STRING_BUFF8(250, "昵称ab", 18, buf));
        assertEquals(33, buf[0]);
        assertEquals("昵称ab", MAPI.GET_KBA_STRING_BUFF8(18, buf));
        assertEquals(5, MAPI.SET_KBA_STRING_BUFF8(2, "abc", 30, buf));
        assertEquals("ab", MAPI.GET_KBA_STRING_BUFF8(30, buf));
        assertNull(MAPI.GET_KBA_STRING_BUFF8(40, buf));

        byte[] text = "服务器维护\0".getBytes(StandardCharsets.UTF_16LE);
        assertEquals("服务器维护", MAPI.BUFF8_STRING(0, 0, text));
        // The first argument counts bytes: 4 bytes of UTF-16LE are the two characters 服务, and 0
        // reads up to the zero char.
        assertEquals("服务", MAPI.BUFF8_STRING(4, 0, text));
        assertEquals("", MAPI.BUFF8_STRING(0, 0, new byte[2]));
    }

    @Test
    void netNameCode() {
        // Nine bytes hold twelve codes and eighteen hold twenty-four, 6 bits each; capitals come
        // back lower-case.
        assertEquals("abcdefgh1234", netName(12, 9, "ABCdefgh1234"));
        assertEquals("a-b_c.d@e", netName(12, 9, "a-b_c.d@e"));
        assertEquals("user@mail.com", netName(24, 18, "user@mail.com"));
        assertEquals("shop.cn", netName(12, 9, "shop.cn"));
        assertEquals("www.sony", netName(12, 9, "www.sony"));
        // a '.' near the end that starts no listed suffix
        assertEquals("user@mail.de", netName(24, 18, "user@mail.de"));
        assertEquals("abc.12", netName(12, 9, "abc.12"));
        assertEquals("a.b", netName(12, 9, "a.b"));
    }

    private static String netName(int codes, int bytes, String name) {
        byte[] buf = new byte[bytes + 4];
        MAPI.FIX_NET_NAME_ENCODE(codes, name, 2, buf);
        return MAPI.FIX_NET_NAME_DECODE(bytes, 2, buf);
    }
}
