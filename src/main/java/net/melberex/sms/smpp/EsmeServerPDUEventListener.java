/*
 * Receives each PDU that the SMPP receiver delivers on one session and routes it. A submit_sm_resp
 * goes to the handler with its sequence number, status and SMSC id, and a deliver_sm goes to one
 * of the two handleDLR methods. After that, any request PDU gets its response sent back on the
 * same session. AbstractEsme.bind creates one listener per session through its factory.
 */
package net.melberex.sms.smpp;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.Session;
import org.smpp.SmppException;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.SubmitSMResp;

/**
 * Passes submit responses and delivery receipts of one session to its handler and answers every
 * request with its response. A null PDU is passed over.
 */
public class EsmeServerPDUEventListener implements ServerPDUEventListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(EsmeServerPDUEventListener.class);

  private final Session session;
  private final EsmeEventHandler esmeEventHandler;

  public EsmeServerPDUEventListener(final Session session, final EsmeEventHandler esmeEventHandler) {
    this.session = session;
    this.esmeEventHandler = esmeEventHandler;
  }

  @Override
  public void handleEvent(final ServerPDUEvent event) {
    final PDU pdu = event.getPDU();
    try {
      if (pdu instanceof SubmitSMResp response) {
        this.esmeEventHandler.handleSubmitResponse(response.getSequenceNumber(), response.getCommandStatus(),
            response.getMessageId());
      } else if (pdu instanceof DeliverSM deliverSM) {
        // When the receipt names its message in the receipted_message_id optional parameter, that
        // id is passed on; otherwise the handler must take the id from the receipt text.
        if (deliverSM.hasReceiptedMessageId()) {
          this.esmeEventHandler.handleDLR(deliverSM.getReceiptedMessageId(), deliverSM.getShortMessage());
        } else {
          this.esmeEventHandler.handleDLR(deliverSM.getShortMessage());
        }
      }
      // Answered only after the handler has returned. Responses such as submit_sm_resp are not
      // Requests and are never answered.
      if (pdu instanceof Request request && request.canResponse()) {
        this.session.respond(request.getResponse());
      }
    } catch (SmppException | IOException e) {
      // Only session.respond throws these checked exceptions, and a failure is logged for this one
      // PDU.
      LOGGER.warn("Unexpected exception while handling {}", pdu.debugString(), e);
    }
  }

}
