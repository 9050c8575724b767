/*
 * Links each submit to its row across three SMPP events. handleSubmit stores the Message under its
 * sequence number. handleSubmitResponse takes the Message out and, on ESME_ROK, writes the SMSC
 * message id and a new sent date. handleDLR then finds the row by that SMSC id through
 * DAO.delivered. Each database call borrows its own connection from the DAO pool.
 */
package net.melberex.sms.smpp.db.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import net.melberex.sms.dao.DAO;
import net.melberex.sms.smpp.Message;
import net.melberex.sms.smpp.cache.SelfExpiringCacheEsmeEventHandler;
import net.melberex.sms.smpp.db.cache.SelfExpiringCacheFactoryImpl;
import net.melberex.sms.smpp.dlr.AbstractDlrParserImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.Data;

/**
 * Records in the table the SMSC message id of each accepted submit and the status and done date
 * of each delivery receipt. Submits wait for their response in a self-expiring map.
 */
public class DBSelfExpiringCacheEsmeEventHandlerImpl implements SelfExpiringCacheEsmeEventHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(DBSelfExpiringCacheEsmeEventHandlerImpl.class);

	private final Map<Integer, Message> sequence2Message;
	private final Function<String, ? extends AbstractDlrParserImpl> dlrParserFactory;

	public DBSelfExpiringCacheEsmeEventHandlerImpl(SelfExpiringCacheFactoryImpl selfExpiringCacheFactory,
			Function<String, ? extends AbstractDlrParserImpl> dlrParserFactory) {
		// With SelfExpiringCacheFactoryImpl, entries drop out ten minutes after they are written.
		// A response that arrives later finds nothing and is only traced.
		this.sequence2Message = selfExpiringCacheFactory.create();
		this.dlrParserFactory = dlrParserFactory;
	}

	@Override
	public void handleSubmit(final int seqN, final Message message) {
		LOGGER.trace("Handling submit: sequence number is {} and message is {}", seqN, message);
		this.sequence2Message.put(seqN, message);
	}

	@Override
	public void handleSubmitResponse(final int seqN, final int cStatus, final String messageId) {
		// remove rather than get, so each sequence number is matched once; a repeated response
		// then finds no entry.
		final Message message = this.sequence2Message.remove(seqN);
		if (null == message) {
			LOGGER.trace("Handling submit response: there is no cache reference for sequence {}", seqN);
		} else if (Data.ESME_ROK == cStatus) {
			LOGGER.trace("Handling submit response: sequence number is {}, message id is {} and message was {}",
					seqN, messageId, message.getId());
			try (Connection conn = DAO.getDAO().getConnection()) {
				// Replaces the sent date with the response time and stores messageId, which later
				// receipts are matched on.
				DAO.sent(conn, messageId, message.getId(), new Date());
			} catch (SQLException sqle) {
				LOGGER.error("Unexpected DB exception", sqle);
			}
		} else {
			LOGGER.warn(
					"Handling submit error response: sequence number is {}, command status is {}, message id is {} and message was {}",
					seqN, cStatus, messageId, message.getId());
		}
	}

	@Override
	public void handleDLR(final String messageId, final String dlr) {
		LOGGER.trace("Handling delivery: message id is {} and DLR message is {}", messageId, dlr);
		// A parser is built from each receipt's text.
		final AbstractDlrParserImpl dlrParser = this.dlrParserFactory.apply(dlr);
		try (Connection conn = DAO.getDAO().getConnection()) {
			// The receipted id is used first. Otherwise the text's id field is used, so "id:abc123
			// sub:001 ... stat:DELIVRD" gives abc123. With neither, id is null and the update
			// matches no row.
			final String id = null == messageId ? dlrParser.getId() : messageId;
			// All arguments, including getDoneDate, are evaluated before the update runs, so an
			// unreadable date writes nothing. A count of 0 means no row carries this id, for
			// example when the submit response was never recorded.
			if (0 == DAO.delivered(conn, id, dlrParser.getStatus(), dlrParser.getDoneDate())) {
				LOGGER.warn("Handling delivery: message is missing for message id {} and DLR message {}", id, dlr);
			}
		} catch (ParseException pe) {
			LOGGER.warn("Handling delivery: unreadable DLR message {}", dlr, pe);
		} catch (SQLException sqle) {
			LOGGER.error("Unexpected DB exception", sqle);
		}
	}

	@Override
	public void handleDLR(final String dlr) {
		// The same path with no receipted id, so the id always comes from the receipt text.
		handleDLR(null, dlr);
	}

}
