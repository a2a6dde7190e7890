/*
 * Turns an access key and its unit into shareable forms and back: a Portuguese text or HTML
 * message that fits a character limit, a URL query string of the key's fields, and a QR bitmap.
 * The two data constructors copy place, unit, location and codes from a Condomino, and set the
 * flags that decide what the QR encodes. The empty constructor serves fromUri, which rebuilds an
 * instance from the query parameters that buildUrl writes. Messages are built line by line through
 * appendLine, which takes a long or short wording or drops the line.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.StringUtils;
import app.util.XmlEscaper;
import qrcode.QRCodeBitmapFactory;
import validation.CodeValidator;

public class AccessMessage {
    /**
     * This day-first pattern is for message text only; URL dates use yyyyMMdd through
     * formatDateCompact and fromUri.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    private String place;
    private String unit;
    private String accessCode;
    private String condominium;
    private String password;
    private String passType;
    private Date date;
    private Location location;

    public void setPlace(String place) {
        this.place = place;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getCondominium() {
        return condominium;
    }

    /**
     * When true and the pool path is off, the QR encodes the password rather than a URL.
     */
    private boolean fromStored = false;

    public Date getDate() {
        return date;
    }


    /**
     * Filler argument for a message line whose formats have no placeholders.
     */
    public String getEmpty() {
        return "";
    }

    public Location getLocation() {
        return location;
    }

    public String buildMessage(int limit) {
        return buildFullMessage(limit, false);
    }

    /**
     * The date must be set, because it is formatted unconditionally. limit bounds the text before
     * the HTML step, which turns each newline into "<br/>". So HTML output can exceed the limit:
     * 20 newlines add 80 characters.
     */
    public String buildFullMessage(int limit, boolean html) {
        StringBuilder sb = new StringBuilder();
        // appendLine takes the short wording first and the long one second, and tries the long
        // form first.
        appendLine(sb, limit, "Senha de acesso: %1$s, válida para: %2$s.", "Sua senha de acesso é: %1$s, é válida para o dia: %2$s.", this.getPassword(), this.dateFormat.format(this.getDate()));
        appendLine(sb, limit, "Acesso ao %1$s, unidade: %2$s.", "Liberação de acesso a %1$s, unidade: %2$s.", this.getPlace(), this.getUnit());
        if (html) {
            // In HTML the short form links the bare query string from buildUrl(false), while the
            // long form shows and links the full address. Both are XML-escaped for the markup.
            appendLine(sb, limit, "\n<a href=\"%1$s\">Veja informações completas aqui</a>", "Veja informações completas neste endereço: <a href=\"%2$s\">%2$s</a>.", XmlEscaper.escape(this.buildUrl(false)), XmlEscaper.escape(this.buildUrl(true)));
        } else {
            appendLine(sb, limit, "Veja informações completas aqui: %1$s", "Veja informações completas neste endereço: %2$s .", this.buildUrl(false), this.buildUrl(true));
        }
        appendLine(sb, limit, "Informe sua senha na portaria para liberar seu acesso.", "Informe sua senha na portaria para liberar seu acesso.", this.getEmpty());
        Location location = this.getLocation();
        // %f under Locale.US gives six decimals with a dot; for example, latitude -23.5 becomes
        // -23.500000.
        if (location != null) {
            if (html) {
                appendLine(sb, limit, "\nVer no mapa: https://www.google.com/maps/place/%1$f,%2$f", "\nVer no mapa: <a href=\"https://www.google.com/maps/place/%1$f,%2$f\">https://www.google.com/maps/place/%1$f,%2$f</a>", location.getLatitude(), location.getLongitude());
            } else {
                appendLine(sb, limit, "\nVer no mapa: https://www.google.com/maps/place/%1$f,%2$f", "\nVer no mapa: https://www.google.com/maps/place/%1$f,%2$f", location.getLatitude(), location.getLongitude());
            }
        }
        appendLine(sb, limit, "\nIMPORTANTE: A senha é de uso individual, e só é válida na data informada.\nMensagem gerada em: %1$s", "\nIMPORTANTE: A senha é de uso individual, e só é válida na data informada.\nMensagem gerada em: %1$s", this.dateFormat.format(new Date()));
        if (html) {
            return sb.toString().replaceAll("\n", "<br/>");
        }
        return sb.toString();
    }

    private Object getPlace() {
        return place;
    }

    private String getRuntimeKey() {
        return runtimeKey;
    }

    private void setRuntimeKey(String runtimeKey) {
        this.runtimeKey = runtimeKey;
    }

    private String runtimeKey;

    /**
     * limit is not used; the result is a fixed phrase plus the validity date, which must be set.
     */
    public String buildShortMessage(int limit) {
        return "Sua senha para acesso em " + this.dateFormat.format(this.getDate());
    }


    public String getPassword() {
        return password;
    }


    public String getPassType() {
        return this.passType;
    }


    /**
     * With useRuntimeKey, the QR encodes the runtime key, or the password when the key is blank
     * and CodeValidator accepts the password. Otherwise it encodes the password when fromStored is
     * set, else buildUrl(addUrl). Blank content returns null. Sizes are clamped to 160..800, so
     * 1000x100 becomes 800x160.
     */
    public Bitmap buildQrImage(boolean addUrl, int width, int height) {
        String data = null;
        if (useRuntimeKey) {
            data = this.getRuntimeKey();
            if (StringUtils.isBlank(data) && CodeValidator.isValidCode(this.getPassword())) {
                data = this.getPassword();
            }
        } else {
            if (fromStored) {
                data = this.getPassword();
            } else {
                data = this.buildUrl(addUrl);
            }
        }
        if (StringUtils.isBlank(data)) {
            return null;
        }
        width = Math.min(width, 800);
        width = Math.max(160, width);
        height = Math.min(height, 800);
        height = Math.max(160, height);
        return QRCodeBitmapFactory.encodeBitmap(data, width, height, Color.BLACK);
    }

    public String getPlaceName() {
        return this.place;
    }


    public String getUnit() {
        return this.unit;
    }


    public AccessMessage() {

    }

    /**
     * Null-safe; it yields the yyyyMMdd form that fromUri parses back.
     */
    private static String formatDateCompact(Date date) {
        if (date == null) {
            return null;
        }
        CharSequence cs = DateFormat.format("yyyyMMdd", date);
        return cs.toString();
    }

    /**
     * A null value adds nothing. The value is encoded with Uri.encode but the key is not, and each
     * pair ends with "&", so a non-empty query keeps a trailing "&".
     */
    private void appendParam(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append(key);
            sb.append("=");
            sb.append(Uri.encode(value));
            sb.append("&");
        }
    }

    /**
     * With addUrl set, the base address and "?" are prefixed; otherwise only the query string is
     * returned. Parameters are appended in the order a, c, pt, p, d, unit, place, lt, lg.
     */
    public String buildUrl(boolean addUrl) {
        StringBuilder sb = new StringBuilder();
        if (addUrl) {
            sb.append("https://access.example/");
            sb.append("?");
        }
        // Example: access code "A1", password "123" and nothing else set give "a=A1&p=123&".
        this.appendParam(sb, "a", this.getAccessCode());
        this.appendParam(sb, "c", this.getCondominium());
        this.appendParam(sb, "pt", this.getPassType());
        this.appendParam(sb, "p", this.getPassword());
        this.appendParam(sb, "d", formatDateCompact(this.getDate()));
        this.appendParam(sb, "unit", this.getUnit());
        this.appendParam(sb, "place", this.getPlaceName());
        if (this.getLocation() != null) {
            this.appendParam(sb, "lt", String.valueOf(this.getLocation().getLatitude()));
            this.appendParam(sb, "lg", String.valueOf(this.getLocation().getLongitude()));
        }
        return sb.toString();
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public void setCondominium(String condominium) {
        this.condominium = condominium;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLocation(Location location){
        this.location = location;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassType(String passType) {
        this.passType = passType;
    }

    /**
     * The "+ 1" reserves room for the newline added after the line. Example: with 90 characters
     * written and limit 100, a 12-character long form needs 103 and is dropped, while an
     * 8-character short form needs 99 and is appended. A line that fits in neither form adds
     * nothing, not even a newline.
     */
    private void appendLine(StringBuilder sb, int limit, String smallFormat, String bigFormat, Object... params) {
        String newLine = String.format(Locale.US, bigFormat, params);
        if (sb.length() + newLine.length() + 1 <= limit) {
            sb.append(newLine);
        } else {
            newLine = String.format(Locale.US, smallFormat, params);
            if (sb.length() + newLine.length() + 1 > limit) {
                return;
            }
            sb.append(newLine);
        }
        sb.append("\n");
    }

    /**
     * This is set when the unit uses a pool or the key has a positive pool index, and it takes
     * precedence over fromStored in buildQrImage.
     */
    private boolean useRuntimeKey = false;

    /**
     * With a null condo only pass type, password and date are set, so buildUrl emits just pt, p
     * and d.
     */
    public AccessMessage(Condomino condo, String passType, String password, Date date) {
        if (condo != null) {
            this.fromStored = condo.hasQrCodeNumerico();
            this.setPlace(condo.getTorreNome());
            this.setUnit(condo.getUnidadeIdentificacao());
            this.setLocation(condo.getLocation());
            this.setCondominium(condo.getCondominioCodigo());
            this.setAccessCode(condo.getCodigo());
            if (condo.usesPool()) {
                this.useRuntimeKey = true;
            }
        }
        this.setPassType(passType);
        this.setPassword(password);
        this.setDate(date);
    }

    /**
     * key must not be null. passType is never set here, so buildUrl omits pt.
     */
    public AccessMessage(GuestPass key) {
        Condomino condo = key.getUnit();
        if (condo != null) {
            this.fromStored = condo.hasQrCodeNumerico();
            this.setPlace(condo.getTorreNome());
            this.setUnit(condo.getUnidadeIdentificacao());
            this.setLocation(condo.getLocation());
            this.setCondominium(condo.getCondominioCodigo());
            this.setAccessCode(condo.getCodigo());
            if (condo.usesPool()) {
                this.useRuntimeKey = true;
            }
        }
        // A positive pool index overrides the unit's flags and makes the QR use the pool value
        // first.
        if (key.getPoolIndex() != null && key.getPoolIndex() > 0) {
            this.fromStored = true;
            this.useRuntimeKey = true;
            this.setRuntimeKey(key.getPoolValue());
        }
        this.setPassword(key.getDisplayPassword(false));
        this.setDate(key.getValidUntil());
    }

    /**
     * Text without the base address prefix is treated as a bare query string and prefixed. Blank
     * input, or a URL lacking either a or p, returns null.
     */
    public static AccessMessage parseUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        if (!url.startsWith("https://access.example/")) {
            url = "https://access.example/?" + url;
        }
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameter("a") != null && uri.getQueryParameter("p") != null) {
            return fromUri(uri);
        }
        return null;
    }

    /**
     * Missing parameters stay null, and a date that fails to parse is logged and left null. When
     * lt is present, lg must be present too and both must parse as doubles, or Double.valueOf
     * throws.
     */
    public static AccessMessage fromUri(Uri uri) {
        AccessMessage msg = new AccessMessage();
        msg.setCondominium(uri.getQueryParameter("c"));
        msg.setUnit(uri.getQueryParameter("unit"));
        msg.setPlace(uri.getQueryParameter("place"));
        msg.setPassword(uri.getQueryParameter("p"));
        msg.setPassType(uri.getQueryParameter("pt"));
        msg.setAccessCode(uri.getQueryParameter("a"));
        if (uri.getQueryParameter("d") != null) {
            try {
                msg.setDate(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(uri.getQueryParameter("d")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (uri.getQueryParameter("lt") != null) {
            Location location = new Location("MOC");
            location.setLatitude(Double.valueOf(uri.getQueryParameter("lt")));
            location.setLongitude(Double.valueOf(uri.getQueryParameter("lg")));
            msg.setLocation(location);
        }
        return msg;
    }
}
