package net.melberex.sms.smpp.cache;

import net.melberex.sms.smpp.EsmeEventHandler;

/**
 * A handler whose submits are kept in a cache that drops its entries by itself.
 */
public interface SelfExpiringCacheEsmeEventHandler extends EsmeEventHandler {

}
