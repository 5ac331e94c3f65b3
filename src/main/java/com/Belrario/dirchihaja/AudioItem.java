package com.Belrario.dirchihaja;

/**
 * One track of a playlist: its title, where it is found, its description and its MIME type.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
