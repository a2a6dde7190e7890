/*
 * Gives every model entity a UUID identity, a local database row id and a date, plus a helper that
 * parses server date strings. The UUID is generated lazily on first read unless one was set. Both
 * equals and hashCode use it, so two entities with the same UUID are equal whatever their other
 * fields hold. A negative row id, starting at -1, marks an entity not yet stored.
 */
package app.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public abstract class BaseEntity implements BaseColumns, Serializable {
	private String uuid;
	private long dbId = -1;
	private Date date;

	//------------------------------------------------------
	//Getters
	//------------------------------------------------------

	public Date getDate() {
		return date;
	}

	public long getDbId() {
		return dbId;
	}

	private String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The first read without a set value fixes a random UUID. A later setUuid(null) makes the next
	 * read generate a new one.
	 */
	public String getUuid() {
		if (uuid == null) {
			uuid = generateUuid();
		}
		return uuid;
	}

	/**
	 * Retorna true se este elemento ainda não tem um indice no banco de dados.
	 */
	public boolean isNew() {
		return (dbId < 0);
	}

	public boolean equals(Object object) {
		boolean equals;
		if (object instanceof BaseEntity) {
			equals = (((BaseEntity) object).getUuid().equals(getUuid()));
		} else {
			equals = super.equals(object);
		}
		return equals;
	}

	//------------------------------------------------------
	//Setters
	//------------------------------------------------------

	public void setDbId(long id) {
		dbId = id;
	}

	public void setUuid(String string) {
		uuid = string;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	//------------------------------------------------------
	//Metodos principais
	//------------------------------------------------------

	public int hashCode() {
		// Changing the uuid while the entity sits in a hash-based collection changes its hash.
		return getUuid().hashCode();
	}

	protected Date parseDate(String string) {
		Date result = null;
		// Null, empty and the text "null" in any case give null, as does a parse failure after its
		// stack trace is printed.
		if (string != null && !"".equals(string) && !"null".equalsIgnoreCase(string)) {
			//Escolhe o formato de acordo com o tamanho da data
			String formatString = "yyyy-MM-dd";
			// The length picks the pattern. A 22-character value, shaped like yyyy-MM-dd HH:mm:ss
			// plus three more characters, is cut to the 19 characters of the seconds form, and 16
			// characters is the minutes form. Any other length uses the date-only pattern, and
			// DateFormat.parse then reads only the leading date.
			switch (string.length()) {
				case 22:
					//Descarta os caracteres após os segundos
					string = string.substring(0, 19);
					formatString = "yyyy-MM-dd HH:mm:ss";
					break;
				case 19:
					formatString = "yyyy-MM-dd HH:mm:ss";
					break;
				case 16:
					formatString = "yyyy-MM-dd HH:mm";
					break;
			}

			DateFormat dateFormat = new SimpleDateFormat(formatString, Locale.US);
			try {
				result = dateFormat.parse(string);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
