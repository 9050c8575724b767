package net.melberex.sms.smpp;

/**
 * Told of each submit, its response and each delivery receipt of one ESME session.
 */
public interface EsmeEventHandler {

  void handleSubmit(int seqN, Message message);

  void handleSubmitResponse(int seqN, int cStatus, String messageId);

  void handleDLR(String messageId, String dlr);

  /**
   * A receipt that carries no receipted_message_id.
   */
  void handleDLR(String dlr);

}
