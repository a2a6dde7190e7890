/*
 * Carries the outcome of one device command: a success flag, a result code and a message, built
 * directly or by parsing a pipe-separated reply. getLocalizedMessage turns the known codes into
 * string resources and falls back to the raw message for any other code. Each instance gets a
 * random id that alone decides equality and hash, so two responses with identical content are
 * never equal.
 */
package ekey.device;

import android.content.Context;
import android.util.Log;

import java.util.UUID;
import java.util.regex.Pattern;

import br.com.briverio.condomino.R;

public class CommandResponse {

    private boolean success;
    private String code;
    private Context context = null;
    private String message;
    private int intArgs[];
    private String stringArgs[];
    private Object objectArgs[];
    private final UUID responseId;


    public CommandResponse(boolean success, String code, String message) {
        responseId = UUID.randomUUID();
        intArgs = new int[0];
        stringArgs = new String[0];
        objectArgs = new Object[0];
        setSuccess(success);
        setCode(code);
        setMessage(message);
        intArgs = new int[0];
        objectArgs = new Object[0];
    }

    public static CommandResponse parse(String content) {
        Log.i("FireActionEventResponse", "FireActionEventResponse: " + content);
        // split takes a regex, so the pipe is quoted to split on the literal character; trailing
        // empty fields are dropped, so "1|S01|" yields only two parts.
        String parts[] = content.split(Pattern.quote("|"));
        CommandResponse response;
        // Example: "1|S01|Enviado" gives success with code S01; "0|E40" has two parts and becomes
        // an internal-error response; any first part other than exactly "1" means failure.
        if (parts.length < 3)
            response = new CommandResponse(false, ResultCodes.CODE_INTERNAL_ERROR, "Erro interno");
        else
            response = new CommandResponse("1".equals(parts[0]), parts[1], parts[2]);
        return response;
    }

    private void setCode(String code) {
        this.code = code;
    }

    /**
     * Only the passed context is used, not the field; an unknown or null code returns the message
     * unchanged.
     */
    public String getLocalizedMessage(Context context) {
        int id;
        if (ResultCodes.CODE_SENT.equals(getCode()))
            id = R.string.ekey_msg_sent;
        else
        if (ResultCodes.CODE_INTERNAL_ERROR.equals(getCode()))
            id = R.string.ekey_msg_internal_error;
        else
        if (ResultCodes.CODE_DEVICE_OK.equals(getCode()))
            id = R.string.ekey_msg_device_ok;
        else
        if (ResultCodes.CODE_ACCEPTED.equals(getCode()))
            id = R.string.ekey_msg_accepted;
        else
        if (ResultCodes.CODE_QUEUED.equals(getCode()))
            id = R.string.ekey_msg_queued;
        else
            return getMessage();
        return context.getString(id);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (o instanceof CommandResponse)
        {
            CommandResponse ob = (CommandResponse)o;
            return responseId.equals(ob.responseId);
        }
        else
        {
            return super.equals(o);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public int hashCode()
    {
        return responseId.hashCode();
    }
}
