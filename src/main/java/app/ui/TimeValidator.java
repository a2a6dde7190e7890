package app.ui;

/**
 * Decides whether a time picked as "HH:mm" may be written into its field.
 */
public interface TimeValidator {
    boolean isValid(String time);
}
