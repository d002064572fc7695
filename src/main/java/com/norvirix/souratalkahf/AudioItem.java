package com.norvirix.souratalkahf;

/**
 * One track of a playlist; location is the URL of its audio file.
 */
public class AudioItem {
    public final String title;
    /**
     * The key under which the cache stores this track, and the value matched against FROM_URI.
     */
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
