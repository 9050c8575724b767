/*
 * Sends pending SMS messages through an HTTPS web service in an endless polling loop. run
 * repeatedly asks DAO for the messages of a configured route and passes each text and destination
 * target to executeCall. executeCall builds a GET URL from the configured template and
 * credentials, reads the service's numeric reply and maps it to an OutputCode. The shared flag
 * m_keepRunning is cleared by executeCall on credential or balance replies and on some setup
 * failures, which ends run after the current batch. Settings come from system properties read once
 * at class load.
 */
package net.melberex.sms.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.melberex.sms.dao.DAO;

public class SMSDeliveryClient {

    /**
     * Checked only at the top of each loop pass, so clearing it mid-batch still lets the remaining
     * messages of that batch be sent.
     */
    private boolean m_keepRunning = true;
    private static final Logger LOGGER = Logger.getLogger(SMSDeliveryClient.class.getName());

    /**
     * A non-numeric "route" property throws NumberFormatException during class initialisation.
     */
    private static final int CODE_RUTA = Integer.parseInt(System.getProperty("route", "30"));
    private static final String USERNAME = System.getProperty("username", "sms_user");
    private static final String PASSWORD = System.getProperty("password", "PASSWORD_PLACEHOLDER");

    /**
     * The four %s slots are filled in order with user, password, encoded destination and encoded
     * text.
     */
    protected static final String URI = System.getProperty("urk", "https://203.0.113.10/smsR/sms/wservice/web_servidor.php?user=%s&password=%s&to=%s&text=%s");

    public static void main(String[] args) throws Exception {
        new SMSDeliveryClient().run();
    }

    public void run() {
        // Exceptions are logged and the loop asks for the next batch straight away; only
        // executeCall clearing m_keepRunning ends it.
        while (m_keepRunning) {
            try {
                DAO.getDAO().getSMSList(CODE_RUTA, 1).forEach((newMessage) -> {
                    executeCall(newMessage.getMessage(), newMessage.getDestination().getTarget());
                });
            } catch (SQLException sqle) {
                LOGGER.log(Level.SEVERE, "Unexpected DB exception", sqle);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unexpected exception", e);
            }
        }
    }

    protected static final TrustManager[] TRUST_ALL_CERTS_TRUSTMANAGER = new TrustManager[]{
        new X509TrustManager() {

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }

        }
    };

    protected OutputCode executeCall(String rawMessage, String destination) {
        /*
            1: Todo Ok
            3: Error
            4: Problemas de acceso. Compruebe su user/password.
            5: Saldo insuficiente
         */
        OutputCode ret = OutputCode.UnknownOutputCode;
        try {
            // NFD splits accented letters into a base letter plus a combining mark, and the regex
            // drops the marks, so "canción" becomes "cancion" before URL encoding, which also
            // turns spaces into "+".
            final String encodedMessage = URLEncoder.encode(Normalizer.normalize(rawMessage, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", ""), "UTF-8");
            final String url = String.format(URI, USERNAME, PASSWORD, URLEncoder.encode(destination, "UTF-8"), encodedMessage);
            // The cast fails with ClassCastException for a non-https URL; that is not caught here
            // and reaches the generic catch in run.
            final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            synchronized (connection) {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key and trust manager arguments make the context use the JVM defaults.
                sslContext.init(null, null, new java.security.SecureRandom());
                connection.setSSLSocketFactory(sslContext.getSocketFactory());

                try (final InputStream inputStream = connection.getInputStream()) {
                    // The \A delimiter makes the whole response body a single token; an empty body
                    // yields "", which forCode maps to UnknownOutputCode.
                    final Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
                    final String result = scanner.hasNext() ? scanner.next() : "";
                    final OutputCode outputCode = OutputCode.forCode(result);
                    ret = outputCode;

                    switch (outputCode) {
                        case BALANCE_ISSUE:
                            LOGGER.severe("Balance issue. Check balance");
                            m_keepRunning = false;
                            break;
                        case AUTHENTICATION_ISSUE:
                            LOGGER.severe("Authentication issue. Check credentials");
                            m_keepRunning = false;
                            break;
                        case UnknownOutputCode:
                            LOGGER.warning(String.format("Unexpected output {%s}", result));
                            break;
                        case OK:
                        case ERROR:
                        default:
                            break;
                    }

                    LOGGER.finest(String.format("Result was {%s} while sending message {%s} to {%s}", outputCode.name(), encodedMessage, destination));
                }
            }

        } catch (UnsupportedEncodingException uee) {
            LOGGER.log(Level.WARNING, "Unexpected encoding exception", uee);
        } catch (MalformedURLException mue) {
            // Malformed URL, missing TLS algorithm and key management failures stop the polling
            // loop, whereas encoding and IO failures leave it running; in every caught case the
            // method returns UnknownOutputCode.
            m_keepRunning = false;
            LOGGER.log(Level.WARNING, "Unexpected malformed URL exception", mue);
        } catch (IOException ioe) {
            LOGGER.log(Level.WARNING, "Unexpected IO exception", ioe);
        } catch (NoSuchAlgorithmException nsae) {
            m_keepRunning = false;
            LOGGER.log(Level.WARNING, "Unexpected algorithm exception", nsae);
        } catch (KeyManagementException kme) {
            m_keepRunning = false;
            LOGGER.log(Level.WARNING, "Unexpected key management exception", kme);
        }
        return ret;
    }

    /**
     * Maps the service's numeric reply to a result; UnknownOutputCode (-1) covers anything that
     * matches no listed code.
     */
    enum OutputCode {
        UnknownOutputCode(-1),
        OK(1),
        ERROR(3),
        AUTHENTICATION_ISSUE(4),
        BALANCE_ISSUE(5);

        private final int m_code;

        OutputCode(int _code) {
            m_code = _code;
        }

        public int getCode() {
            return m_code;
        }

        public static OutputCode forCode(String _code) {
            try {
                // Trimming lets a reply such as "1\n" parse as 1 and map to OK; non-numeric text
                // gives UnknownOutputCode.
                return forCode(Integer.parseInt(_code.trim()));
            } catch (NumberFormatException nfe) {
                return UnknownOutputCode;
            }
        }

        public static OutputCode forCode(int _code) {
            // Linear search over all constants; an unlisted number such as 2 falls through to
            // UnknownOutputCode.
            for (OutputCode ec : OutputCode.values()) {
                if (ec.getCode() == _code) {
                    return ec;
                }
            }
            return UnknownOutputCode;
        }
    }

}
