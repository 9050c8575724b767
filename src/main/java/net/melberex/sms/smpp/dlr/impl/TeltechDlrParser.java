package net.melberex.sms.smpp.dlr.impl;

import java.text.SimpleDateFormat;

import net.melberex.sms.smpp.dlr.AbstractDlrParserImpl;

public class TeltechDlrParser extends AbstractDlrParserImpl {

	/**
	 * Kept per instance because SimpleDateFormat is not thread-safe; the pattern has seconds.
	 */
	private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyMMddHHmmss");

	public TeltechDlrParser(String dlr) {
		super(dlr);
	}

	@Override
	protected SimpleDateFormat getSimpleDateFormat() {
		return SIMPLE_DATE_FORMAT;
	}
}
