package app.util;

import java.util.Date;

/**
 * Date to text and back for screens and push data.
 */
public abstract class DateConversions {

	public static String format(Date date, String pattern) {
		return DateTimeUtils.formatWithPattern(date, pattern);
	}

	/** Like format, but "" for a null date. */
	public static String formatOrEmpty(Date date, String pattern) {
		return date == null ? "" : format(date, pattern);
	}

	/** A Date as it is; any other value is parsed from its text by DateTimeUtils.parseDate. */
	public static Date toDate(Object value) {
		if (value == null || value instanceof Date)
			return (Date) value;
		return DateTimeUtils.parseDate(value.toString());
	}
}
