/*
 * Bounds the number of outstanding messages with the shared semaphore in
 * FlowControlledServerPDUEventListenerFactory. Each submit takes a permit before calling the base
 * submit, and the listener gives one back on each deliver_sm.
 */
package net.melberex.sms.smpp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smpp.SmppException;

/**
 * Submits go through the shared semaphore of the listener factory. A submitted message keeps its
 * permit; its listener releases a permit on each deliver_sm.
 */
public abstract class FlowControlledEsme extends AbstractEsme{

private static final Logger LOGGER = LoggerFactory.getLogger(FlowControlledEsme.class);
	
	public FlowControlledEsme(String ipAddress, int port, String username, char[] password) throws SmppException, IOException {
		super(ipAddress, port, username, password, null, FlowControlledServerPDUEventListenerFactory.INSTANCE);
	}
	
	@Override
	public void submit(final Message message) throws SmppException, IOException {
		try {
			// Waits up to one day. On timeout the message is skipped with only a warning and no
			// exception.
			boolean acquired = FlowControlledServerPDUEventListenerFactory.SEMAPHORE.tryAcquire(1, TimeUnit.DAYS);
			boolean submitted = false;
			try {
				if (acquired) {
					super.submit(message);
					submitted = true;
				} else {
					LOGGER.warn("Unable to acquire lock during the specified amount of time");
				}
			} finally {
				// The permit is returned only if the base submit threw. A successful submit leaves
				// it held until a deliver_sm arrives.
				if (acquired && !submitted) {
					LOGGER.trace("Releasing lock");
					FlowControlledServerPDUEventListenerFactory.SEMAPHORE.release();
				}
			}
		} catch (InterruptedException ie) {
			// After an interrupt the message is not sent and the method returns normally with the
			// flag restored.
			Thread.currentThread().interrupt();
			LOGGER.warn("Unexpected interruption while waiting for thread", ie);
		}
	}

}
