/*
 * Feeds EsmeServerPDUEventListener one ServerPDUEvent per PDU and records which EsmeEventHandler
 * method each one reaches. A submit_sm_resp passes its sequence number, command status and message
 * id to handleSubmitResponse. A deliver_sm with a receipted message id goes to the two-argument
 * handleDLR, and one without it goes to the one-argument form with only the short message. A null
 * PDU adds no call, and the loop goes on past it.
 */
package net.melberex.sms.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.smpp.Receiver;
import org.smpp.ServerPDUEvent;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSMResp;

class EsmeServerPDUEventListenerTest {

  @Test
  void passesSubmitResponsesAndReceiptsToTheirHandlerMethodsAndSkipsANullPdu() throws Exception {
    final List<String> calls = new ArrayList<>();
    // handleSubmit is recorded too, so any call the listener made to it would show up in the list
    // and fail the assert.
    final EsmeEventHandler handler = new EsmeEventHandler() {

      @Override
      public void handleSubmit(final int seqN, final Message message) {
        calls.add("submit " + seqN);
      }

      @Override
      public void handleSubmitResponse(final int seqN, final int cStatus, final String messageId) {
        calls.add("response " + seqN + " " + cStatus + " " + messageId);
      }

      @Override
      public void handleDLR(final String messageId, final String dlr) {
        calls.add("receipt " + messageId + " " + dlr);
      }

      @Override
      public void handleDLR(final String dlr) {
        calls.add("receipt " + dlr);
      }
    };
    // Port 0 and no open(): the connection and receiver only serve to build the events, and no
    // bytes are sent.
    final TCPIPConnection connection = new TCPIPConnection("localhost", 0);
    final Receiver receiver = new Receiver(connection);
    // The session is not bound: answering a request fails its state check and is logged.
    final Session session = new Session(connection);
    session.enableStateChecking();
    final EsmeServerPDUEventListener listener = new EsmeServerPDUEventListener(session, handler);

    final SubmitSMResp response = new SubmitSMResp();
    response.setSequenceNumber(7);
    response.setCommandStatus(8);
    response.setMessageId("Smsc1");
    final DeliverSM receiptWithId = new DeliverSM();
    receiptWithId.setReceiptedMessageId("Smsc1");
    receiptWithId.setShortMessage("id:Smsc1 stat:DELIVRD");
    final DeliverSM receipt = new DeliverSM();
    receipt.setShortMessage("id:Smsc2 stat:DELIVRD");
    // The null PDU comes last; if the listener threw on it, the loop would stop and the test would
    // fail.
    for (final PDU pdu : new PDU[] {response, receiptWithId, receipt, null}) {
      listener.handleEvent(new ServerPDUEvent(receiver, connection, pdu));
    }

    // The order of entries matches the order of the PDUs. The logged failure to answer each
    // deliver_sm does not stop its receipt from reaching the handler.
    assertEquals(List.of("response 7 8 Smsc1", "receipt Smsc1 id:Smsc1 stat:DELIVRD", "receipt id:Smsc2 stat:DELIVRD"),
        calls);
  }

}
