/*
 * Formats one Date, fixed at construction, three ways, building a new SimpleDateFormat on every
 * call so each result follows the default locale and zone at that moment.
 */
package com.garlalio.od1;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names the parts of a date for the readouts, in the default locale and time zone, as the time
 * readout does. On 15 December 2026 the short month is "Dec", the short day "Tue" and the day "15".
 */
public class Date_Manager {
    /**
     * Kept as passed, not copied.
     */
    private final Date date;

    public Date_Manager(Date date) {
        this.date = date;
    }

    public String getShortMonth() {
        return new SimpleDateFormat("MMM").format(date);
    }

    public String getShortDay() {
        return new SimpleDateFormat("EEE").format(date);
    }

    public String getDay() {
        return new SimpleDateFormat("d").format(date);
    }
}
