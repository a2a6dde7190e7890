package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting shared by the database, the server payloads and the screens. Stored
 * and server dates are "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (see TableHandler.formatDate).
 */
public abstract class DateTimeUtils {

	/**
	 * null, "" and "null" give null. The format is chosen by length like BaseEntity.parseDate; a
	 * 'T' between date and time is read as a space.
	 */
	public static Date parseDate(String value) {
		if (value == null || "".equals(value) || "null".equalsIgnoreCase(value))
			return null;
		String text = value.replace('T', ' ');
		String pattern = "yyyy-MM-dd";
		if (text.length() >= 19) {
			text = text.substring(0, 19);
			pattern = "yyyy-MM-dd HH:mm:ss";
		} else if (text.length() == 16) {
			pattern = "yyyy-MM-dd HH:mm";
		}
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** "yyyy-MM-dd HH:mm:ss", or null for a null date. */
	public static String formatDateTime(Date date) {
		return formatWithPattern(date, "yyyy-MM-dd HH:mm:ss");
	}

	/** "yyyy-MM-dd", or null for a null date. */
	public static String formatIsoDate(Date date) {
		return formatWithPattern(date, "yyyy-MM-dd");
	}

	public static String formatWithPattern(Date date, String pattern) {
		if (date == null)
			return null;
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** Date for screens: "dd/MM/yyyy HH:mm" when withTime, else "dd/MM/yyyy"; "" for null. */
	public static String formatDateOrTime(Date date, boolean withTime) {
		if (date == null)
			return "";
		return formatWithPattern(date, withTime ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy");
	}

	/** Age of a date in words: "há x minutos", "há x horas" or "há x dias". */
	public static String formatTimeAgo(Date date) {
		if (date == null)
			return "";
		long minutes = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 60000);
		if (minutes < 60)
			return "há " + minutes + (minutes == 1 ? " minuto" : " minutos");
		long hours = minutes / 60;
		if (hours < 24)
			return "há " + hours + (hours == 1 ? " hora" : " horas");
		long days = hours / 24;
		return "há " + days + (days == 1 ? " dia" : " dias");
	}

	/** "HH:mm" as minutes since midnight, e.g. "21:45" gives 1305. */
	public static int parseMinutesOfDay(String time) {
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}
}
