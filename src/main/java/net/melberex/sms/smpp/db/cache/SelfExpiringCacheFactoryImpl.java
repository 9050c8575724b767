package net.melberex.sms.smpp.db.cache;

import java.time.Duration;
import java.util.concurrent.ConcurrentMap;

import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Makes concurrent maps whose entries drop out a fixed time after they are written.
 */
public class SelfExpiringCacheFactoryImpl {

	private static final Duration EXPIRY = Duration.ofMinutes(10);

	public SelfExpiringCacheFactoryImpl() {
	}

	public <K, V> ConcurrentMap<K, V> create() {
		return Caffeine.newBuilder().expireAfterWrite(EXPIRY).<K, V>build().asMap();
	}

}
