/*
 * Event model tied to a club and an event type, with a start date string and a poster path. The
 * date getters delegate parsing and formatting to DateSingleton. The poster getter adds a service
 * base URL read from a system property, with a default.
 */
package pl.wm.snapclub.model;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import pl.wm.snapclub.helpers.DateSingleton;

public class Party {

    private long id;
    private long club_id;
    private String name;
    private String description;
    private String startdate;
    private String poster;
    private Club club;
    private EventType event_type;

    /**
     * Fills the club name, the event type name and startdate with a single space, so these are not
     * null after construction.
     */
    public Party(String name) {
        this.name = name;
        this.club = new Club();
        club.setName(" ");
        this.event_type = new EventType();
        event_type.setName(" ");
        this.startdate = " ";
    }

    /**
     * Shallow copy: club and event_type are shared with the source Party, not duplicated.
     */
    public Party(Party party) {
        this.id = party.id;
        this.club_id = party.club_id;
        this.name = party.name;
        this.description = party.description;
        this.startdate = party.startdate;
        this.poster = party.poster;
        this.club = party.club;
        this.event_type = party.event_type;
    }


    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public long getClub_id() {
        return club_id;
    }

    public String getDescription() {
        return description;
    }


    public String getStartdate(String customDateFormat) {
        return DateSingleton.get().getCustomDayFormat(customDateFormat, startdate);
    }

    public String getStartdate() {
        return startdate;
    }

    public Date getStartdateDate() {
        try {
            return DateSingleton.get().getApiFullDateFormat(startdate);
        } catch (ParseException e) {
            // An unparseable start date falls back to the current time instead of throwing.
            return Calendar.getInstance().getTime();
        }

    }

    public String getPoster() {
        // A poster that already contains the base URL is returned as it is; otherwise the base is
        // put in front of the relative path.
        if (poster.contains(System.getProperty("snapclub.service.url", "https://panel.service.example/")))
            return poster;
        else
            return System.getProperty("snapclub.service.url", "https://panel.service.example/") + poster;
    }

    public boolean hasPoster() {
        return poster != null && poster.length() > 1;
    }

    public EventType getEvent_type() {
        return event_type;
    }

    public void setEvent_type(EventType event_type) {
        this.event_type = event_type;
    }

    public Club getClub() {
        return club;
    }

    public void setClub(Club club) {
        this.club = club;
    }
}
