package net.melberex.sms.smpp;

import org.smpp.Session;

/**
 * Makes the task that submits one batch through a session.
 */
public interface SubmitTaskFactory {

  Runnable create(Session session, EsmeEventHandler esmeEventHandler);

}
