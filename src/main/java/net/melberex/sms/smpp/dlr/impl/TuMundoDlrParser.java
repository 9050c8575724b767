/*
 * Passes the given DLR string to the superclass and supplies it a yyMMddHHmm date format through
 * the overridden getSimpleDateFormat hook.
 */
package net.melberex.sms.smpp.dlr.impl;

import java.text.SimpleDateFormat;

import net.melberex.sms.smpp.dlr.AbstractDlrParserImpl;

public class TuMundoDlrParser extends AbstractDlrParserImpl {

	/**
	 * Held per instance, so each parser owns its own formatter; the pattern has a two-digit year
	 * and stops at minutes, with no seconds.
	 */
	private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyMMddHHmm");

	public TuMundoDlrParser(String dlr) {
		super(dlr);
	}

	@Override
	protected SimpleDateFormat getSimpleDateFormat() {
		return SIMPLE_DATE_FORMAT;
	}
}
