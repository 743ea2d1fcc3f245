/*
 * Holds the display text, playable path and type string of one playlist track as plain public
 * fields.
 */
package com.bririvia.rajamziane;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String description;
    public String path;
    public String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
