/*
 * Persists one timer as a row of the Timer2 table: a trigger time, a type, a day selection held as
 * a string, an on flag and a lamp reference by lampIntName. It does not extend EntityBase and
 * declares its own id key column instead.
 */
package com.zalderix.multylamp.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "Timer2")
public class Timer2 {
    @Column(name = "triggerTime")
    private long triggerTime;

    @Column(name = "type")
    private int type;
    @Column(name = "whichDay")
    private String whichDay;

    @Column(name = "isOn")
    private boolean isOn;

    @Column(name = "lampIntName")
    private int lampIntName;

    /**
     * isId with autoGen left at its default of true, so the database assigns id when a new row is
     * saved.
     */
    @Column(isId = true, name = "id")
    private int id;

    public int getId() {
        return id;
    }

    public int getLampIntName() {
        return lampIntName;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public int getType() {
        return type;
    }

    public String getWhichDay() {
        return whichDay;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLampIntName(int lampIntName) {
        this.lampIntName = lampIntName;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWhichDay(String whichDay) {
        this.whichDay = whichDay;
    }
}
