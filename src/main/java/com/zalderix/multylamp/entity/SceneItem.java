/*
 * Persists one lamp's entry within a scene as a row of the SceneItem table: the lamp (lampId,
 * intName, mac), the scene and mode it belongs to, whether it is on, its state, its r, g, b and
 * white channels, x and y values and a lightness. Rows of one scene share a sceneId column, the
 * same column name DefaultSceneColor uses. modeId is the column name that JColor and
 * ImageSelfDefine007 also use.
 */
package com.zalderix.multylamp.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "SceneItem")
public class SceneItem extends EntityBase {
    @Column(name = "lampId")
    private int lampId;

    /**
     * Starts true, so a newly built item counts as on until setOn(false) is called; every other
     * field starts at zero or null.
     */
    @Column(name = "isOn")
    private boolean isOn = true;

    @Column(name = "intName")
    private int intName;

    @Column(name = "sceneId")
    private int sceneId;

    @Column(name = "state")
    private int state;

    @Column(name = "mac")
    private String mac;

    @Column(name = "r")
    private int r;

    @Column(name = "g")
    private int g;

    @Column(name = "b")
    private int b;

    @Column(name = "white")
    private int white;

    /**
     * x and y are stored as plain ints with no range checks, so any value, negatives included, is
     * saved as given.
     */
    @Column(name = "x")
    private int x;

    @Column(name = "y")
    private int y;

    @Column(name = "lightness")
    private int lightness;

    @Column(name = "modeId")
    private int modeId;

    public int getModeId() {
        return modeId;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getLampId() {
        return lampId;
    }

    public void setLampId(int lampId) {
        this.lampId = lampId;
    }

    public int getG() {
        return g;
    }

    public void setG(int g) {
        this.g = g;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getWhite() {
        return white;
    }

    public void setWhite(int white) {
        this.white = white;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public int getIntName() {
        return intName;
    }

    public void setIntName(int intName) {
        this.intName = intName;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
