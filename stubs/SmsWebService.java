// Stand-in, no part of the product: the SMS provider's HTTPS web service, for local runs of
// SMSDeliveryClient. It answers 1 (sent), 3 (error: no destination or text), 4 (access: wrong
// user or password) or 5 (balance: none left), and prints each message it accepts.
// Run with: java -Dport=8443 -Dkeystore=target/stub.p12 -Dstorepass=changeit -Duser=sms_user
//   -Dpassword=secret -Dbalance=100 stubs/SmsWebService.java
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SmsWebService {

    public static void main(String[] args) throws Exception {
        final char[] storePass = System.getProperty("storepass", "changeit").toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("keystore", "target/stub.p12"))) {
            keyStore.load(in, storePass);
        }
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, storePass);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        final String user = System.getProperty("user", "sms_user");
        final String password = System.getProperty("password", "secret");
        final AtomicInteger balance = new AtomicInteger(Integer.getInteger("balance", 100));
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.getInteger("port", 8443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            final Map<String, String> query = new HashMap<>();
            final String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : null == rawQuery ? new String[0] : rawQuery.split("&")) {
                final String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            final String to = query.getOrDefault("to", "");
            final String text = query.getOrDefault("text", "");
            final String code;
            if (!user.equals(query.get("user")) || !password.equals(query.get("password"))) {
                code = "4";
            } else if (to.isEmpty() || text.isEmpty()) {
                code = "3";
            } else if (balance.getAndUpdate(left -> Math.max(0, left - 1)) <= 0) {
                code = "5";
            } else {
                System.out.println("Accepted for " + to + ": " + text);
                code = "1";
            }
            final byte[] body = code.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("SMS web service stand-in listening on https://localhost:" + server.getAddress().getPort());
    }

}
