/*
 * Chat message value that holds either text or an image URL, together with the sender's name,
 * avatar URL and user id and a timestamp string, all set once in the constructor.
 */
package com.velrero.chat;

public class FriendlyMessage {

    private String id;
    private String text;
    private String name;
    private String photoUrl;
    private String imageUrl;
    private String dateAndTime;
    private String userId;

    /**
     * The tests pass null text for image messages and a UTC ISO-8601 timestamp string with
     * milliseconds.
     */
    public FriendlyMessage(String id, String text, String name, String photoUrl, String imageUrl, String dateAndTime, String userId) {
        this.id = id;
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
        this.imageUrl = imageUrl;
        this.dateAndTime = dateAndTime;
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDateAndTime() {
        return dateAndTime;
    }

    public String getUserId() {
        return userId;
    }
}
