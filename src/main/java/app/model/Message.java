/*
 * Models a message addressed to a recipient, loaded from a JSON record, with optional answer
 * choices and a locally stored picture. Answer choices travel as one newline-separated string:
 * setOptionsFromText splits it into the options list and getOptionsText joins the list back.
 * getDisplayCode and getAudienceLabelResId map the message's state to string and drawable
 * resources. The picture sits at a path built from the uuid and is decoded through ViewUtils.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import br.com.briverio.condomino.R;
import app.util.JsonWrapper;
import app.util.StorageDirs;
import app.util.TextHelper;
import app.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message extends BaseEntity {
    private String title;
    private String content;
    private String groupDescription;
    private Date startDate;
    private Date removalDate;
    private Date publicationDate;
    private String linkComplement;
    private String audience;
    /**
     * Never null: it starts empty, and setOptionsFromText clears it rather than replacing it.
     */
    private List options = new ArrayList();
    private String response;
    private Date responseDeadline;
    private Date responseDate;
    private String category;
    private String recipientId;
    private String condominioId;
    private String unitId;
    private String senderName;
    private int priority;
    private String responseRequirement;
    private String reference;

    public Message(CoreDataSource coreDataSource, String uuid) {
        setUuid(uuid);
    }

    public String getResponseRequirement() {
        return responseRequirement;
    }

    public boolean hasOptions() {
        return getOptions().size() > 0;
    }

    public List getOptions() {
        return options;
    }

    /**
     * The inverse of setOptionsFromText for non-empty lists; it returns null, not an empty string,
     * when there are no options.
     */
    public String getOptionsText() {
        if (options.size() > 0) {
            return TextUtils.join("\n", options);
        } else {
            return null;
        }
    }

    public String getContent() {
        return content;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public String getTitle() {
        return title;
    }

    public int getDisplayCode() {
        // Checked in order: a message with options and no response date shows awaiting response,
        // then a null start date shows not started, and anything else shows started.
        // loadFromRecord never sets startDate, so a freshly loaded message without options reports
        // not started until setStartDate is called.
        return hasOptions() && getResponseDate() == null ? R.string.awaitingResponse : getStartDate() == null ? R.string.notStarted : R.string.started;
    }

    public String getCategory() {
        return category;
    }

    public String getUnitId() {
        return unitId;
    }

    public boolean loadFromRecord(JsonWrapper record) {
        try {
            // The uuid comes from "mensagem_pessoa_id", not from "id".
            setUuid(record.getString("mensagem_pessoa_id"));
            setCondominioId(record.getString("condominio_id"));
            setTitle(record.getString("titulo"));
            setGroupDescription(record.getString("mensagem_grupo_descricao"));
            setAudience(record.getString("mensagem_audiencia"));
            setContent(record.getString("conteudo_texto"));
            setPublicationDate(record.getDate("dh_publicacao"));
            setRemovalDate(record.getDate("dh_remocao"));
            setUnitId(record.getString("unidade_id"));
            setSenderName(record.getString("remetente_nome"));
            setLinkComplement(record.getString("link_complemento"));
            // The priority is unboxed into an int, so a null there throws and the method returns
            // false with the earlier fields already set.
            setPriority(record.getInteger("prioridade"));
            setRecipientId(record.getString("pessoa_id_destinatario"));
            setOptionsFromText(record.getString("respostas_possiveis"));
            setResponseDeadline(record.getDate("resposta_dh_limite"));
            setResponseRequirement(record.getString("resposta_obrigatoriedade"));

            // The response and its date are replaced only when the record carries non-empty text,
            // so a response set locally survives a reload whose record lacks one. The date key is
            // tested as a string before getDate parses it.
            if (!TextHelper.isNullOrEmpty(record.getString("resposta")))
                setResponse(record.getString("resposta"));
            if (!TextHelper.isNullOrEmpty(record.getString("dh_resposta")))
                setResponseDate(record.getDate("dh_resposta"));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public void setCondominioId(String condominioId) {
        this.condominioId = condominioId;
    }

    public void setRemovalDate(Date removalDate) {
        this.removalDate = removalDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setLinkComplement(String linkComplement) {
        this.linkComplement = linkComplement;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setResponseDate(Date responseDate) {
        this.responseDate = responseDate;
    }

    public void setResponseDeadline(Date responseDeadline) {
        this.responseDeadline = responseDeadline;
    }

    public void setResponseRequirement(String responseRequirement) {
        this.responseRequirement = responseRequirement;
    }

    /**
     * String.split drops trailing empty strings but keeps inner ones, so "Yes\nNo\n" gives two
     * options and "Yes\n\nNo" gives three, the middle one empty. Null or empty text leaves the
     * list empty.
     */
    public void setOptionsFromText(String optionsText) {
        options.clear();
        if (!TextHelper.isNullOrEmpty(optionsText)) {
            for (String line : optionsText.split("\n"))
                options.add(line);
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getAudience() {
        return audience;
    }

    public int getAudienceLabelResId() {
        // A null audience, or any code other than "P" or "U", maps to the all-audience drawable.
        return "P".equals(getAudience()) ? R.drawable.audiencePerson : "U".equals(getAudience()) ? R.drawable.audienceUnit : R.drawable.audienceAll;
    }

    public String getCondominioId() {
        return condominioId;
    }

    public Date getRemovalDate() {
        return removalDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Reads the same file as loadScaledPicture, but passes 0 for both sizes to ViewUtils.
     */
    public Bitmap loadPicture(Context context) {
        String filePath = getPicturePath(context, 1);
        return ViewUtils.loadBitmap(filePath, 0, 0);
    }

    public Bitmap loadScaledPicture(Context context, int width, int height) {
        String filePath = getPicturePath(context, 1);
        return ViewUtils.loadBitmap(filePath, width, height);
    }

    public String getLinkComplement() {
        return linkComplement;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public String getPicturePath(Context context, int pos) {
        // For a uuid of 42, the path ends in "42-picture.jpeg" inside the "notificacao" storage
        // directory.
        return StorageDirs.getStorageDir(context, "notificacao").getAbsolutePath() + File.separator + getUuid() + "-picture.jpeg";
    }

    public int getPriority() {
        return priority;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getResponse() {
        return response;
    }

    public Date getResponseDate() {
        return responseDate;
    }

    public Date getResponseDeadline() {
        return responseDeadline;
    }
}
