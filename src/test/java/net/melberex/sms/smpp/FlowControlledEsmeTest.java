/*
 * Tests FlowControlledEsme against one simulated SMSC shared by both tests. The first test empties
 * the static SEMAPHORE of FlowControlledServerPDUEventListenerFactory, so a submit on another
 * thread blocks. A deliver_sm sent by the SMSC's first processor then adds a permit, and the
 * submit takes it. A permit comes back only after the SMSC has stored the submit. The second test
 * shows that binding with a wrong password throws an SmppException whose message starts with "Bind
 * refused".
 */
package net.melberex.sms.smpp;

import static net.melberex.sms.TestDatabase.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import net.melberex.sms.Smsc;
import net.melberex.sms.bean.Address;
import net.melberex.sms.bean.NewMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.smpp.SmppException;
import org.smpp.pdu.DeliverSM;
import org.smpp.smscsim.SimulatorPDUProcessor;

class FlowControlledEsmeTest {

  private static Smsc smsc;

  @BeforeAll
  static void startSmsc() throws IOException {
    smsc = new Smsc();
  }

  @Test
  void submitWaitsForAPermitAndKeepsItUntilADeliverSmGivesOneBack() throws Exception {
    final TestEsme esme = new TestEsme(smsc.properties.getProperty(Esme.PASSWORD));
    final Semaphore semaphore = FlowControlledServerPDUEventListenerFactory.SEMAPHORE;
    // The semaphore is static and outlives each test, so any permits left from earlier use are
    // removed first, making the submit wait.
    semaphore.drainPermits();
    final Thread submitter = new Thread(() -> {
      try {
        esme.submit(new net.melberex.sms.smpp.bean.Message(
            new NewMessage("f1", 27, new Address("5600"), new Address("56911111111"), "Espera")));
      } catch (SmppException | IOException e) {
        throw new IllegalStateException(e);
      }
    });
    submitter.start();
    // After one second the submitter is still alive and the SMSC holds no submit, which shows the
    // call is blocked and not merely slow.
    submitter.join(1000);
    assertTrue(submitter.isAlive());
    assertTrue(smsc.submits.isEmpty());

    // A deliver_sm from the SMSC gives the permit that the submit waits for.
    ((SimulatorPDUProcessor) smsc.processors.get(0)).serverRequest(new DeliverSM());
    submitter.join(10_000);
    assertFalse(submitter.isAlive());
    // The submitted message keeps its permit, and the receipt of its message gives one back.
    assertEquals(0, semaphore.availablePermits());
    await(() -> 1 == smsc.submits.size());
    await(() -> 1 == semaphore.availablePermits());
  }

  @Test
  void aBindWithAWrongPasswordIsRefused() {
    final SmppException refused = assertThrows(SmppException.class, () -> new TestEsme("wrong"));
    assertTrue(refused.getMessage().startsWith("Bind refused"));
  }

  /**
   * Binds with the SMSC's own address, port and system id, and only the password comes from the
   * caller.
   */
  private static final class TestEsme extends FlowControlledEsme {

    TestEsme(final String password) throws SmppException, IOException {
      super(smsc.properties.getProperty(Esme.SMSC_IP), Integer.parseInt(smsc.properties.getProperty(Esme.SMSC_PORT)),
          smsc.properties.getProperty(Esme.SYSTEM_ID), password.toCharArray());
    }

    @Override
    public Predicate<Message> getFilter() {
      return message -> true;
    }
  }

}
