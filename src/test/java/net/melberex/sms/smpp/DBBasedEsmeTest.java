/*
 * Runs DBBasedEsme's main on its own thread against a simulated SMSC and a freshly created test
 * database, then checks that only the rows queued with 27 and a 569 number get a SENT_DATE and
 * reach the SMSC as submits. It also checks that a row queued while the ESME runs is picked up.
 * Interrupting the thread ends main, leaves no "pool-" thread behind and closes every SMSC
 * processor.
 */
package net.melberex.sms.smpp;

import static java.util.stream.Collectors.toSet;
import static net.melberex.sms.TestDatabase.await;
import static net.melberex.sms.TestDatabase.awaitRow;
import static net.melberex.sms.TestDatabase.queue;
import static net.melberex.sms.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import net.melberex.sms.Smsc;
import net.melberex.sms.TestDatabase;

import org.junit.jupiter.api.Test;

class DBBasedEsmeTest {

  @Test
  void submitsTheMessagesOfItsRouteTo569MarksThemSentAndUnbindsWhenInterrupted() throws Exception {
    final Smsc smsc = new Smsc();
    TestDatabase.create();
    queue("a", 27, "56911111111", "Primero");
    queue("b", 27, "56222222222", "Fijo");
    queue("c", 30, "56933333333", "Otra ruta");
    // main blocks until interrupted, so it gets its own thread; the checked exceptions are wrapped
    // so the lambda fits Runnable.
    final Thread main = new Thread(() -> {
      try {
        DBBasedEsme.main(new String[] {"SmsDelivery"});
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    main.start();
    awaitRow("a", row -> null != row.get("SENT_DATE"));
    // Queued only after the first row is sent, so its SENT_DATE shows that the table is read again
    // while running.
    queue("d", 27, "56944444444", "Mientras corre");
    awaitRow("d", row -> null != row.get("SENT_DATE"));

    main.interrupt();
    // The ten-second join bounds the wait; isAlive then tells whether the interrupt really ended
    // main.
    main.join(10_000);
    assertFalse(main.isAlive());
    // No thread of its scheduler is left to keep the JVM running.
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("pool-")));
    await(() -> 0 == smsc.processors.count());
    assertEquals(Set.of("56911111111 Primero", "56944444444 Mientras corre"), smsc.submits.values().stream()
        .map(submit -> submit.getDestAddr().getAddress() + " " + submit.getShortMessage()).collect(toSet()));
    assertNull(row("b").get("SENT_DATE"));
    assertNull(row("c").get("SENT_DATE"));
  }

}
