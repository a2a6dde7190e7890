/*
 * Short result codes matched against CommandResponse.getCode; CODE_TIMEOUT and CODE_NO_RESPONSE
 * share one value, so they cannot be told apart.
 */
package ekey.device;

public abstract class ResultCodes {

    public static String CODE_ACCEPTED = "A01";
    public static String CODE_SENT = "S01";
    public static String CODE_QUEUED = "S21";
    public static String CODE_DEVICE_OK = "G01";
    public static String CODE_INTERNAL_ERROR = "E99";
    public static String CODE_TIMEOUT = "E40";
    public static String CODE_GENERAL_ERROR = "E00";
    public static String CODE_NO_RESPONSE = "E40";

}
