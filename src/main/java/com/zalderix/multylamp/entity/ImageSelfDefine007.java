/*
 * Stores one user-defined image mode: an image path, lamp type, group settings, lightness and two
 * name strings, looked up by modeId. Its colors are held two ways: an in-memory list that is not a
 * column, and a query that reads JColor rows by the current modeId. setModeId must therefore be
 * called before that query to get the right rows.
 */
package com.zalderix.multylamp.entity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * Stored per modeId. The matching colors live in the JColor table and are read through
 * getJColors(DbManager).
 */
@Table(name = "ImageSelfDefine007")
public class ImageSelfDefine007 extends EntityBase {
    @Column(name = "imagePath")
    private String imagePath;

    @Column(name = "modeId")
    private int modeId;
    @Column(name = "lampType")
    private int lampType;
    @Column(name = "outerGroupId")
    private int outerGroupId;
    @Column(name = "lightness")
    private int lightness;
    @Column(name = "groupControlling")
    private boolean groupControlling;
    @Column(name = "name1")
    private String name1;
    @Column(name = "name2")
    private String name2;
    private List<JColor> JColors = new ArrayList<>();

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Returns the in-memory list, which can differ from what getJColors(DbManager) reads.
     */
    public List<JColor> getJColors() {
        return JColors;
    }

    public List<JColor> getJColors(DbManager db) throws DbException {
        // Matches on the modeId held at call time and builds a new list from the database on each
        // call, without touching JColors; database errors surface as DbException.
        return db.selector(JColor.class).where("modeId", "=", modeId).findAll();
    }

    public int getLampType() {
        return lampType;
    }

    public int getLightness() {
        return lightness;
    }

    public int getModeId() {
        return modeId;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public int getOuterGroupId() {
        return outerGroupId;
    }

    public boolean isGroupControlling() {
        return groupControlling;
    }

    public void setGroupControlling(boolean groupControlling) {
        this.groupControlling = groupControlling;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Stores the given reference as is, so later changes to that list show through getJColors(),
     * and passing null makes that getter return null.
     */
    public void setJColors(List<JColor> JColors) {
        this.JColors = JColors;
    }

    public void setLampType(int lampType) {
        this.lampType = lampType;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setOuterGroupId(int outerGroupId) {
        this.outerGroupId = outerGroupId;
    }
}
