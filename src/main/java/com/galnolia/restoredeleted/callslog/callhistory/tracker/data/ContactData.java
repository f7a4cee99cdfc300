package com.galnolia.restoredeleted.callslog.callhistory.tracker.data;

/**
 * One contact with a phone number. Gson stores lists of it as JSON in preferences.
 */
public class ContactData {

    private String name;
    private String number;
    /** Contact photo URI, or null. */
    private String image;
    private boolean fav;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }
}
