package net.melberex.sms.smpp;

/**
 * What every ESME shares: the class path resource that names its SMSC, the keys read from it, and
 * the pace of its submissions.
 */
public interface Esme {

  String ESME_PROPERTIES = "esme.properties";

  String SMSC_IP = "smsc.ip";

  String SMSC_PORT = "smsc.port";

  String SYSTEM_ID = "system.id";

  String PASSWORD = "password";

  /**
   * Messages submitted in one one-second batch.
   */
  int THROUGHPUT = 10;

  /**
   * Permits of the flow-control semaphore.
   */
  int WINDOWING_SIZE = 10;

}
