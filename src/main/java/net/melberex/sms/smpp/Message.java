package net.melberex.sms.smpp;

/**
 * What an ESME submits. The id appears in handler logs and is used to mark the row sent.
 */
public interface Message {

  String getId();

  String getSourceAddress();

  String getDestinationAddress();

  String getContent();

  /**
   * Encoding method, given as a Java charset name such as
   * <code>ISO8859_1</code>.
   * 
   * For a full list execute something like:
   * 
   * <pre>
   * {@code
   * SortedMap<String, Charset> map = Charset.availableCharsets();
   * System.out.println(map.keySet().stream().reduce((x, y) -> x + ", " + y).get());      
   * }
   * </pre>
   */
  String getEncoding();

}
