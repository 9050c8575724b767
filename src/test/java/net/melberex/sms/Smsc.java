/*
 * Starts an SMSC inside the test JVM for the ESME under test to bind to. Construction reads the
 * port from esme.properties and wires a message store that also records each submit. It also wires
 * a receipt sender whose deliveries are delayed, then starts listening. The public fields let
 * tests inspect the recorded submits and the group of connected session processors afterwards.
 */
package net.melberex.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.melberex.sms.smpp.Esme;

import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessor;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessorFactory;
import org.smpp.smscsim.util.Table;

/**
 * The SMSC simulator of opensmpp-sim on the port of esme.properties, with the users of
 * stubs/users.txt. It keeps each submit_sm by the message id it gave, and holds each receipt back
 * a second more, so that it never comes before the submit response.
 */
public final class Smsc {

  public final Properties properties = new Properties();
  public final Map<String, SubmitSM> submits = new ConcurrentHashMap<>();
  public final PDUProcessorGroup processors = new PDUProcessorGroup();

  public Smsc() throws IOException {
    try (InputStream propertiesStream = Smsc.class.getClassLoader().getResourceAsStream(Esme.ESME_PROPERTIES)) {
      properties.load(propertiesStream);
    }
    final ShortMessageStore store = new ShortMessageStore() {
      @Override
      public synchronized void submit(final SubmitSM message, final String messageId, final String systemId)
          throws UnsupportedEncodingException {
        super.submit(message, messageId, systemId);
        // Keyed by the message id the simulator assigned, so a test can look up the submit behind
        // a MESSAGE_ID value in the table.
        submits.put(messageId, message);
      }
    };
    final DeliveryInfoSender receipts = new DeliveryInfoSender() {
      @Override
      public void submit(final PDUProcessor processor, final SubmitSM submitRequest, final String messageId) {
        // delayedExecutor runs the stock submit one second later on the common fork-join pool, so
        // this call returns at once to the processor thread.
        CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS)
            .execute(() -> super.submit(processor, submitRequest, messageId));
      }
    };
    // The sender works on its own thread, started before the listener accepts any session.
    receipts.start();
    // The second argument makes the listener accept connections on its own thread, so start
    // returns and the constructor does not block.
    final SMSCListenerImpl listener = new SMSCListenerImpl(Integer.parseInt(properties.getProperty(Esme.SMSC_PORT)), true);
    listener.setPDUProcessorFactory(new SimulatorPDUProcessorFactory(processors, store, receipts, new Table("stubs/users.txt")));
    listener.start();
  }

}
