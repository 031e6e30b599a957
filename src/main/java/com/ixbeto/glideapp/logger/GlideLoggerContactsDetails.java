/*
 * Turns one ContactGrouped into key/value maps for logging. Each map starts from the contact-wide
 * values set in baseDetails. When the contact has phones, one map is made per phone and the
 * phone's type and number are added to it. Callers read each result through getDetailsMap.
 */
package com.ixbeto.glideapp.logger;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.model.ContactGrouped;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of one address book phone entry, logged as a contact-details event (1100).
 */
public class GlideLoggerContactsDetails {
    /**
     * getDetailsMap hands out this live map, not a snapshot, so a caller that changes it changes
     * the entry.
     */
    private final ArrayMap<String, Object> details = new ArrayMap<>();

    private GlideLoggerContactsDetails() {
    }

    /**
     * One entry per phone number of the contact (extra items are {selected, number, label,
     * normalized number}); a contact without phones gives one entry with the contact's own details.
     */
    public static List<GlideLoggerContactsDetails> fromContact(ContactGrouped contact) {
        List<GlideLoggerContactsDetails> result = new ArrayList<>();
        // A null contact gives an empty list, so nothing is logged for it.
        if (contact == null) {
            return result;
        }
        ArrayList<String[]> phones = contact.getExtraItems();
        if (phones.isEmpty()) {
            result.add(baseDetails(contact));
            return result;
        }
        for (String[] phone : phones) {
            // Each phone starts from its own fresh base map, so one phone's type and number never
            // carry over into the next entry.
            GlideLoggerContactsDetails entry = baseDetails(contact);
            // The length checks let short arrays through. A missing or empty label just leaves out
            // the phoneType key.
            if (phone.length > 2 && !TextUtils.isEmpty(phone[2])) {
                entry.details.put("phoneType", phone[2]);
            }
            // The normalized number at index 3 is preferred, and the raw number at index 1 is the
            // fallback. For example, {s, n, t, ""} logs phoneNumber n. When neither is set, no
            // phoneNumber key is added.
            if (phone.length > 3 && !TextUtils.isEmpty(phone[3])) {
                entry.details.put("phoneNumber", phone[3]);
            } else if (phone.length > 1 && !TextUtils.isEmpty(phone[1])) {
                entry.details.put("phoneNumber", phone[1]);
            }
            result.add(entry);
        }
        return result;
    }

    private static GlideLoggerContactsDetails baseDetails(ContactGrouped contact) {
        GlideLoggerContactsDetails entry = new GlideLoggerContactsDetails();
        entry.details.put("contactId", contact.getContactId());
        entry.details.put("isFavorite", contact.isFavorite());
        entry.details.put("hasPhoto", !TextUtils.isEmpty(contact.getPhotoUri()));
        // The emailCount key holds the size of getItems().
        entry.details.put("emailCount", contact.getItems().size());
        // phoneCount is the same in every entry made from one contact.
        entry.details.put("phoneCount", contact.getExtraItems().size());
        return entry;
    }

    public ArrayMap<String, Object> getDetailsMap() {
        return details;
    }
}
