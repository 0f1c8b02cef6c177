package com.cyviro.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Test helper: the SDK started as an app starts it, against the stand-in server of stubs/kcb-server.
final class StandIn {
    static void start(File dir) {
        assertNotNull(System.getProperty("cyviro.server"),
                "these tests need the stand-in KCB server: run them under stubs/kcb-server");
        MDDNS.INITIALIZE(0, dir.getPath() + "/", "test", "device");
    }

    // a new verify-code picture; its code is read off the line the stand-in logs for it
    static String verifyCode() throws IOException {
        assertTrue(MDDNS.READ_VERIFY_CODE_FILE().endsWith("verifyCode.png"));
        byte[] id = new byte[2];
        MKCB.CopyVerifyCode(0, id);
        String code = null;
        for (String line : Files.readAllLines(Paths.get("target/kcb-server.log"))) {
            if (line.startsWith("verify " + MAPI.BUFF8_WORD(0, id) + " ")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        assertNotNull(code);
        return code;
    }

    // the threads running code of the named classes after up to 5 seconds
    static List<String> threadsLeft(String classes) throws InterruptedException {
        List<String> left = new ArrayList<String>();
        for (int i = 0; i < 50; i++) {
            left.clear();
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (e.getKey() == Thread.currentThread()) continue;
                for (StackTraceElement frame : e.getValue()) {
                    if (frame.getClassName().startsWith(classes)) {
                        left.add(frame.getClassName());
                        break;
                    }
                }
            }
            if (left.isEmpty()) break;
            Thread.sleep(100);
        }
        return left;
    }

    // the files this process holds open under the given path
    static List<String> filesOpen(String path) {
        List<String> open = new ArrayList<String>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith(path)) open.add(target);
            } catch (IOException e) {
            }
        }
        return open;
    }
}
