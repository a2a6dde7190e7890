/*
 * Holds one weekly opening window of an area, with its day, opening and closing times, price,
 * guest limit and entry interval, filled from a JSON record. Facility.loadFromRecord creates one
 * of these for each entry of its "agendas" array. The class exposes setters only.
 */
package app.model;

import app.util.JsonWrapper;

public class FacilitySchedule extends BaseEntity {
    /**
     * Id of the owning area, read from "recurso_id".
     */
    private String facilityId;
    private int dayOfWeek;
    private String openingTime;
    private String closingTime;
    private double reservationPrice;
    private boolean active;
    private int guestLimit;
    private int entryInterval;
    private boolean tracksAttendance;

    public FacilitySchedule(String agendaId) {
        setUuid(agendaId);
    }

    /**
     * Replaces the uuid given to the constructor with the record's "id". The day, guest limit and
     * entry interval are unboxed into ints, so a null among them throws. The catch then prints the
     * trace and returns false, leaving any fields read before the failure set.
     */
    public boolean loadFromRecord(JsonWrapper record) {
        try {
            setUuid(record.getString("id"));
            setFacilityId(record.getString("recurso_id"));
            setDayOfWeek(record.getInteger("dia"));
            setOpeningTime(record.getString("hr_abertura"));
            setClosingTime(record.getString("hr_fechamento"));
            setReservationPrice(record.getDouble("valor_reserva"));
            setActive(record.getBoolean("ativo"));
            setGuestLimit(record.getInteger("limite_convidados"));
            setEntryInterval(record.getInteger("intervalo_entradas"));
            setTracksAttendance(record.getBoolean("controla_presentes"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTracksAttendance(boolean tracksAttendance) {
        this.tracksAttendance = tracksAttendance;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setOpeningTime(String openingTime) {
        this.openingTime = openingTime;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
    }

    public void setEntryInterval(int entryInterval) {
        this.entryInterval = entryInterval;
    }

    public void setGuestLimit(int guestLimit) {
        this.guestLimit = guestLimit;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public void setReservationPrice(double reservationPrice) {
        this.reservationPrice = reservationPrice;
    }
}
