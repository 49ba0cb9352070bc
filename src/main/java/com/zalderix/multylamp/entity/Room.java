/*
 * xUtils table of rooms, with the room's name and the path of its picture.
 */
package com.zalderix.multylamp.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A room. The app chooses the ids: 1..7 for the default rooms, the last id + 1 for a new one.
 */
@Table(name = "Room")
public class Room {
    /**
     * autoGen is false, so the database takes the id as given; setId must be called before saving.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "name")
    private String name;

    /**
     * Path of the room's picture, which AppFileUtils keeps under getAppDir.
     */
    @Column(name = "picPath")
    private String picPath;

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

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
