/*
 * Adds window control to the base listener by returning one semaphore permit for each deliver_sm
 * request. The base handling for the event runs first. Other requests and responses only pass
 * through.
 */
package net.melberex.sms.smpp;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.Data;
import org.smpp.ServerPDUEvent;
import org.smpp.Session;
import org.smpp.pdu.PDU;

public class FlowControlledServerPDUEventListener extends EsmeServerPDUEventListener {

private static final Logger LOGGER = LoggerFactory.getLogger(FlowControlledServerPDUEventListener.class);
	
  private final Semaphore windowing;

  public FlowControlledServerPDUEventListener(final Session session, final EsmeEventHandler handler, final Semaphore windowing) {
    super(session, handler);
    this.windowing = windowing;
  }
	
	@Override
  public void handleEvent(final ServerPDUEvent event) {
    // Base handling runs before the permit release, even for null PDUs.
    super.handleEvent(event);
    final PDU pdu = event.getPDU();
    if (null == pdu) {
      LOGGER.warn("Empty PDU received");
    } else if (pdu.isRequest()) {
      LOGGER.debug("receiver listener: handling request {}", pdu.debugString());
      switch (pdu.getCommandId()) {
        case Data.DELIVER_SM : // Deliver SMS
          // One permit per deliver_sm, not tied to any particular submit. Semaphore.release has no
          // upper bound, so extra receipts can lift available permits above Esme.WINDOWING_SIZE.
          this.windowing.release();
          break;
        default:
          break;
      }
    }
  }

}
