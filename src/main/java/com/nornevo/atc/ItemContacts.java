/*
 * Holds one contact entry: an int photo field plus name and phone strings.
 */
package com.nornevo.atc;

public class ItemContacts {
	public int contactPhoto;
	public String contactName, contactPhone;
}
