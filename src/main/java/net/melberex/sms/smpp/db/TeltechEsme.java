/*
 * Starts an ESME on the AbstractDBEsme base. main builds a DBSelfExpiringCacheEsmeEventHandlerImpl
 * from a SelfExpiringCacheFactoryImpl and a TeltechDlrParser factory, supplies a submit-task
 * factory, then constructs the ESME and calls run.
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

public class TeltechEsme extends AbstractDBEsme {

    public static void main(String[] args) throws SmppException, IOException {

        SelfExpiringCacheEsmeEventHandler esmeEventHandler = new DBSelfExpiringCacheEsmeEventHandlerImpl(
                new SelfExpiringCacheFactoryImpl(),
                dlr -> new TeltechDlrParser(dlr));

        // Submit task that accepts every message
        SubmitTaskFactory factory = (session, eventHandler) -> new AbstractSubmitTaskImpl(session, eventHandler) {
            // Each factory call receives the session and event handler and builds a new anonymous
            // task around them; getFilter is its only override.
            @Override
            public Predicate<Message> getFilter() {
                return (message) -> true;
            }
        };

        new TeltechEsme(esmeEventHandler, factory).run();
    }

    public TeltechEsme(SelfExpiringCacheEsmeEventHandler esmeEventHandler,
                       SubmitTaskFactory submitTaskFactory)
            throws SmppException, IOException {
        // Only forwards both collaborators to the superclass; the declared SmppException or
        // IOException reach the caller unhandled.
        super(esmeEventHandler, submitTaskFactory);
    }

}
