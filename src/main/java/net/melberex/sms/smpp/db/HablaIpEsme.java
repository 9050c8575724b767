/*
 * Builds an SMPP client from an event handler, whose factory creates a TeltechDlrParser for each
 * delivery receipt, and a submit task factory whose tasks accept every message, then runs it.
 */
package net.melberex.sms.smpp.db;

import java.io.IOException;
import java.util.function.Predicate;

import net.melberex.sms.smpp.SubmitTaskFactory;
import net.melberex.sms.smpp.bean.Message;
import net.melberex.sms.smpp.cache.SelfExpiringCacheEsmeEventHandler;
import net.melberex.sms.smpp.db.cache.SelfExpiringCacheFactoryImpl;
import net.melberex.sms.smpp.db.impl.AbstractSubmitTaskImpl;
import net.melberex.sms.smpp.db.impl.DBSelfExpiringCacheEsmeEventHandlerImpl;
import net.melberex.sms.smpp.dlr.impl.TeltechDlrParser;

import org.smpp.SmppException;

public class HablaIpEsme extends AbstractDBEsme {
	public static void main(String[] args) throws SmppException, IOException {
		// The constructor or run() may throw SmppException or IOException, which main passes on to
		// the caller.
		new HablaIpEsme(
				new DBSelfExpiringCacheEsmeEventHandlerImpl(new SelfExpiringCacheFactoryImpl(),
						dlr -> new TeltechDlrParser(dlr)),
				(session, esmeEventHandler) -> new AbstractSubmitTaskImpl(session, esmeEventHandler) {
					@Override
					public Predicate<Message> getFilter() {
						// Returns true for any message, so this filter excludes nothing.
						return (message) -> true;
					}
				}).run();
	}

	/**
	 * Passes both collaborators unchanged to the superclass and keeps no state of its own.
	 */
	public HablaIpEsme(SelfExpiringCacheEsmeEventHandler esmeEventHandler,
			SubmitTaskFactory submitTaskFactory) throws SmppException, IOException {
		super(esmeEventHandler, submitTaskFactory);
	}

}
