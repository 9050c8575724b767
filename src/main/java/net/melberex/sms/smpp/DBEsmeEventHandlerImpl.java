/*
 * Tracks submitted messages from sequence number to SMSC message id to delivery receipt using two
 * concurrent maps. handleSubmit stores by sequence number. handleSubmitResponse moves the message
 * to the message-id map only on ESME_ROK. handleDLR removes it when the receipt arrives. The
 * constructor declares SQLException but does no work.
 */
package net.melberex.sms.smpp;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.Data;

public class DBEsmeEventHandlerImpl implements EsmeEventHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(DBEsmeEventHandlerImpl.class);

  /**
   * Filled by handleSubmit and drained by handleSubmitResponse, one entry per outstanding
   * submit_sm.
   */
  private final Map<Integer, Message> sequence2Message = new ConcurrentHashMap<>();
  /**
   * Filled only for accepted submits and drained by the keyed handleDLR.
   */
  private final Map<String, Message> messageId2Message = new ConcurrentHashMap<>();

  public DBEsmeEventHandlerImpl() throws SQLException {
  }

  @Override
  public void handleSubmitResponse(final int seqN, final int cStatus, final String messageId) {
    if (this.sequence2Message.containsKey(seqN)) {
      // Another thread may have removed the key since containsKey; the null check below handles
      // that.
      final Message message = this.sequence2Message.remove(seqN);
      if (null == message) {
        LOGGER.warn(
            "Handling submit response: missing message for sequence number is {}, command status is {}, message id is {}",
            seqN, cStatus, messageId);
      } else if (Data.ESME_ROK == cStatus) {
        LOGGER.trace(
            "Handling submit response: sequence number is {}, message id is {} and message was {}",
            seqN, messageId, message.getId());
        // A non-OK status skips this step, so no receipt can later be matched to that message.
        this.messageId2Message.put(messageId, message);
      } else {
        LOGGER.warn(
            "Handling submit error response: sequence number is {}, command status is {}, message id is {} and message was {}",
            seqN, cStatus, messageId, message.getId());
      }
    } else {
      LOGGER.trace("Handling submit response: there is no cache reference for sequence {}", seqN);
    }
  }

  @Override
  public void handleDLR(final String messageId, final String dlr) {
    LOGGER.trace("Handling delivery: message id is {} and DLR message is {}", messageId, dlr);
    // A repeated receipt for the same id finds no entry and is logged as missing.
    final Message message = this.messageId2Message.remove(messageId);
    if (null == message) {
      LOGGER.warn(
          "Handling delivery: message is missing for message id {} and DLR message {}",
          messageId, dlr);
    } else {
      LOGGER.warn(
          "Handling delivery: message is {} for message id {} and DLR message {}",
          message, messageId, dlr);
    }
  }

  @Override
  public void handleDLR(final String dlr) {
    // No lookup is possible without a message id, so this overload only logs.
    LOGGER.trace("Handling delivery: DLR message is {}", dlr);
  }

  @Override
  public void handleSubmit(final int seqN, final Message message) {
    LOGGER.trace("Handling submit: sequence number is {} and message is {}", seqN, message);
    // A reused sequence number replaces the earlier message still waiting for its response.
    this.sequence2Message.put(seqN, message);
  }

}
