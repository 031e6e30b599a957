/*
 * Holds one address-book contact and its selectable entries. Each entry is a string array whose
 * first slot is a "true" or "false" selection flag; items use three slots and extraItems four.
 * resetSelection restores the default picks and clears modified, and toString writes out every
 * field and entry.
 */
package com.ixbeto.glideapp.model;

import android.text.TextUtils;

import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;

import java.util.ArrayList;

public class ContactGrouped {
	
	private String name = "";
	private String contactId = "";
	private String photoUri = null;
	/**
	 * getItems and getExtraItems return these live lists, so callers fill and edit them in place.
	 */
	private ArrayList<String[]> items = new ArrayList<String[]>();
	private ArrayList<String[]> extraItems = new ArrayList<String[]>();
	private boolean modified = false;
	private boolean favorite = false;
	private long rawContactId = -1;
	/**
	 * Defaults to the largest long, so in an ascending sort, contacts never given an order come
	 * after those that were.
	 */
	public long sortOrder = Long.MAX_VALUE;
	
	
	
	public ContactGrouped() {
	}

	public String getContactId()  {
		return contactId;
	}

	/**
	 * Returns the numeric contact id, or the no-contact default when the id is empty or is not a
	 * number, such as "abc".
	 */
	public Long parseContactId()  {
		if (TextUtils.isEmpty(contactId)) return GlideAddressbookContact.DEFAULT_NO_CONTACT_ID;
		try {
			return Long.valueOf(contactId);
		} catch (Exception e) {
			return GlideAddressbookContact.DEFAULT_NO_CONTACT_ID;
		}
	}

	public ArrayList<String[]> getItems() {
		return items;
	}

	public String getName() {
		return name;
	}
	
	public ArrayList<String[]> getExtraItems() {
		return extraItems;
	}

	public String getPhotoUri() {
		return photoUri;
	}
	
	
	public boolean isFavorite() {
		return favorite;
	}



	/**
	 * With no extra items, every three-slot item is selected. Otherwise every three-slot item is
	 * deselected and every four-slot extra item is selected instead. Arrays of any other length
	 * are left alone.
	 */
	public void resetSelection() {
		modified = false;
		if (extraItems.size() == 0) {
			for (String[] item : items) {
				if (item.length == 3) {
					item[0] = "true";
				}
			}
		} else {
			for (String[] item : items) {
				if (item.length == 3) {
					item[0] = "false";
				}
			}
			for (String[] item : extraItems) {
				if (item.length == 4) {
					item[0] = "true";
				}
			}
		}
	}
	
		
	
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
	

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}
	



        /**
         * Reads slots 0 to 2 of each item and 0 to 3 of each extra item, so entries need at least
         * that many slots. The text ends with modified followed directly by the entry count, such
         * as false3.
         */
        @Override
	public String toString() {
            String M = "Name: " + name + " (cId=" + contactId + ", rcId=" + rawContactId + ") " + (favorite ? "(Favorite) " : "") + "(PhotoUri) " + photoUri + "\n";
            int pos = 0;
            for (int i = 0; i < items.size(); i++) {
                M += items.get(i)[0] + "|" + items.get(i)[1] + "|" + items.get(i)[2] + ", ";
                pos++;
            }
            for (int i = 0; i < extraItems.size(); i++) {
                M += extraItems.get(i)[0] + "|" + extraItems.get(i)[1] + "|" + extraItems.get(i)[2] + "|" + extraItems.get(i)[3] + ", ";
                pos++;
            }
            M += modified + "" + pos;
            return M;
	}
	
	

}
