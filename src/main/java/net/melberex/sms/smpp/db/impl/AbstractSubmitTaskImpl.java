/*
 * Runs one batch per call on its own pooled connection. It reads the oldest unsent rows of ROUTE
 * through the static DAO.getSMSList and wraps each as a Message. It then submits those the
 * subclass filter accepts, one at a time. Right after each submit the row gets a sent mark with no
 * message id, so a later batch does not read it again. The submit response adds the SMSC id
 * afterwards through the handler.
 */
package net.melberex.sms.smpp.db.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.function.Predicate;

import net.melberex.sms.dao.DAO;
import net.melberex.sms.smpp.AbstractEsme;
import net.melberex.sms.smpp.Esme;
import net.melberex.sms.smpp.EsmeEventHandler;
import net.melberex.sms.smpp.bean.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.Session;
import org.smpp.SmppException;

/**
 * One batch: up to THROUGHPUT unsent messages of the route, those that pass the filter submitted
 * through the session and marked sent.
 */
public abstract class AbstractSubmitTaskImpl implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSubmitTaskImpl.class);

	/**
	 * Route comes from the system property "route" and defaults to 27.
	 */
	private static final int ROUTE = Integer.parseInt(System.getProperty("route", "27"));

	private final Session session;
	private final EsmeEventHandler esmeEventHandler;

	public AbstractSubmitTaskImpl(Session session, EsmeEventHandler esmeEventHandler) {
		this.session = session;
		this.esmeEventHandler = esmeEventHandler;
	}

	public abstract Predicate<Message> getFilter();

	@Override
	public void run() {
		try (Connection conn = DAO.getDAO().getConnection()) {
			// The stream is lazy, so rows are wrapped and filtered as the loop pulls them;
			// setMaxRows caps the read at THROUGHPUT, 10 rows.
			final Iterator<Message> it = DAO.getSMSList(conn, ROUTE, Esme.THROUGHPUT).stream().map(Message::new)
					.filter(getFilter()).iterator();
			while (it.hasNext()) {
				final Message m = it.next();
				// The sequence number reaches the handler before the PDU goes out. If this throws,
				// this message gets no sent mark and the rest of the batch is skipped.
				AbstractEsme.submit(session, esmeEventHandler, m);
				// A null id makes COALESCE keep any message id that the submit response has
				// already written.
				DAO.sent(conn, null, m.getId(), new Date());
			}
		} catch (SmppException | IOException | SQLException ex) {
			// Swallowed so that the batch does not throw a checked failure out of the fixed-rate
			// task scheduled by AbstractDBEsme.
			LOGGER.warn("Unexpected exception", ex);
		}
	}

}
