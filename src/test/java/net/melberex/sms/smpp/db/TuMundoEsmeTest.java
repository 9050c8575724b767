/*
 * Runs TuMundoEsme.main against a simulated SMSC and a fresh database with one queued row, and
 * waits until that row has a DONE_DATE. The row's STATUS must be DELIVRD, and its MESSAGE_ID must
 * key the SMSC's stored submit for the same number. DONE_DATE must lie between the start of the
 * test and now.
 */
package net.melberex.sms.smpp.db;

import static net.melberex.sms.TestDatabase.awaitRow;
import static net.melberex.sms.TestDatabase.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import net.melberex.sms.Smsc;
import net.melberex.sms.TestDatabase;

import org.junit.jupiter.api.Test;

class TuMundoEsmeTest {

  @Test
  void recordsTheMessageIdAndTheReceiptOfEachMessageItSubmits() throws Exception {
    final Smsc smsc = new Smsc();
    TestDatabase.create();
    queue("t1", 27, "56211111111", "Uno");
    // Truncated to the minute, since TuMundo receipts give the done date without seconds:
    // "2612171015" reads as 10:15:00. An unrounded start could otherwise fall after it.
    final LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);

    // Called on the test thread, so main has to return for the test to reach awaitRow.
    TuMundoEsme.main(new String[0]);
    final Map<String, Object> row = awaitRow("t1", r -> null != r.get("DONE_DATE"));

    assertEquals("DELIVRD", row.get("STATUS"));
    assertEquals("56211111111", smsc.submits.get(row.get("MESSAGE_ID")).getDestAddr().getAddress());
    final LocalDateTime doneDate = ((Timestamp) row.get("DONE_DATE")).toLocalDateTime();
    assertFalse(doneDate.isBefore(start));
    assertTrue(doneDate.isBefore(LocalDateTime.now()));
  }

}
