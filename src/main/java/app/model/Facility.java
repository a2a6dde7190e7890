/*
 * Models a bookable area of a condominium, filled from a server JSON record by loadFromRecord,
 * which builds nested component areas and weekly schedules as child objects. Constructing with the
 * two ids gives only an identified shell, and the other fields come from loadFromRecord or the
 * setters. getAvailabilityLevel derives a drawable from the active flag and the operation level.
 * loadPhoto reads the main photo from the local file cache and does not download it. The image
 * list is separate from the record and is filled only through addImage.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.remote.FileCache;
import br.com.briverio.condomino.R;
import app.util.JsonWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Facility extends BaseEntity {
    private boolean restricted;
    private boolean restrictedReverse;
    private String condominioId;
    private String subcondominioId;
    private String towerId;
    private String status;
    private String name;
    private String description;
    private Date updatedDate;
    private boolean active;
    private boolean schedulable;
    private String reservationInstructions;
    private String usageInstructions;
    private String condominioName;
    private boolean paymentRequired;
    private int operationLevel;
    private String photoUrl;
    private String parentId;
    /**
     * Stays null until a record containing the "agendas" key is loaded; once set, it holds
     * FacilitySchedule objects.
     */
    private List agendas;

    /**
     * Raw list of child Facility objects; each pass through loadFromRecord that reaches the
     * components step replaces it with a fresh list, which is empty when the record has no
     * "componentes" array.
     */
    private List components = new ArrayList();
    /**
     * Image URLs without duplicates, in the order they were added; getFirstImage reads element 0.
     */
    private List images = new ArrayList();
    /**
     * -1 is kept when the record has no "reservas_limite_anual" key, so an absent limit stays
     * distinct from a limit of zero.
     */
    private int annualReservationLimit = -1;

    public Facility(String condominioId, String areaId) {
        setUuid(areaId);
        setCondominioId(condominioId);
    }

    private void setAgendas(List agendas) {
        this.agendas = agendas;
    }

    private void setComponents(List components) {
        this.components = components;
    }

    private void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    private void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Inactive areas always map to the low drawable; otherwise the level picks it, so 49 gives
     * low, 65 gives medium and 80 or more gives high.
     */
    public int getAvailabilityLevel() {
        return !isActive() || getOperationLevel() < 50 ? R.drawable.availabilityLow : getOperationLevel() < 80 ? R.drawable.availabilityMedium : R.drawable.availabilityHigh;
    }

    /**
     * Fields are assigned in order, so if a read throws partway, earlier fields keep their new
     * values, later ones keep their old values, and the method prints the trace and returns false.
     * The operation level is unboxed into an int, so a null integer there ends the load in the
     * same way.
     */
    public boolean loadFromRecord(JsonWrapper record) {
        try {
            setUuid(record.getString("id"));
            setCondominioId(record.getString("condominio_id"));
            setSubcondominioId(record.getString("subcondominio_id"));
            setTowerId(record.getString("torre_id"));
            setCondominioName(record.getString("condominio_nome"));
            setName(record.getString("nome"));
            setDescription(record.getString("descricao"));
            setSchedulable(record.getBoolean("agendavel"));
            setActive(record.getBoolean("ativo"));
            setStatus(record.getString("situacao"));
            setReservationInstructions(record.getString("instrucoes_reserva"));
            setUsageInstructions(record.getString("instrucoes_uso"));
            setPaymentRequired(record.getBoolean("requer_pagamento"));
            setOperationLevel(record.getInteger("nivel_operacao"));
            setUpdatedDate(record.getDate("dh_atualizacao"));
            setPhotoUrl(record.getString("fotografia_principal_url"));
            setParentId(record.getString("recurso_id_pai"));

            // Checked with has so that the -1 default survives when the key is absent.
            if (record.has("reservas_limite_anual"))
                setAnnualReservationLimit(record.getInteger("reservas_limite_anual"));

            List albums = new ArrayList();
            JsonWrapper componentsArray = record.getArray("componentes");
            if (componentsArray != null) {
                for (int pos = 0; pos < componentsArray.length(); pos++) {
                    JsonWrapper componentRecord = componentsArray.getObject(pos);
                    // Each child starts with this area's condominio id, then its own
                    // loadFromRecord overwrites the id and condominio id from the child record;
                    // the same call recurses into any "componentes" nested inside the child.
                    Facility asset = new Facility(getCondominioId(), componentRecord.getString("id"));
                    asset.loadFromRecord(componentRecord);
                    albums.add(asset);
                }
            }

            setComponents(albums);

            // Without the key, the existing agendas list is left as it was rather than cleared.
            if (record.has("agendas")) {
                List schedules = new ArrayList();
                JsonWrapper scheduleArray = record.getArray("agendas");
                if (scheduleArray != null) {
                    for (int pos = 0; pos < scheduleArray.length(); pos++) {
                        JsonWrapper scheduleRecord = scheduleArray.getObject(pos);
                        FacilitySchedule schedule = new FacilitySchedule(scheduleRecord.getString("id"));
                        schedule.loadFromRecord(scheduleRecord);
                        schedules.add(schedule);
                    }
                }

                setAgendas(schedules);
            }

            // The two-argument getBoolean gives false for a missing key, unlike the booleans read
            // above, which use the one-argument form.
            setRestricted(record.getBoolean("acesso_restrito", false));
            setRestrictedReverse(record.getBoolean("acesso_restrito_reverso", false));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public void setRestrictedReverse(boolean restrictedReverse) {
        this.restrictedReverse = restrictedReverse;
    }

    public void setSchedulable(boolean schedulable) {
        this.schedulable = schedulable;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCondominioName(String condominioName) {
        this.condominioName = condominioName;
    }

    public void setCondominioId(String condominioId) {
        this.condominioId = condominioId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setReservationInstructions(String reservationInstructions) {
        this.reservationInstructions = reservationInstructions;
    }

    public void setUsageInstructions(String usageInstructions) {
        this.usageInstructions = usageInstructions;
    }

    public void setAnnualReservationLimit(int annualReservationLimit) {
        this.annualReservationLimit = annualReservationLimit;
    }

    public void setOperationLevel(int operationLevel) {
        this.operationLevel = operationLevel;
    }

    public void setPaymentRequired(boolean paymentRequired) {
        this.paymentRequired = paymentRequired;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubcondominioId(String subcondominioId) {
        this.subcondominioId = subcondominioId;
    }

    public void setTowerId(String towerId) {
        this.towerId = towerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * indexOf compares with equals, so adding the same URL twice keeps a single entry.
     */
    public void addImage(String imageUrl) {
        if (images.indexOf(imageUrl) < 0) {
            images.add(imageUrl);
        }
    }

    public boolean isSchedulable() {
        return schedulable;
    }

    public boolean isActive() {
        return active;
    }

    public String getFirstImage() {
        // Returns null when no image has been added.
        return images.size() > 0 ? (String) images.get(0) : null;
    }

    public List getComponents() {
        return components;
    }

    public String getCondominioName() {
        return condominioName;
    }

    public String getCondominioId() {
        return condominioId;
    }

    public String getDescription() {
        return description;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    /**
     * Looks the photo URL up in the "recurso" cache directory. Returns null when there is no URL
     * or no cached file, and BitmapFactory.decodeFile also returns null when the file cannot be
     * decoded. A new FileCache is built on every call.
     */
    public Bitmap loadPhoto(Context context) {
        if (photoUrl != null) {
            File file = new FileCache(context).getCachedFile("recurso", photoUrl);
            if (file != null)
                return BitmapFactory.decodeFile(file.getAbsolutePath(), null);
        }

        return null;
    }

    public String getReservationInstructions() {
        return reservationInstructions;
    }

    public String getUsageInstructions() {
        return usageInstructions;
    }

    public int getAnnualReservationLimit() {
        return annualReservationLimit;
    }

    public int getOperationLevel() {
        return operationLevel;
    }

    public String getName() {
        return name;
    }

    public boolean isPaymentRequired() {
        return paymentRequired;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // A name of Pool with uuid 7 gives "[Recurso: Pool / 7]".
        return "[Recurso: " + name + " / " + getUuid() + "]";
    }
}
