/*
 * Holds an event slot with a date, optional start and end times, a note, a count and an
 * availability flag, plus an attendee list loaded lazily from the CoreDataSource. The time getters
 * return null for blank times, while the format methods called with true substitute a "--:--"
 * placeholder. hasDetails builds on the null-for-blank getters to decide whether the slot has any
 * count, note or time.
 */
package app.model;

import app.util.TextHelper;

import java.util.Date;
import java.util.List;

public class TimeSlot extends BaseEntity {
    private String title;
    private Date eventDate;
    private String startTime;
    private String endTime;
    private List attendees = null;
    private String location;
    private String note;
    private int count;
    private boolean available;
    private CoreDataSource repository;

    public TimeSlot(CoreDataSource coreDataSource) {
        repository = coreDataSource;
    }

    private String formatTime(String value) {
        // Blank means empty after trimming, so "  " also becomes "--:--".
        if (value == null || "".equals(value.trim()))
            return "--:--";
        return value;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getLocation() {
        return location;
    }

    public int getCount() {
        return count;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getEndTime() {
        return formatEndTime(false);
    }

    public String formatEndTime(boolean withDefault) {
        String endTimeFmt;
        if (withDefault) {
            endTimeFmt = formatTime(endTime);
        } else {
            // With false, a null or blank time becomes null; with true, it becomes "--:--". A real
            // time such as "08:30" passes through unchanged either way.
            endTimeFmt = endTime == null || "".equals(endTime.trim()) ? null : endTime;
        }
        return endTimeFmt;
    }

    public String getStartTime() {
        return formatStartTime(false);
    }

    public String formatStartTime(boolean withDefault) {
        String startTimeFmt;
        if (withDefault) {
            startTimeFmt = formatTime(startTime);
        } else {
            startTimeFmt = startTime == null || "".equals(startTime.trim()) ? null : startTime;
        }
        return startTimeFmt;
    }

    public String getNote() {
        return note;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAvailable() {
        return available;
    }

    public List getAttendees() {
        // Loaded once by this slot's uuid and then cached; a null result triggers a new query on
        // the next call.
        if (attendees == null) {
            attendees = repository.loadPassesByEvent(getUuid());
        }
        return attendees;
    }

    public boolean hasDetails() {
        // Because getStartTime and getEndTime return null for whitespace, a start time of "  "
        // does not count as a detail, while a count of 1 on its own does.
        return getCount() > 0 || !TextHelper.isNullOrEmpty(getNote()) || !TextHelper.isNullOrEmpty(getStartTime()) || !TextHelper.isNullOrEmpty(getEndTime());
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
