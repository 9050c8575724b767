/*
 * Drives DBSelfExpiringCacheEsmeEventHandlerImpl directly on two queued rows. Submits with
 * sequence numbers 1 and 2 are matched by their responses. Only the ESME_ROK response stores its
 * message id, and a later DAO.sent call on that row keeps the id. A receipt whose done date the
 * Teltech parser refuses writes no STATUS. With the two-argument handleDLR, the row is found by
 * the id argument "Smsc1", even though the receipt text carries id Smsc9.
 */
package net.melberex.sms.smpp.db.impl;

import static net.melberex.sms.TestDatabase.queue;
import static net.melberex.sms.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.Date;

import net.melberex.sms.TestDatabase;
import net.melberex.sms.bean.Address;
import net.melberex.sms.bean.NewMessage;
import net.melberex.sms.dao.DAO;
import net.melberex.sms.smpp.bean.Message;
import net.melberex.sms.smpp.db.cache.SelfExpiringCacheFactoryImpl;
import net.melberex.sms.smpp.dlr.impl.TeltechDlrParser;

import org.junit.jupiter.api.Test;
import org.smpp.Data;

class DBSelfExpiringCacheEsmeEventHandlerImplTest {

  @Test
  void recordsAcceptedSubmitsAndReadableReceiptsOnly() throws Exception {
    TestDatabase.create();
    queue("a", 27, "56911111111", "Aceptado");
    queue("b", 27, "56922222222", "Rechazado");
    // Takes a parser constructor, so each receipt text gets its own TeltechDlrParser.
    final DBSelfExpiringCacheEsmeEventHandlerImpl handler = new DBSelfExpiringCacheEsmeEventHandlerImpl(
        new SelfExpiringCacheFactoryImpl(), TeltechDlrParser::new);
    handler.handleSubmit(1, message("a"));
    handler.handleSubmit(2, message("b"));

    // Sequence number 1 ties this response to row "a" and 2 ties the next one to row "b"; only
    // ESME_ROK leads to a stored id.
    handler.handleSubmitResponse(1, Data.ESME_ROK, "Smsc1");
    handler.handleSubmitResponse(2, Data.ESME_RSUBMITFAIL, "Smsc2");
    assertEquals("Smsc1", row("a").get("MESSAGE_ID"));
    assertNull(row("b").get("MESSAGE_ID"));
    // The submit task's sent mark may come after the response: it keeps the message id.
    try (Connection conn = DAO.getDAO().getConnection()) {
      DAO.sent(conn, null, "a", new Date());
    }
    assertEquals("Smsc1", row("a").get("MESSAGE_ID"));

    // Its done date has ten digits, which TeltechDlrParser refuses with a ParseException, and the
    // test expects row "a" to stay without a status.
    handler.handleDLR("id:Smsc1 done date:2612171015 stat:UNDELIV");
    assertNull(row("a").get("STATUS"));
    handler.handleDLR("Smsc1", "id:Smsc9 done date:261217101530 stat:DELIVRD");
    assertEquals("DELIVRD", row("a").get("STATUS"));
  }

  /**
   * Only the sms code varies; it names the queued row each handler call should update.
   */
  private static Message message(final String smsCode) {
    return new Message(new NewMessage(smsCode, 27, new Address("5600"), new Address("569"), "x"));
  }

}
