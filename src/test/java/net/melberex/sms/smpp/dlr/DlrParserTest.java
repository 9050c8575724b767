/*
 * Checks that TeltechDlrParser and TuMundoDlrParser read the id, status and done date from the
 * same receipt layout. They differ only in the done date: Teltech wants twelve digits down to the
 * second, and TuMundo wants ten digits down to the minute. A done date of the other length, or
 * none at all, throws ParseException from getDoneDate.
 */
package net.melberex.sms.smpp.dlr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import net.melberex.sms.smpp.dlr.impl.TeltechDlrParser;
import net.melberex.sms.smpp.dlr.impl.TuMundoDlrParser;

import org.junit.jupiter.api.Test;

class DlrParserTest {

  /**
   * %1$s fills the submit date and the done date with the same digits.
   */
  private static final String RECEIPT = "id:Smsc2001 sub:001 dlvrd:001 submit date:%1$s done date:%1$s stat:DELIVRD err:000 text:x";

  @Test
  void readsIdStatusAndDoneDateInTheParsersPattern() throws ParseException {
    final AbstractDlrParserImpl teltech = new TeltechDlrParser(String.format(RECEIPT, "261217101530"));
    assertEquals("Smsc2001", teltech.getId());
    assertEquals("DELIVRD", teltech.getStatus());
    assertEquals(date(30), teltech.getDoneDate());
    // "2612171015" has no seconds field, so it must equal date(0), which is 10:15:00.
    assertEquals(date(0), new TuMundoDlrParser(String.format(RECEIPT, "2612171015")).getDoneDate());
  }

  @Test
  void refusesADoneDateThatDoesNotFitThePattern() {
    assertThrows(ParseException.class, () -> new TeltechDlrParser(String.format(RECEIPT, "2612171015")).getDoneDate());
    assertThrows(ParseException.class, () -> new TuMundoDlrParser(String.format(RECEIPT, "261217101530")).getDoneDate());
    assertThrows(ParseException.class, () -> new TuMundoDlrParser("id:Smsc2001 stat:DELIVRD").getDoneDate());
  }

  /**
   * Built in the system's default time zone, so the asserts hold only as long as the parsers read
   * the digits in that zone too.
   */
  private static Date date(final int second) {
    return Date.from(LocalDateTime.of(2026, 12, 17, 10, 15, second).atZone(ZoneId.systemDefault()).toInstant());
  }

}
