/*
 * Correlates each submit with its submit_sm_resp and its delivery receipt through two concurrent
 * maps. It logs the full message, not just its id, at info level. handleSubmit keys by sequence
 * number. handleSubmitResponse moves accepted messages to a map keyed by message id. handleDLR
 * removes them from that map when the receipt comes back.
 */
package net.melberex.sms.smpp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.Data;

public class DefaultEsmeEventHandlerImpl implements EsmeEventHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEsmeEventHandlerImpl.class);

  /**
   * One entry per submit still waiting for its response, keyed by sequence number.
   */
  private final Map<Integer, Message> sequence2Message = new ConcurrentHashMap<>();
  /**
   * Accepted messages waiting for a delivery receipt, keyed by the SMSC message id.
   */
  private final Map<String, Message> messageId2Message = new ConcurrentHashMap<>();

  public DefaultEsmeEventHandlerImpl() {
  }

  @Override
  public void handleSubmitResponse(final int seqN, final int cStatus, final String messageId) {
    if (this.sequence2Message.containsKey(seqN)) {
      // The null case arises if a concurrent caller removed the same sequence number after
      // containsKey.
      final Message message = this.sequence2Message.remove(seqN);
      if (null == message) {
        LOGGER.warn(
            "Handling submit response: missing message for sequence number is {}, command status is {}, message id is {}",
            seqN, cStatus, messageId);
      } else if (Data.ESME_ROK == cStatus) {
        LOGGER.info(
            "Handling submit response: sequence number is {}, message id is {} and message was {}",
            seqN, messageId, message);
        // Only ESME_ROK responses reach this map; other statuses are logged and the message is
        // forgotten.
        this.messageId2Message.put(messageId, message);
      } else {
        LOGGER.warn(
            "Handling submit error response: sequence number is {}, command status is {}, message id is {} and message was {}",
            seqN, cStatus, messageId, message);
      }
    } else {
      LOGGER.trace("Handling submit response: there is no cache reference for sequence {}", seqN);
    }
  }

  @Override
  public void handleDLR(final String messageId, final String dlr) {
    LOGGER.info("Handling delivery: message id is {} and DLR message is {}", messageId, dlr);
    // Removal makes each message match at most one receipt.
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
    // Receipts carrying only text are logged and not matched.
    LOGGER.info("Handling delivery: DLR message is {}", dlr);
  }

  @Override
  public void handleSubmit(final int seqN, final Message message) {
    LOGGER.info("Handling submit: sequence number is {} and message is {}", seqN, message);
    // Must run before the response for seqN arrives, otherwise handleSubmitResponse finds no
    // entry.
    this.sequence2Message.put(seqN, message);
  }

}
