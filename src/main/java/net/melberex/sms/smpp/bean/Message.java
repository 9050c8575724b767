/*
 * Wraps a NewMessage so the SMPP side reads a database row through the Message interface. The id
 * is the row's SMS_CODE, which lets DAO.sent find the row again. The addresses are the Address
 * targets.
 */
package net.melberex.sms.smpp.bean;

import net.melberex.sms.bean.NewMessage;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Adapts a database row to Message; the encoding is always ISO8859_1.
 */
public class Message implements net.melberex.sms.smpp.Message {

  NewMessage nm;

  public Message(NewMessage nm) {
    this.nm = nm;
  }

  @Override
  public String getId() {
    return nm.getSmsCode();
  }

  @Override
  public String getSourceAddress() {
    return nm.getSource().getTarget();
  }

  @Override
  public String getDestinationAddress() {
    return nm.getDestination().getTarget();
  }

  @Override
  public String getContent() {
    return nm.getMessage();
  }

  @Override
  public String getEncoding() {
    // Passed to SubmitSM.setShortMessage as the charset used to encode the text.
    return "ISO8859_1";
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

}
