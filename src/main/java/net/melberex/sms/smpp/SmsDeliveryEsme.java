/*
 * A database-backed ESME that only submits messages whose destination starts with "569".
 */
package net.melberex.sms.smpp;

import java.io.IOException;
import java.util.function.Predicate;

import org.smpp.SmppException;

public class SmsDeliveryEsme extends DBBasedEsme {

	public SmsDeliveryEsme(String ipAddress, int port, String username, char[] password)
			throws SmppException, IOException {
		super(ipAddress, port, username, password);
	}

	@Override
	public Predicate<Message> getFilter() {
		// For example, "56912345678" passes and "56812345678" is skipped. A null destination
		// throws NullPointerException.
		return x -> x.getDestinationAddress().startsWith("569");
	}

}
