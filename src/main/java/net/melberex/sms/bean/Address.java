package net.melberex.sms.bean;

/**
 * One end of a message: its phone number.
 */
public class Address {

	private final String target;

	public Address(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

}
