/*
 * Plain holder for a sound's title, artist and image URL; only the title has a setter, so artist
 * and image URL stay null.
 */
package com.ximalaya.model;

public class Metadata {
    private String title;
    private String artist;
    private String imageUrl;
    public String getArtist() {
        return artist;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
