/*
 * A plain holder of four strings that all start null; the setters store values as given, with no
 * checks, and the same class holds either a whole contact or one number with its label.
 */
package com.caldevan.ks.model;

/**
 * A device contact, or one of its phone numbers with the number's type label.
 */
public class ContactInfo {

    private String contactId;
    private String name;
    private String number;
    private String label;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
