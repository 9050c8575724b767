/*
 * Immutable value for one SMS_QUEUE row as DAO.select reads it: the row key, its route, the source
 * and destination numbers and the text. Every field is set once in the constructor and only read
 * afterwards.
 */
package net.melberex.sms.bean;

/**
 * One queued row of SMS_QUEUE.
 */
public class NewMessage {

	/**
	 * Key of the row; DAO.sent finds the row again by this value through its WHERE SMS_CODE
	 * clause.
	 */
	private final String smsCode;
	private final int route;
	private final Address source;
	private final Address destination;
	private final String message;

	public NewMessage(String smsCode, int route, Address source, Address destination, String message) {
		this.smsCode = smsCode;
		this.route = route;
		this.source = source;
		this.destination = destination;
		this.message = message;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public int getRoute() {
		return route;
	}

	public Address getSource() {
		return source;
	}

	public Address getDestination() {
		return destination;
	}

	public String getMessage() {
		return message;
	}

}
