/*
 * End-to-end test of SMSDeliveryClient against a local HTTPS service and the H2 queue. It creates
 * a throwaway certificate and serves it through the JDK's HttpsServer. It then points the client
 * at that server through system properties, queues rows on two routes and runs the client until it
 * returns. Last, it checks the exact query strings received and which rows got a sent date.
 */
package net.melberex.sms.client;

import static net.melberex.sms.TestDatabase.queue;
import static net.melberex.sms.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.melberex.sms.TestDatabase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class SMSDeliveryClientTest {

  @Test
  void sendsEachMessageOfItsRouteOnceUntilTheServiceAnswersBalanceIssue(@TempDir final Path dir) throws Exception {
    final Path keyStore = dir.resolve("localhost.p12");
    // keytool from the running JDK writes a self-signed localhost key pair into a PKCS12 store in
    // the temp directory; the SAN entry lets hostname checks for localhost pass.
    final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(KeyStore.getInstance(keyStore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
    final SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

    // The service accepts the first message and answers balance issue (5, with a newline) to the next.
    final List<String> calls = new CopyOnWriteArrayList<>();
    // Port 0 makes the system pick a free port, which is read back for the URL below.
    final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    server.createContext("/", exchange -> {
      calls.add(exchange.getRequestURI().getQuery());
      // The size already counts this call, so the first request gets "1" and each later request
      // gets "5\n".
      final byte[] body = (calls.size() < 2 ? "1" : "5\n").getBytes();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The same store serves as trust store, so the default SSL context, once created, accepts the
    // self-signed certificate.
    System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    // URL template under the property urk; the expected queries below show its four %s filled with
    // user, password, destination and text, form-encoded.
    System.setProperty("urk", "https://localhost:" + server.getAddress().getPort() + "/sms?user=%s&password=%s&to=%s&text=%s");

    TestDatabase.create();
    // Rows a and b share route 30 and c is on 27; only route 30's rows are expected at the
    // service.
    queue("a", 30, "56911111111", "Canción de prueba");
    queue("b", 30, "56922222222", "Hola");
    queue("c", 27, "56933333333", "Otra ruta");

    // Runs the client on another thread and fails the test if run has not returned within 60
    // seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new SMSDeliveryClient().run());
    server.stop(0);

    // The order is checked too, a before b; the accent of Canción is expected to be stripped and
    // the spaces sent as +.
    assertEquals(List.of("user=sms_user&password=PASSWORD_PLACEHOLDER&to=56911111111&text=Cancion+de+prueba",
        "user=sms_user&password=PASSWORD_PLACEHOLDER&to=56922222222&text=Hola"), calls);
    assertNotNull(row("a").get("SENT_DATE"));
    // b is marked sent even though the service answered 5 to it.
    assertNotNull(row("b").get("SENT_DATE"));
    // c is on another route, so it stays unsent.
    assertNull(row("c").get("SENT_DATE"));
  }

}
