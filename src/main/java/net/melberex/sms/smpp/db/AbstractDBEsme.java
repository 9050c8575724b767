package net.melberex.sms.smpp.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.melberex.sms.smpp.AbstractEsme;
import net.melberex.sms.smpp.Message;
import net.melberex.sms.smpp.SubmitTaskFactory;
import net.melberex.sms.smpp.cache.SelfExpiringCacheEsmeEventHandler;

import org.smpp.SmppException;

/**
 * Binds to the SMSC of esme.properties and, once run, submits a batch from the factory's task
 * every second. The scheduler's thread keeps the program up.
 */
public abstract class AbstractDBEsme extends AbstractEsme {

	/**
	 * One thread shared by the session monitor and the batches, so those never run at the same time.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final SelfExpiringCacheEsmeEventHandler esmeEventHandler;
	private final SubmitTaskFactory submitTaskFactory;

	public AbstractDBEsme(SelfExpiringCacheEsmeEventHandler esmeEventHandler, SubmitTaskFactory submitTaskFactory)
			throws SmppException, IOException {
		this(loadProperties(), esmeEventHandler, submitTaskFactory);
	}

	private AbstractDBEsme(Properties properties, SelfExpiringCacheEsmeEventHandler esmeEventHandler,
			SubmitTaskFactory submitTaskFactory) throws SmppException, IOException {
		super(properties.getProperty(SMSC_IP), Integer.parseInt(properties.getProperty(SMSC_PORT)),
				properties.getProperty(SYSTEM_ID), properties.getProperty(PASSWORD).toCharArray(), esmeEventHandler, null);
		this.esmeEventHandler = esmeEventHandler;
		this.submitTaskFactory = submitTaskFactory;
	}

	private static Properties loadProperties() throws IOException {
		final Properties properties = new Properties();
		try (InputStream propertiesStream = AbstractDBEsme.class.getClassLoader().getResourceAsStream(ESME_PROPERTIES)) {
			properties.load(propertiesStream);
		}
		return properties;
	}

	@Override
	public void run() {
		// Monitoring starts after 2 minutes and reruns 5 minutes after each run ends, as in DBBasedEsme.
		scheduler.scheduleWithFixedDelay(super::run, 2, 5, TimeUnit.MINUTES);
		scheduler.scheduleAtFixedRate(() -> submitTaskFactory.create(getSession(), esmeEventHandler).run(), 0, 1,
				TimeUnit.SECONDS);
	}

	/**
	 * The submit tasks choose what they submit, so this ESME takes every message.
	 */
	@Override
	public Predicate<Message> getFilter() {
		return message -> true;
	}

}
