package net.melberex.sms.smpp.dlr;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a delivery receipt as in SMPP 3.4 appendix B: "id:... sub:... dlvrd:... submit date:...
 * done date:... stat:... err:... text:...". The text is read when asked, not in the constructor:
 * the subclass's date format is not set yet there.
 */
public abstract class AbstractDlrParserImpl {

	private final String dlr;

	public AbstractDlrParserImpl(String dlr) {
		this.dlr = dlr;
	}

	protected abstract SimpleDateFormat getSimpleDateFormat();

	private String getField(String name) {
		final Matcher matcher = Pattern.compile("(?:^|\\s)" + name + ":(\\S+)").matcher(dlr);
		return matcher.find() ? matcher.group(1) : null;
	}

	public String getId() {
		return getField("id");
	}

	public String getStatus() {
		return getField("stat");
	}

	/**
	 * The done date, which must fit the subclass's pattern strictly and to its end.
	 */
	public Date getDoneDate() throws ParseException {
		final String doneDate = getField("done date");
		if (null == doneDate) {
			throw new ParseException("No done date in " + dlr, 0);
		}
		final SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
		simpleDateFormat.setLenient(false);
		final ParsePosition position = new ParsePosition(0);
		final Date date = simpleDateFormat.parse(doneDate, position);
		if (null == date || doneDate.length() != position.getIndex()) {
			throw new ParseException("Unreadable done date " + doneDate, position.getIndex());
		}
		return date;
	}

}
