/*
 * Builds ESMEs from the classpath properties file named by Esme.ESME_PROPERTIES, through one
 * shared instance. Each getEsme call reloads the file, reads the SMSC address, port, system id and
 * password, and picks the implementation by type name.
 */
package net.melberex.sms.smpp;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import org.smpp.SmppException;

public class EsmeFactory {

private static final EsmeFactory INSTANCE = new EsmeFactory();
	
	protected EsmeFactory() {
		
	}

	public static EsmeFactory getInstance() {
		return INSTANCE;
	}

	public AbstractEsme getEsme(String esmeType) throws SmppException, IOException, SQLException {
		final Properties properties = new Properties();
		// getResourceAsStream returns null when the file is absent, which makes load throw
		// NullPointerException.
		try (final InputStream propertiesStream = EsmeFactory.class.getClassLoader().getResourceAsStream(Esme.ESME_PROPERTIES)) {
			properties.load(propertiesStream);
		}
		final String ip = properties.getProperty(Esme.SMSC_IP);
		// A missing or non-numeric port throws NumberFormatException.
		final int port = Integer.parseInt(properties.getProperty(Esme.SMSC_PORT));
		final String username = properties.getProperty(Esme.SYSTEM_ID);
		final char[] password = properties.getProperty(Esme.PASSWORD).toCharArray();
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. The
		// default branch is reached only for a constant with no case.
		switch (EsmeType.valueOf(esmeType)) {
		case SmsDelivery:
			return new SmsDeliveryEsme(ip, port, username, password);
		default:
			throw new IllegalArgumentException(
					"No such esme " + esmeType);
		}
	}

	enum EsmeType {
		SmsDelivery;
	}

}
