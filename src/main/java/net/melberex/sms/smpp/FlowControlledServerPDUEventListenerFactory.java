/*
 * Enum singleton whose listeners all share one static semaphore of Esme.WINDOWING_SIZE permits, so
 * the window counts across every session it serves.
 */
package net.melberex.sms.smpp;

import java.util.concurrent.Semaphore;

import org.smpp.Session;

public enum FlowControlledServerPDUEventListenerFactory implements AbstractServerPDUEventListenerFactory {

  INSTANCE;

  public static final Semaphore SEMAPHORE = new Semaphore(Esme.WINDOWING_SIZE);

  @Override
  public EsmeServerPDUEventListener create(final Session session, final EsmeEventHandler esmeEventHandler) {
    return new FlowControlledServerPDUEventListener(session, esmeEventHandler, SEMAPHORE);
  }

}
