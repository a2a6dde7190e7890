/*
 * Extends CoreDataSource with access and guest-key operations, and leaves lookups and storage to
 * subclasses through abstract methods. Each of the two issuers takes the count of keys already
 * issued for a unit, date and access type. It then raises that counter until the unit's code
 * builder returns a code. Every counter that yields no code is saved as an active record with
 * status "Invalida", and the usable key is saved as inactive with status "Emitida". shareKey
 * builds an AccessMessage from a key, sends it by the chosen channel and calls markShared only
 * when sending reports success; markAsViewed keeps per-code view times in the app's private
 * preferences.
 */
package app.model;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.List;

import app.dialog.SmsDialog;
import invite.InviteSharer;

public abstract class AccessDataSource extends CoreDataSource {
    public AccessDataSource(Context context) {
        super(context);
    }

    public abstract Condomino findAccessById(long code);

    public abstract Date findLastRequestDate(String unitPersonId);

    public abstract TimeSlot findEventById(long id);

    public abstract List loadAllEvents();

    public abstract Condomino findAccessByCondominiumId(String condominioId);

    public abstract String buildImagePath(BaseEntity entity, int index, String ext);

    /**
     * This count is the base for both issuers: issueDailyKey asks with type "N" and issueKey with
     * "E". Each adds one before its first code attempt, so the two types are counted separately.
     */
    protected abstract int countIssued(Condomino condomino, Date date, String type);

    public abstract int countPendingAccessRequests();

    public abstract GuestPass findIssuedKeyById(long accessId);

    public abstract GuestPass findIssuedKeyByUuid(String uuid);


    public abstract boolean saveAccess(Condomino condomino);

    /**
     * Records when an invite was last opened on this device, by its code.
     */
    public void markAsViewed(String code) {
        // apply() writes in the background, and a second call for the same code replaces the
        // earlier time.
        getContext().getSharedPreferences("INVITES_VIEWED", Context.MODE_PRIVATE).edit()
                .putLong(code, System.currentTimeMillis()).apply();
    }

    /**
     * The counter continues from the number of "N" keys already issued for that date. Every
     * counter for which buildCodeLegacy returns null is saved as a hidden "Invalida" record (active, as in issueKey)
     * before the next one is tried. Example: with 3 already issued it tries 4; if that yields null
     * it saves 4 as invalid and tries 5.
     */
    public GuestPass issueDailyKey(Condomino condomino, Date validUntil) {
        String code = null;
        GuestPass invalidKey = null;
        int counter = countIssued(condomino, validUntil, "N");
        do {
            counter++;
            code = condomino.buildCodeLegacy(validUntil, counter);
            if (code == null) {
                // Armazena a chave inválida, vinculada ao condômino e com a mesma data de validade
                // da chave gerada
                invalidKey = new GuestPass(this);
                invalidKey.setUnit(condomino);
                invalidKey.setUnitId(condomino.getUnidadeId());
                invalidKey.setVisitorPersonId(condomino.getPessoaId());
                invalidKey.setGeneratedAt(new Date());
                invalidKey.setCounter(counter);
                invalidKey.setValidUntil(validUntil);
                invalidKey.setStatus("Invalida");
                invalidKey.setPassword("000000");
                invalidKey.setActive(true);
                this.save(invalidKey);
            }
        } while (code == null);
        // This is reached only once a code exists. The stored counter is the one that produced the
        // code, so the invalid records hold the lower counters.
        GuestPass key = new GuestPass(this);
        key.setUnit(condomino);
        key.setUnitId(condomino.getUnidadeId());
        key.setVisitorPersonId(condomino.getPessoaId());
        key.setGeneratedAt(new Date());
        key.setCounter(counter);
        key.setValidUntil(validUntil);
        key.setStatus("Emitida");
        key.setPassword(code);
        key.setActive(false);
        key.setAccessType("N");
        // On success, save also notifies listeners on the main thread. When persisting fails the
        // caller gets null, but any invalid records saved in the loop stay stored.
        if (this.save(key)) {
            return key;
        }
        return null;
    }

    /**
     * Codes shorter than 30 characters are first matched against each access's condominium code.
     * Codes that do not match there, and every longer code, are then matched against the
     * condominium id. The first matching access gets a key through issueKey, and null input or no
     * match returns null. Example: a 36-character id skips the first loop and is found in the
     * second.
     */
    public GuestPass issueKeyByCode(String condoCode, String guestName) {
        if (condoCode == null) {
            return null;
        }
        if (condoCode.length() < 30) {
            // Verifica o código do condomínio
            List condos = this.loadAllAccesses();
            for (Object obj : condos) {
                Condomino condo = (Condomino) obj;
                if (condoCode.equals(condo.getCondominioCodigo())) {
                    return issueKey(condo, guestName);
                }
            }
        }
        // Verifica o id_condominio
        List condos = this.loadAllAccesses();
        for (Object obj : condos) {
            Condomino condo = (Condomino) obj;
            if (condoCode.equals(condo.getCondominioId())) {
                return issueKey(condo, guestName);
            }
        }
        return null;
    }

    /**
     * Validity is the current moment. Example: with 2 "E" keys issued, counter becomes 3 and the
     * first buildCode call gets 1003. If that returns null, an invalid record with counter 3 is
     * saved, counter becomes 4, and that retry and every later one pass the counter itself.
     */
    protected GuestPass issueKey(Condomino condomino, String guestName) {
        Date validUntil = new Date();
        int counter = this.countIssued(condomino, validUntil, "E");
        counter++;
        String code = condomino.buildCode(validUntil, guestName, counter + 1000);
        // The loop ends only when buildCode returns a non-null code, and there is no attempt
        // count.
        while (code == null) {
            // Armazena a chave inválida, vinculada ao condômino e com a mesma data de validade
            // da chave gerada
            GuestPass invalidKey = new GuestPass(this);
            invalidKey.setUnit(condomino);
            invalidKey.setGuestName(condomino.getNome());
            invalidKey.setUnitId(condomino.getUnidadeId());
            invalidKey.setVisitorPersonId(condomino.getPessoaId());
            invalidKey.setGeneratedAt(new Date());
            invalidKey.setCounter(counter);
            invalidKey.setValidUntil(validUntil);
            invalidKey.setStatus("Invalida");
            invalidKey.setPassword("0ekey0");
            invalidKey.setActive(true);
            invalidKey.setAccessType("E");
            this.save(invalidKey);
            counter += 1;
            code = condomino.buildCode(validUntil, guestName, counter);
        }
        GuestPass key = new GuestPass(this);
        key.setUnit(condomino);
        // The guestName argument reaches only buildCode; the stored guest name is the unit's own
        // name from getNome.
        key.setGuestName(condomino.getNome());
        key.setUnitId(condomino.getUnidadeId());
        key.setVisitorPersonId(condomino.getPessoaId());
        key.setGeneratedAt(new Date());
        key.setCounter(counter);
        key.setValidUntil(validUntil);
        key.setStatus("Emitida");
        key.setPassword(code);
        key.setActive(false);
        key.setAccessType("E");
        key.setSendMethod("E-KEY.IO");
        if (this.save(key)) {
            return key;
        }
        return null;
    }

    public abstract List loadIssuedKeys(Date date, String password);

    /**
     * method must not be null and is compared case-sensitively with "SMS", "Email", "Whatsapp" and
     * "COPY". Any other value returns false without marking the key. The SMS branch counts as
     * success once its dialog is shown, before anything is sent.
     */
    public boolean shareKey(Activity activity, String method, GuestPass key) {
        AccessMessage message = new AccessMessage(key);
        boolean success;
        if (method.equals("SMS")) {
            SmsDialog smsDialog = new SmsDialog(activity);
            smsDialog.fillFields(key, activity);
            smsDialog.show();
            success = true;
        } else if (method.equals("Email")) {
            // Email gets the short text, the HTML full message within 40960 characters, and a
            // 400x400 QR whose URL form has no base address.
            success = InviteSharer.sendEmail(activity, key.getGuestEmail(), message.buildShortMessage(100),
                    message.buildFullMessage(40960, true), message.buildQrImage(false, 400, 400));
        } else if (method.equals("Whatsapp")) {
            // This gets the guest phone, the access code, a plain message within 800 characters
            // and a QR whose URL form includes the base address.
            success = InviteSharer.sendWhatsApp(activity, key.getGuestPhone(), key.getAccessCode(),
                    message.buildMessage(800), message.buildQrImage(true, 400, 400));
        } else if (method.equals("COPY")) {
            // The clipboard receives both the plain and the HTML full message, each within 40960
            // characters.
            success = InviteSharer.copyInviteToClipboard(activity,
                    message.buildFullMessage(40960, false),
                    message.buildFullMessage(40960, true), message.buildQrImage(false, 400, 400));
        } else {
            success = false;
        }
        if (success) {
            markShared(key, method);
        }
        return success;
    }

    protected abstract void markShared(GuestPass key, String method);

    public abstract List searchKeys(int limit, String accessType, String guestName, Date dateStart, Date dateEnd, boolean includeEvents);

    public abstract Condominio findCondominioByCode(String code);

    public abstract AccessRequest findAccessRequestById(long id);

    @Override
    public abstract Condomino findAccessByUuid(String uuid);

    public abstract AccessRequest findAccessRequestByUuid(String uuid);

    public abstract List loadAllAccessRequests();

    public abstract List loadAllAccesses();

    public abstract String findAccessUuidByUnit(String unitId);

    public abstract Condomino findFirstAccess();

    public abstract List loadPageOfKeys(int limit, String accessType);
}
