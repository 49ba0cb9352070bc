/*
 * Carries one color (red, green, blue and white channels) with a lamp's id, state and IP, both as
 * a row of the JColor table and as an Android Parcelable. writeToParcel and the Parcel constructor
 * form a pair that must keep the same field order. CREATOR is the hook Android uses to call that
 * constructor.
 */
package com.zalderix.multylamp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "JColor")
public class JColor implements Parcelable {


    @Column(name = "r")
    private int r;
    @Column(name = "g")
    private int g;
    @Column(name = "b")
    private int b;
    @Column(name = "white")
    private int white;
    @Column(name = "lampId")
    private int lampId;
    @Column(name = "lampState")
    private int lampState;
    @Column(name = "lampIp")
    private String lampIp;
    /**
     * The primary key with autoGen off, so the database does not assign it; the caller must set
     * modeId before saving.
     */
    @Column(name = "modeId", autoGen = false, isId = true)
    private int modeId;

    /**
     * Needed explicitly, because declaring the Parcel constructor removes Java's implicit
     * no-argument constructor.
     */
    public JColor() {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits, since every field is an int
        // or a String.
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: modeId, r, g, b, white, lampId, lampState,
     * then lampIp. A field added or moved on one side only would shift every later value.
     */
    public JColor(Parcel parcel) {
        modeId = parcel.readInt();
        r = parcel.readInt();
        g = parcel.readInt();
        b = parcel.readInt();
        white = parcel.readInt();
        lampId = parcel.readInt();
        lampState = parcel.readInt();
        lampIp = parcel.readString();
    }

    public int getB() {
        return b;
    }

    public int getG() {
        return g;
    }

    public int getLampId() {
        return lampId;
    }

    public String getLampIp() {
        return lampIp;
    }

    public int getLampState() {
        return lampState;
    }

    public int getModeId() {
        return modeId;
    }

    public int getR() {
        return r;
    }

    public int getWhite() {
        return white;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setG(int g) {
        this.g = g;
    }

    public void setLampId(int lampId) {
        this.lampId = lampId;
    }

    public void setLampIp(String lampIp) {
        this.lampIp = lampIp;
    }

    public void setLampState(int lampState) {
        this.lampState = lampState;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public void setR(int r) {
        this.r = r;
    }

    public void setWhite(int white) {
        this.white = white;
    }

    public static final Parcelable.Creator<JColor> CREATOR = new Creator<JColor>() {
        @Override
        public JColor createFromParcel(Parcel source) {
            return new JColor(source);
        }
        @Override
        public JColor[] newArray(int size) {
            return new JColor[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(modeId);
        dest.writeInt(r);
        dest.writeInt(g);
        dest.writeInt(b);
        dest.writeInt(white);
        dest.writeInt(lampId);
        dest.writeInt(lampState);
        dest.writeString(lampIp);
    }
}
