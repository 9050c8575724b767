package net.melberex.sms.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import net.melberex.sms.bean.Address;
import net.melberex.sms.bean.NewMessage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Reads and writes the queue of SMS messages, table SMS_QUEUE of schema.sql.
 */
public class DAO {

	private static final String SELECT_UNSENT = "SELECT SMS_CODE, ROUTE, SOURCE, DESTINATION, MESSAGE FROM SMS_QUEUE"
			+ " WHERE ROUTE = ? AND SENT_DATE IS NULL ORDER BY CREATED_DATE, SMS_CODE";

	private static DAO dao;

	private final DataSource dataSource;

	private DAO(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * A pool on the system properties db.url, db.username and db.password.
	 */
	public static DataSource buildOracleDataSource() throws SQLException {
		final HikariConfig config = new HikariConfig();
		config.setJdbcUrl(System.getProperty("db.url", "jdbc:oracle:thin:@//localhost:1521/XEPDB1"));
		config.setUsername(System.getProperty("db.username", "sms"));
		config.setPassword(System.getProperty("db.password", ""));
		return new HikariDataSource(config);
	}

	public static synchronized DAO getDAO() throws SQLException {
		if (null == dao) {
			dao = new DAO(buildOracleDataSource());
		}
		return dao;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/**
	 * Up to count unsent messages of the route, oldest first.
	 */
	public static List<NewMessage> getSMSList(Connection conn, int route, int count) throws SQLException {
		return select(conn, SELECT_UNSENT, route, count);
	}

	/**
	 * As the static one, and marks them sent in the same transaction, so that each message is
	 * handed out once.
	 */
	public List<NewMessage> getSMSList(int route, int count) throws SQLException {
		try (Connection conn = getConnection()) {
			conn.setAutoCommit(false);
			try {
				final List<NewMessage> newMessageList = select(conn, SELECT_UNSENT + " FOR UPDATE", route, count);
				final Date now = new Date();
				for (final NewMessage newMessage : newMessageList) {
					sent(conn, null, newMessage.getSmsCode(), now);
				}
				conn.commit();
				return newMessageList;
			} catch (SQLException sqle) {
				conn.rollback();
				throw sqle;
			}
		}
	}

	private static List<NewMessage> select(Connection conn, String sql, int route, int count) throws SQLException {
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			statement.setInt(1, route);
			statement.setMaxRows(count);
			try (ResultSet resultSet = statement.executeQuery()) {
				final List<NewMessage> newMessageList = new ArrayList<>();
				while (resultSet.next()) {
					newMessageList.add(new NewMessage(resultSet.getString("SMS_CODE"), resultSet.getInt("ROUTE"),
							new Address(resultSet.getString("SOURCE")), new Address(resultSet.getString("DESTINATION")),
							resultSet.getString("MESSAGE")));
				}
				return newMessageList;
			}
		}
	}

	/**
	 * Sets the sent date and the SMSC message id. A null message id keeps the one already recorded,
	 * as the submit response may come before the sent mark.
	 */
	public static int sent(Connection conn, String messageId, String smsCode, Date date) throws SQLException {
		try (PreparedStatement statement = conn.prepareStatement(
				"UPDATE SMS_QUEUE SET SENT_DATE = ?, MESSAGE_ID = COALESCE(?, MESSAGE_ID) WHERE SMS_CODE = ?")) {
			statement.setTimestamp(1, new Timestamp(date.getTime()));
			statement.setString(2, messageId);
			statement.setString(3, smsCode);
			return statement.executeUpdate();
		}
	}

	/**
	 * Records a delivery receipt against the message with that SMSC message id.
	 */
	public static int delivered(Connection conn, String messageId, String status, Date doneDate) throws SQLException {
		try (PreparedStatement statement = conn.prepareStatement(
				"UPDATE SMS_QUEUE SET STATUS = ?, DONE_DATE = ? WHERE MESSAGE_ID = ?")) {
			statement.setString(1, status);
			statement.setTimestamp(2, new Timestamp(doneDate.getTime()));
			statement.setString(3, messageId);
			return statement.executeUpdate();
		}
	}

}
