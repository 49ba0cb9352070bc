/*
 * Persists one red, green and blue color and a lightness value, tagged with a sceneId, as a row of
 * the DefaultSceneColor table through xUtils column annotations; each accessor just reads or
 * writes one field.
 */
package com.zalderix.multylamp.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "DefaultSceneColor")
public class DefaultSceneColor extends EntityBase {

    @Column(name = "b")
    private int b;
    @Column(name = "g")
    private int g;
    @Column(name = "lightness")
    private int lightness;
    @Column(name = "r")
    private int r;
    /**
     * A plain column with no isId or property setting, so this annotation imposes no key or
     * uniqueness on sceneId.
     */
    @Column(name = "sceneId")
    private int sceneId;

    public int getB() {
        return b;
    }

    public int getG() {
        return g;
    }

    public int getLightness() {
        return lightness;
    }

    public int getR() {
        return r;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setG(int g) {
        this.g = g;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public void setR(int r) {
        this.r = r;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }
}
