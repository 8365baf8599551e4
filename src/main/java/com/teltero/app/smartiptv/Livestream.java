/*
 * Holds one live channel's eight strings, which are set once in the constructor and have no
 * setters.
 */
package com.teltero.app.smartiptv;

public class Livestream {
    /**
     * liveid, streamtype and amilive have no getter, so outside this class they can only be read
     * by reflection, as UtilityTest does when it checks that each field was parsed.
     */
    private String liveid, title, description, genre, tvlogo, liveurl, streamtype, amilive;

    public Livestream(String liveid, String title, String description, String genre, String tvlogo, String liveurl, String streamtype, String amilive) {
        this.liveid = liveid;
        this.title = title;
        this.description = description;
        this.genre = genre;
        this.tvlogo = tvlogo;
        this.liveurl = liveurl;
        this.streamtype = streamtype;
        this.amilive = amilive;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getGenre() {
        return genre;
    }

    public String getTvlogo() {
        return tvlogo;
    }

    public String getLiveurl() {
        return liveurl;
    }
}
