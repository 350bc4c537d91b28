/*
 * Plain holder for one row of the app's contacts, filled by ContactDatabase and read by the
 * loaders and by the tasks that link call logs; those tasks match on numberWithZeros rather than
 * number.
 */
package com.caldevan.model;

/**
 * A contact of the app's own list (the contacts table): the number as typed and its form with
 * the 00 international prefix, which is what the table stores.
 */
public class ContactEntry {
	/**
	 * Row id in the contacts table; AddContactTask and UpdateContactTask fetch the contact by it.
	 */
	private long id;
	private String name;
	private String number;
	/**
	 * The 00 form, for example "004930123" for a contact typed as "+4930123"; call-log linking and
	 * lookups key on this field.
	 */
	private String numberWithZeros;
	private String contactId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getNumberWithZeros() {
		return numberWithZeros;
	}

	public void setNumberWithZeros(String numberWithZeros) {
		this.numberWithZeros = numberWithZeros;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
}
