/*
 * Tracks submitted messages across the two stages of an SMPP exchange. handleSubmit caches a
 * message under its sequence number. handleSubmitResponse then moves it to a map keyed by the SMSC
 * message id, but only when the response status is ESME_ROK. handleDLR(messageId, dlr) finally
 * removes it from that map. Both maps are concurrent, so the submitting thread and the listener
 * thread can touch them at once.
 */
package net.melberex.sms.smpp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.Data;

public class CacheEventHandlerImpl implements EsmeEventHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheEventHandlerImpl.class);

  /**
   * Holds messages from submit until their submit_sm_resp arrives; entries are removed in
   * handleSubmitResponse.
   */
  private final Map<Integer, Message> sequence2Message = new ConcurrentHashMap<>();
  /**
   * Holds accepted messages from submit_sm_resp until their delivery receipt; entries are removed
   * in handleDLR.
   */
  private final Map<String, Message> messageId2Message = new ConcurrentHashMap<>();

  public CacheEventHandlerImpl() {
  }

  @Override
  public void handleSubmitResponse(final int seqN, final int cStatus, final String messageId) {
    // The null branch below covers another thread removing the entry between containsKey and
    // remove.
    if (this.sequence2Message.containsKey(seqN)) {
      final Message message = this.sequence2Message.remove(seqN);
      if (null == message) {
        LOGGER.warn(
            "Handling submit response: missing message for sequence number is {}, command status is {}, message id is {}",
            seqN, cStatus, messageId);
      } else if (Data.ESME_ROK == cStatus) {
        LOGGER.trace(
            "Handling submit response: sequence number is {}, message id is {} and message was {}",
            seqN, messageId, message.getId());
        // Only accepted submits are kept for a later DLR. A rejected one is dropped after the
        // warning, so its receipt will find nothing.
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
    // Removing on the first receipt means a second DLR for the same id takes the missing-message
    // branch.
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
    // Receipts without a message id only get logged; neither map changes.
    LOGGER.trace("Handling delivery: DLR message is {}", dlr);
  }

  @Override
  public void handleSubmit(final int seqN, final Message message) {
    LOGGER.trace("Handling submit: sequence number is {} and message is {}", seqN, message);
    this.sequence2Message.put(seqN, message);
  }

}
