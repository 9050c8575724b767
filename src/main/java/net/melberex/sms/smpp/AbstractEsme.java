package net.melberex.sms.smpp;

import java.io.IOException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.Data;
import org.smpp.Session;
import org.smpp.SmppException;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.SubmitSM;

/**
 * Binds one asynchronous transceiver session to the SMSC and submits messages through it. As a
 * Runnable it is the session monitoring task. The session is unbound by the thread registered as a
 * JVM shutdown hook.
 */
public abstract class AbstractEsme implements Esme, Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEsme.class);

  private final String ipAddress;
  private final int port;
  private final String username;
  private final char[] password;
  private final EsmeEventHandler esmeEventHandler;
  private final AbstractServerPDUEventListenerFactory listenerFactory;
  private final Thread unbindThread = new Thread(this::unbind, "unbind");
  private volatile Session session;

  /**
   * A null handler means a new DefaultEsmeEventHandlerImpl, a null factory the plain
   * EsmeServerPDUEventListener. A bind answered with an error status throws.
   */
  public AbstractEsme(String ipAddress, int port, String username, char[] password,
      EsmeEventHandler esmeEventHandler, AbstractServerPDUEventListenerFactory listenerFactory)
      throws SmppException, IOException {
    this.ipAddress = ipAddress;
    this.port = port;
    this.username = username;
    this.password = password;
    this.esmeEventHandler = null == esmeEventHandler ? new DefaultEsmeEventHandlerImpl() : esmeEventHandler;
    this.listenerFactory = null == listenerFactory ? EsmeServerPDUEventListener::new : listenerFactory;
    bind();
    Runtime.getRuntime().addShutdownHook(this.unbindThread);
  }

  private void bind() throws SmppException, IOException {
    final Session newSession = new Session(new TCPIPConnection(this.ipAddress, this.port));
    final BindRequest bindRequest = new BindTransciever();
    bindRequest.setSystemId(this.username);
    bindRequest.setPassword(new String(this.password));
    final BindResponse bindResponse = newSession.bind(bindRequest, this.listenerFactory.create(newSession, this.esmeEventHandler));
    if (null == bindResponse || Data.ESME_ROK != bindResponse.getCommandStatus()) {
      throw new SmppException(String.format("Bind refused by %s:%d for %s, command status is %s", this.ipAddress,
          this.port, this.username, null == bindResponse ? "missing" : bindResponse.getCommandStatus()));
    }
    this.session = newSession;
    LOGGER.info("Bound to {}:{} as {}", this.ipAddress, this.port, this.username);
  }

  /**
   * Session monitoring: binds again when the session is no longer bound or its receiver has
   * stopped on an error.
   */
  @Override
  public void run() {
    final Session current = this.session;
    if (current.isBound() && null == current.getReceiver().getTermException()) {
      LOGGER.debug("Session to {}:{} is bound", this.ipAddress, this.port);
      return;
    }
    LOGGER.warn("Session to {}:{} is no longer bound, binding again", this.ipAddress, this.port);
    try {
      bind();
    } catch (SmppException | IOException e) {
      LOGGER.warn("Unexpected exception while binding", e);
    }
  }

  public void submit(final Message message) throws SmppException, IOException {
    submit(this.session, this.esmeEventHandler, message);
  }

  /**
   * One submit_sm asking for a delivery receipt. Its sequence number is given to the handler
   * before the PDU is sent, so that the response always finds it.
   */
  public static void submit(final Session session, final EsmeEventHandler esmeEventHandler, final Message message)
      throws SmppException, IOException {
    final SubmitSM request = new SubmitSM();
    request.setSourceAddr(message.getSourceAddress());
    request.setDestAddr(message.getDestinationAddress());
    request.setShortMessage(message.getContent(), message.getEncoding());
    request.setRegisteredDelivery(Data.SM_SMSC_RECEIPT_REQUESTED);
    request.assignSequenceNumber();
    esmeEventHandler.handleSubmit(request.getSequenceNumber(), message);
    session.submit(request);
  }

  public abstract Predicate<Message> getFilter();

  private void unbind() {
    try {
      this.session.unbind();
      LOGGER.info("Unbound from {}:{}", this.ipAddress, this.port);
    } catch (SmppException | IOException e) {
      LOGGER.warn("Unexpected exception while unbinding", e);
    }
  }

  public Thread getUnbindThread() {
    return this.unbindThread;
  }

  public Session getSession() {
    return this.session;
  }

}
