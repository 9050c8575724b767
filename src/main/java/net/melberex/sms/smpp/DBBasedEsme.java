/*
 * Runs a database-driven submit loop for one ESME. main first builds an Oracle data source and
 * picks the ESME by the type name given as the first argument. It schedules that ESME as a
 * periodic task on a single-thread scheduler. It then keeps fetching batches of up to THROUGHPUT
 * messages for ROUTE and submitting them. submit returns the time left in a one-second window. A
 * positive value delays the next batch on the same scheduler, and a negative one is logged as lag.
 * When the loop ends, main cancels the periodic task, shuts the scheduler down and runs the unbind
 * hook directly.
 */
package net.melberex.sms.smpp;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.sql.DataSource;

import net.melberex.sms.bean.NewMessage;
import net.melberex.sms.dao.DAO;
import net.melberex.sms.smpp.bean.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.SmppException;

public abstract class DBBasedEsme extends AbstractEsme {

  private static final Logger LOGGER = LoggerFactory.getLogger(DBBasedEsme.class);
  /**
   * A single thread, so delayed batches and the periodic ESME task never run at the same time.
   */
  private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

  /**
   * Read once at class load, for example -Droute=12 gives 12. A non-numeric value fails class
   * initialisation with NumberFormatException.
   */
  private static final int ROUTE = Integer.parseInt(System.getProperty("route", "27"));

  public DBBasedEsme(String ipAddress, int port, String username, char[] password) throws SmppException, IOException {
    super(ipAddress, port, username, password, new CacheEventHandlerImpl(), null);
  }

  public static void main(String[] args) throws SmppException, IOException {
    try {
      DataSource ds = DAO.buildOracleDataSource();
      // args[0] must be an EsmeType constant name such as "SmsDelivery". Without an argument this
      // throws ArrayIndexOutOfBoundsException.
      AbstractEsme task = EsmeFactory.getInstance().getEsme(args[0]);
      Future<?> taskFuture = SCHEDULER.scheduleWithFixedDelay(task, 2, 5, TimeUnit.MINUTES);
      long waitTime = 0;
      try {
        while (true) {
          if (waitTime > 0) {
            // There is time for other tasks while waiting for allowance to
            // submit more messages
            Future<Long> f = SCHEDULER.schedule(() -> {
              try (Connection asyncConn = ds.getConnection()) {
                final List<NewMessage> newMessageList = DAO.getSMSList(asyncConn, ROUTE, THROUGHPUT);
                return submit(asyncConn, newMessageList.stream(), task);
              }

            }, waitTime, TimeUnit.NANOSECONDS);
            // Blocks until the delayed batch finishes and takes its leftover time. An exception
            // inside the batch arrives as ExecutionException and ends the loop.
            waitTime = f.get();
            // Skips the immediate fetch below, because the delayed task has already submitted one
            // batch.
            continue;
          } else if (waitTime < 0) {
            LOGGER.warn("Message submission is dragging by {}[ms]", TimeUnit.NANOSECONDS.toMillis(-waitTime));
          }
          try (Connection conn = ds.getConnection()) {
            final List<NewMessage> newMessageList = DAO.getSMSList(conn, ROUTE, THROUGHPUT);
            waitTime = submit(conn, newMessageList.stream(), task);
          }
        }
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        LOGGER.warn("Unexpected interruption while waiting for thread", ie);
      } catch (ExecutionException ee) {
        LOGGER.warn("Unexpected execution exception", ee);
      } finally {
        // Passing true interrupts the task if it is running at that moment.
        boolean cancelled = taskFuture.cancel(true);
        if (cancelled) {
          LOGGER.info("Cancelled session monitoring task");
        } else {
          LOGGER.warn("Unable to cancel session monitoring task");
        }
        // Its thread would otherwise keep the JVM running after main ends.
        SCHEDULER.shutdown();
        Thread unbindThread = task.getUnbindThread();
        if (unbindThread == null) {
          LOGGER.warn("Missing Unbind thread");
        } else {
          // Removing the hook first keeps the unbind from running a second time at JVM exit.
          final boolean unbindThreadRemoved = Runtime.getRuntime().removeShutdownHook(unbindThread);
          if (unbindThreadRemoved) {
            unbindThread.start();
          } else {
            LOGGER.warn("Unable to remove unbind thread hook");
          }
        }
      }
    } catch (SQLException sqle) {
      LOGGER.error("Unexpected DB exception", sqle);
    }
  }

  private static long submit(final Connection conn, final Stream<NewMessage> stream, final AbstractEsme task)
      throws SmppException, IOException, SQLException {
    final long startTime = System.nanoTime();
    // Stream steps run lazily, one message per it.next(). Route is checked again here, then the
    // ESME's own filter is applied.
    Iterator<Message> it = stream.filter(new Predicate<NewMessage>() {

      @Override
      public boolean test(NewMessage message) {
        return message.getRoute() == ROUTE;
      }

    }).map(new Function<NewMessage, Message>() {

      @Override
      public Message apply(NewMessage newMessage) {

        return new Message(newMessage);

      }

    }).filter(task.getFilter()::test).iterator();
    while (it.hasNext()) {
      final Message m = it.next();
      try {
        // Per JDBC, switching auto-commit back to true in the finally block commits this message's
        // pending update. On failure the rollback comes first, so nothing is committed.
        conn.setAutoCommit(false);
        // The SMPP submit happens before the row is marked sent.
        task.submit(m);
        final int q = DAO.sent(conn, null, m.getId(), new Date());
        // Checked only when assertions are enabled (-ea).
        assert q == 1;

      } catch (SmppException | IOException | SQLException ex) {
        conn.rollback();
        LOGGER.debug("Unexpected exception", ex);
        // Rethrowing stops the rest of the batch and propagates out of main's loop.
        throw ex;
      } finally {
        conn.setAutoCommit(true);
      }
    }
    final long elapsedTime = System.nanoTime() - startTime;
    // Example: a batch taking 300 ms returns 700,000,000 ns, so the next batch waits 700 ms. A
    // batch taking 1.2 s returns -200,000,000 ns and is logged as dragging by 200 ms.
    return TimeUnit.SECONDS.toNanos(1L) - elapsedTime;
  }

}
