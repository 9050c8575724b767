/*
 * Starts a database-backed SMPP ESME. Its event handler caches delivery receipts in a
 * self-expiring cache and parses each one with a TuMundoDlrParser. Its submit tasks send every
 * queued message, and both parts are handed to AbstractDBEsme before run() is called.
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
import net.melberex.sms.smpp.dlr.impl.TuMundoDlrParser;

import org.smpp.SmppException;

public class TuMundoEsme extends AbstractDBEsme {

	/**
	 * Any SmppException or IOException thrown while building the ESME or while it runs passes
	 * straight out of main.
	 */
	public static void main(String[] args) throws SmppException, IOException {
		// Each delivery receipt gets its own TuMundoDlrParser, built from the receipt text by this
		// lambda.
		new TuMundoEsme(
				new DBSelfExpiringCacheEsmeEventHandlerImpl(new SelfExpiringCacheFactoryImpl(), dlr -> new TuMundoDlrParser(dlr)),
				(session, esmeEventHandler) -> new AbstractSubmitTaskImpl(session, esmeEventHandler) {

                    // The factory lambda gives each task its own session and the shared event
                    // handler, and only the filter is changed here.
                    @Override
                    public Predicate<Message> getFilter() {
                        // Accepts every message, so this ESME submits all queued messages without
                        // selection.
                        return (regMessage) -> true;
                    }
                }
				).run();
	}

	/**
	 * Both parts are passed unchanged to the superclass, which holds all the behaviour.
	 */
	public TuMundoEsme(SelfExpiringCacheEsmeEventHandler esmeEventHandler, SubmitTaskFactory submitTaskFactory) throws SmppException, IOException {
		super(esmeEventHandler, submitTaskFactory);
	}
}
