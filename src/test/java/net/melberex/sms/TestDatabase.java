/*
 * Static helpers on the same pooled DataSource that the code under test gets through DAO.getDAO,
 * so tests seed and read the queue table directly. A test builds the table first, then inserts
 * rows with the fixed source 5600. It then polls a row until the asynchronous code under test has
 * updated it.
 */
package net.melberex.sms;

import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import net.melberex.sms.dao.DAO;

/**
 * The tests' H2 database (db.url in the pom): the table of schema.sql, rows queued in it and read
 * back.
 */
public final class TestDatabase {

  private TestDatabase() {
  }

  public static void create() throws SQLException {
    try (Connection conn = DAO.getDAO().getConnection()) {
      // H2's RUNSCRIPT reads and runs schema.sql from the class path in one statement.
      conn.createStatement().execute("RUNSCRIPT FROM 'classpath:schema.sql'");
    }
  }

  public static void queue(final String smsCode, final int route, final String destination, final String message)
      throws SQLException {
    // Columns left out of the insert take their defaults from schema.sql.
    try (Connection conn = DAO.getDAO().getConnection(); PreparedStatement statement = conn.prepareStatement(
        "INSERT INTO SMS_QUEUE (SMS_CODE, ROUTE, SOURCE, DESTINATION, MESSAGE) VALUES (?, ?, '5600', ?, ?)")) {
      statement.setString(1, smsCode);
      statement.setInt(2, route);
      statement.setString(3, destination);
      statement.setString(4, message);
      statement.executeUpdate();
    }
  }

  public static Map<String, Object> row(final String smsCode) throws SQLException {
    try (Connection conn = DAO.getDAO().getConnection();
        PreparedStatement statement = conn.prepareStatement("SELECT * FROM SMS_QUEUE WHERE SMS_CODE = ?")) {
      statement.setString(1, smsCode);
      try (ResultSet resultSet = statement.executeQuery()) {
        // The result of next is not checked; with no matching row, getObject throws SQLException
        // rather than returning an empty map.
        resultSet.next();
        final Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
          // Keys are the column names as the driver reports them, which are upper case for
          // unquoted H2 names such as SENT_DATE.
          row.put(resultSet.getMetaData().getColumnName(i), resultSet.getObject(i));
        }
        return row;
      }
    }
  }

  public static Map<String, Object> awaitRow(final String smsCode, final Predicate<Map<String, Object>> condition)
      throws Exception {
    // The row is read again after the wait, so the returned map can be newer than the one that met
    // the condition.
    await(() -> condition.test(row(smsCode)));
    return row(smsCode);
  }

  /**
   * Waits up to 20 seconds for the condition.
   */
  public static void await(final Callable<Boolean> condition) throws Exception {
    // Uses nanoTime rather than the wall clock, so clock changes do not shorten or stretch the
    // wait.
    final long end = System.nanoTime() + 20_000_000_000L;
    while (!condition.call()) {
      // The condition is tested before the deadline, so a true result on the last pass still
      // succeeds.
      if (System.nanoTime() > end) {
        fail("Condition not met in 20 seconds");
      }
      // Polls every 100 ms until the condition holds or fail throws.
      Thread.sleep(100);
    }
  }

}
