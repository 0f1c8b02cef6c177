// The SDK's MDDNS jobs as an app runs them. Usage, from the project folder:
//   java -cp target/classes examples/DdnsExample.java ACCOUNT PASSWORD USER_ID DOMAIN DOMAIN_PASSWORD
// The verify-code pictures are written to target/example/verifyCode.png; type the code shown there.
import com.cyviro.sdk.MDDNS;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DdnsExample {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Released by the first listener report with code 66, the report KcbDomainTest expects
        // first after a DDNS login; the wait near the end prints "ok" if it came within 15 seconds
        // and "none" if not.
        final CountDownLatch heartbeat = new CountDownLatch(1);
        MDDNS.MessageListener(new MDDNS.MessageListener() {
            public void putListener(int code, String recvFromServer1, String recvFromServer2) {
                System.out.println("listener: " + code + " " + recvFromServer1 + " " + recvFromServer2);
                if (code == 66) heartbeat.countDown();
            }
        });
        // INITIALIZE takes the folder as a prefix ending in '/', as the tests pass theirs, and the
        // verify-code pictures are saved into it, so it is created first.
        new File("target/example").mkdirs();
        MDDNS.INITIALIZE(0, "target/example/", "example", "device");

        // Each verify code serves one request: READ_VERIFY_CODE_FILE fetches a new picture and
        // returns its path, and the in.readLine() inside the next call runs before that request is
        // sent.
        System.out.print("verify code in " + MDDNS.READ_VERIFY_CODE_FILE() + ": ");
        System.out.println("register: " + MDDNS.REGISTER_NEW_MANAGE(args[0], args[1], in.readLine(), Integer.parseInt(args[2]), 0));
        System.out.print("verify code in " + MDDNS.READ_VERIFY_CODE_FILE() + ": ");
        System.out.println("login: " + MDDNS.MANAGE_LOGIN_SERVER(args[0], args[1], in.readLine()));
        String[] info = {"user id", "balance", "nickname", "e-mail", "phone"};
        for (int i = 0; i < info.length; i++) System.out.println(info[i] + ": " + MDDNS.GET_MANAGE_INFO(i));

        String[] item = {"domain", "created", "updated", "expires", "address", "time", "review", "message"};
        // Returned 12 for eleven domains in KcbDomainTest, where index 11 gives an empty name,
        // hence blocks - 1; before a login it returns 0 and the loop does nothing.
        int blocks = MDDNS.READ_USER_INFO_FILE();
        for (int index = 0; index < blocks - 1; index++) {
            for (int id = 0; id < item.length; id++) System.out.println(index + " " + item[id] + ": " + MDDNS.GET_USER_ITEM(index, id));
        }

        System.out.println("DDNS login: " + MDDNS.DOMAIN_NAME_ANALYZE(args[3], args[4]));
        System.out.println("heartbeat: " + (heartbeat.await(15, TimeUnit.SECONDS) ? "ok" : "none"));
        // Ends the SDK's threads, which SdkStartTest checks after a close.
        MDDNS.SYSTEM_CLOSE();
    }
}
