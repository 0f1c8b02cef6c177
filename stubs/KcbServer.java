// Stand-in for the KCB server, which can't be had here. Written from the SDK's own callers (MKCB,
// CKcbFile, MDDNS) for the tests and the example: it answers on every UDP port 1820-1899 and replies
// to the sender. Accounts, sessions, verify ids and heartbeats live in memory; the domains come from
// the data file named on the command line. Started by stubs/kcb-server in a network namespace.
import com.cyviro.sdk.MAPI;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class KcbServer {
    // a file packet is at most 1460 bytes: the 8-byte head and the 1452 that request bytes 24..25 ask for
    static final int PACKET_MAX = 1460, HEAD_LEN = 43, PERIOD = 10;
    static final SecureRandom random = new SecureRandom();

    static class Account { String name; int kind, userId, session; String password; }
    static class Domain { int owner, created, expiry, updated, status; String host, password, message; char tag; byte[] ip = new byte[4]; boolean online; }
    static class Transfer { byte[] data; int kind, attribute, count; }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<Integer, Account> byUserId = new HashMap<>();
    static final Map<Integer, String> verifyCodes = new HashMap<>();
    static final List<Domain> domains = new ArrayList<>();
    static final Map<Integer, Transfer> transfers = new LinkedHashMap<Integer, Transfer>() {
        protected boolean removeEldestEntry(Map.Entry<Integer, Transfer> e) { return size() > 64; }
    };
    static int nextHandle = 1;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 8);
            if (f.length < 7 || f[0].startsWith("#")) continue;
            Domain d = new Domain();
            d.owner = Integer.parseInt(f[0]);
            d.host = f[1];
            d.tag = f[2].charAt(0);
            d.password = f[3];
            d.created = packDate(LocalDate.parse(f[4]));
            d.expiry = packDate(LocalDate.parse(f[5]));
            d.status = Integer.parseInt(f[6]);
            d.message = f.length > 7 ? f[7] : "";
            domains.add(d);
        }
        for (int port = 1820; port < 1900; port++) {
            final DatagramSocket socket = new DatagramSocket(port);
            new Thread(() -> {
                byte[] buf = new byte[1500];
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                        synchronized (KcbServer.class) {
                            handle(socket, p.getAddress(), p.getPort(), Arrays.copyOf(buf, p.getLength()));
                        }
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        log("ready " + domains.size() + " domains");
    }

    static void handle(DatagramSocket socket, InetAddress from, int port, byte[] rq) throws IOException {
        byte[] reply;
        switch (rq[2] & 0xFF) {
            case 1: reply = fastCommand(rq, from); break;
            case 28: case 29: reply = optionCommand(rq); break;
            case 8: readFile(socket, from, port, rq); return;
            case 3: nextGroup(socket, from, port, rq); return;
            default: reply = reply(rq, 1, 6);
        }
        send(socket, from, port, reply);
    }

    static byte[] reply(byte[] rq, int status, int length) {
        byte[] r = new byte[length];
        r[1] = rq[1];
        r[2] = (byte) (rq[2] | 0x80);
        r[3] = (byte) status;
        r[4] = rq[4];
        r[5] = rq[5];
        return r;
    }

    static void send(DatagramSocket socket, InetAddress to, int port, byte[] r) throws IOException {
        int sum = 0;
        for (int i = 1; i < r.length; i++) sum += r[i] & 0xFF;
        r[0] = (byte) sum;
        socket.send(new DatagramPacket(r, r.length, to, port));
    }

    // ---- type 1: DDNS login and heartbeat
    static byte[] fastCommand(byte[] rq, InetAddress from) {
        if (rq[4] != 50) return reply(rq, 1, 6);
        if (rq[5] == 65) {
            String[] login = new String(rq, 6, rq.length - 6, StandardCharsets.US_ASCII).split("&", 2);
            for (int i = 0; i < domains.size(); i++) {
                Domain d = domains.get(i);
                if (!d.host.equalsIgnoreCase(login[0])) continue;
                if (login.length < 2 || !d.password.equals(login[1])) return reply(rq, 104, 6);
                d.online = true;
                byte[] r = reply(rq, 0, 20);
                MAPI.WORD_BUFF8(i + 1, 6, r); // the heartbeat block: the domain's number, then the period
                r[18] = PERIOD;
                return r;
            }
            return reply(rq, 30, 6);
        }
        if (rq[5] == 66) {
            int i = MAPI.BUFF8_WORD(6, rq) - 1;
            if (rq.length < 20 || i < 0 || i >= domains.size() || !domains.get(i).online || rq[18] != PERIOD)
                return reply(rq, 14, 6);
            Domain d = domains.get(i);
            d.ip = from.getAddress();
            d.updated = packDate(LocalDate.now());
            byte[] r = reply(rq, 0, 10);
            System.arraycopy(d.ip, 0, r, 6, 4);
            log("heartbeat " + d.host + " " + from.getHostAddress());
            return r;
        }
        return reply(rq, 1, 6);
    }

    // ---- types 28 and 29: account commands, payload from byte 24
    static byte[] optionCommand(byte[] rq) {
        rq = Arrays.copyOf(rq, 1460); // what a command leaves out reads as 0
        int command = rq[4] & 0xFF;
        if (command == 97) {
            Account a = byUserId.get(MAPI.BUFF8_DWORD(24, rq));
            if (a == null || !loggedIn(rq, a.userId)) return reply(rq, 14, 6);
            byte[] r = reply(rq, 0, 1400);
            // the balance at 146..149 stays 0: nothing here pays in
            int p = 204;
            String[] fields = {"用户" + a.userId, "", "", a.kind == 2 ? a.name : "", a.kind == 2 ? "" : a.name};
            for (String field : fields) p += MAPI.SET_KBA_STRING_BUFF8(250, field, p, r);
            return Arrays.copyOf(r, p);
        }
        if (command != 2 && command != 62 && command != 7) return reply(rq, 1, 6);
        int status = checkVerify(rq);
        if (status != 0) return reply(rq, status, 6);
        String password = MAPI.FIX_NET_NAME_DECODE(9, 24 + 26, rq);
        int userId = MAPI.BUFF8_DWORD(24 + 44, rq);
        if (command == 7) {
            Account a = byUserId.get(userId);
            if (a == null) return reply(rq, 103, 6);
            if (!a.password.equals(password)) return reply(rq, 104, 6);
            a.password = MAPI.FIX_NET_NAME_DECODE(9, 24 + 35, rq);
            return reply(rq, 0, 6);
        }
        int kind = rq[5] & 0x7F;
        String name = kind == 2 ? MAPI.FIX_NET_NAME_DECODE(18, 32, rq)
                : kind == 1 ? ascii(rq, 32, 18) : Integer.toUnsignedString(MAPI.BUFF8_DWORD(32, rq));
        Account a = accounts.get(kind + name);
        if (command == 62) {
            if (a != null) return reply(rq, 102, 6);
            if (byUserId.containsKey(userId)) return reply(rq, 113, 6);
            a = new Account();
            a.name = name;
            a.kind = kind;
            a.userId = userId;
            a.password = password;
            accounts.put(kind + name, a);
            byUserId.put(userId, a);
            log("register " + userId + " " + name);
            return reply(rq, 0, 6);
        }
        if (a == null) return reply(rq, 103, 6);
        if (!a.password.equals(password)) return reply(rq, 104, 6);
        a.session = random.nextInt();
        byte[] r = reply(rq, 0, 24);
        MAPI.DWORD_BUFF8(a.userId, 7, r);
        MAPI.DWORD_BUFF8(a.session, 16, r);
        return r;
    }

    // the verify id and its code work once, whatever the answer
    static int checkVerify(byte[] rq) {
        String code = verifyCodes.remove(MAPI.BUFF8_WORD(24 + 6, rq));
        if (code == null) return 100;
        return code.equals(ascii(rq, 24, 6)) ? 0 : 101;
    }

    static boolean loggedIn(byte[] rq, int userId) {
        Account a = byUserId.get(MAPI.BUFF8_DWORD(7, rq));
        return a != null && a.userId == userId && a.session == MAPI.BUFF8_DWORD(16, rq);
    }

    static String ascii(byte[] b, int from, int max) {
        int n = 0;
        while (n < max && b[from + n] != 0) n++;
        return new String(b, from, n, StandardCharsets.US_ASCII);
    }

    // ---- types 8 and 3: files sent in groups of 4 packets
    static void readFile(DatagramSocket socket, InetAddress from, int port, byte[] rq) throws IOException {
        Transfer t = new Transfer();
        t.kind = rq[4] & 0xFF;
        if (t.kind == 1) {
            verifyCodes.remove(MAPI.BUFF8_WORD(40, rq));
            do t.attribute = 1 + random.nextInt(32767); while (verifyCodes.containsKey(t.attribute));
            String code = String.format("%04d", random.nextInt(10000));
            verifyCodes.put(t.attribute, code);
            t.data = picture(code);
            log("verify " + t.attribute + " " + code);
        } else if (t.kind == 33) {
            int owner = MAPI.BUFF8_DWORD(36, rq);
            if (!loggedIn(rq, owner)) {
                send(socket, from, port, reply(rq, 14, 8));
                return;
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(new byte[512]);
            for (Domain d : domains) {
                if (d.owner == owner) {
                    file.write(record(d));
                    t.count++;
                }
            }
            t.data = file.toByteArray();
        } else {
            send(socket, from, port, reply(rq, 15, 8));
            return;
        }
        int handle = nextHandle++;
        transfers.put(handle, t);
        sendGroup(socket, from, port, handle, t, 0, 0);
    }

    static void nextGroup(DatagramSocket socket, InetAddress from, int port, byte[] rq) throws IOException {
        int handle = MAPI.BUFF8_DWORD(10, rq);
        Transfer t = transfers.get(handle);
        if (t == null) send(socket, from, port, reply(rq, 15, 8));
        else sendGroup(socket, from, port, handle, t, MAPI.BUFF8_WORD(6, rq), rq[5] & 0x0F);
    }

    // packet 0 carries the 43-byte header, the others an 8-byte one; mask 0 sends the whole group
    static void sendGroup(DatagramSocket socket, InetAddress from, int port, int handle, Transfer t, int group, int mask) throws IOException {
        int first = PACKET_MAX - HEAD_LEN, next = PACKET_MAX - 8;
        int last = t.data.length <= first ? 0 : (t.data.length - first + next - 1) / next;
        for (int i = 0; i < 4; i++) {
            int k = group * 4 + i;
            if (k > last || (mask != 0 && (mask & (1 << i)) == 0)) continue;
            int head = k == 0 ? HEAD_LEN : 8;
            int start = k == 0 ? 0 : first + (k - 1) * next;
            int length = Math.min(t.data.length - start, PACKET_MAX - head);
            byte[] p = new byte[head + length];
            p[2] = (byte) 0x82;
            p[4] = (byte) t.kind;
            p[5] = (byte) (i | (k == last ? 0x80 : 0));
            MAPI.WORD_BUFF8(group, 6, p);
            if (k == 0) {
                p[10] = HEAD_LEN;
                MAPI.DWORD_BUFF8(handle, 11, p);
                MAPI.DWORD_BUFF8(t.attribute, 19, p);
                MAPI.DWORD_BUFF8(t.count, 23, p);
                MAPI.DWORD_BUFF8(t.data.length, 27, p);
                MAPI.DWORD_BUFF8(packDate(LocalDate.now()), 31, p);
                MAPI.DWORD_BUFF8(LocalTime.now().toSecondOfDay() / 2, 35, p);
            }
            System.arraycopy(t.data, start, p, head, length);
            send(socket, from, port, p);
        }
    }

    static byte[] record(Domain d) {
        byte[] r = new byte[512];
        MAPI.WORD_BUFF8(d.created, 10, r);
        MAPI.WORD_BUFF8(d.updated, 12, r);
        MAPI.WORD_BUFF8(d.expiry, 14, r);
        System.arraycopy(d.ip, 0, r, 16, 4);
        r[40] = (byte) d.tag;
        MAPI.FIX_NET_NAME_ENCODE(12, d.host, 41, r);
        r[61] = (byte) d.status;
        if (d.status != 0) MAPI.STRING_BUFF8(d.message + "\0", 64, r);
        return r;
    }

    static int packDate(LocalDate date) {
        return (date.getYear() - 2010) * 372 + (date.getMonthValue() - 1) * 31 + date.getDayOfMonth() - 1;
    }

    // the code drawn as seven-segment digits, so that no font is needed
    static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    static final int[][] SEGMENTS = {{3, 4, 12, 3}, {15, 7, 3, 12}, {15, 22, 3, 12}, {3, 34, 12, 3}, {0, 22, 3, 12}, {0, 7, 3, 12}, {3, 19, 12, 3}};

    static byte[] picture(String code) throws IOException {
        BufferedImage image = new BufferedImage(104, 42, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.fillRect(0, 0, 104, 42);
        g.setColor(Color.BLACK);
        for (int d = 0; d < 4; d++) {
            for (int s = 0; s < 7; s++) {
                int[] r = SEGMENTS[s];
                if ((DIGITS[code.charAt(d) - '0'] & (1 << s)) != 0) g.fillRect(8 + d * 24 + r[0], r[1], r[2], r[3]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
