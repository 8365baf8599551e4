/*
 * Holds one video's twelve strings, set in the constructor; the fields are package-private and
 * have no getters, so code in this package reads them directly.
 */
package com.teltero.app.smartiptv;

public class Video {
    /**
     * UtilityTest expects each of these fields to receive the JSON member of the same name.
     */
    String vidid, title, description, videourl, category, genre, tags, length, uploader, uploadtime, thumbnail, views;

    public Video(String vidid, String title, String description, String videourl, String category, String genre, String tags, String length, String uploader, String uploadtime, String thumbnail, String views) {
        this.vidid = vidid;
        this.title = title;
        this.description = description;
        this.videourl = videourl;
        this.category = category;
        this.genre = genre;
        this.tags = tags;
        this.length = length;
        this.uploader = uploader;
        this.uploadtime = uploadtime;
        this.thumbnail = thumbnail;
        this.views = views;
    }
}
