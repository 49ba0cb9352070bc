/*
 * Plain holder for a group's id, name and lamps.
 */
package com.zalderix.multylamp.entity;

import java.util.List;

/**
 * The lamps of one room that share an outer group id.
 */
public class OuterGroup {
    private int id;
    private String name;
    private List<Lamp> lamps;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Lamp> getLamps() {
        return lamps;
    }

    /**
     * Keeps the given list itself; changes made to it through either reference are seen by both.
     */
    public void setLamps(List<Lamp> lamps) {
        this.lamps = lamps;
    }
}
