/*
 * Contract for building the PDU event listener bound to a session and its event handler.
 */
package net.melberex.sms.smpp;

import org.smpp.Session;

public interface AbstractServerPDUEventListenerFactory {

  EsmeServerPDUEventListener create(Session session, EsmeEventHandler esmeEventHandler);

}
