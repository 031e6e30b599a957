package com.ixbeto.glideapp.model.contacts;

import android.text.TextUtils;

import com.ixbeto.glideapp.model.contacts.dao.DaoSession;
import com.ixbeto.glideapp.model.contacts.dao.GlideAddressbookContactDao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Represents a contact within the local address book.
 */
public class GlideAddressbookContact {

    /**
     * The values stored in isGlideUser, matching the 0, 1 and 2 listed on the field.
     */
    public static final int IS_GLIDE_USER_A_NON_USER = 0;

    public static final int IS_GLIDE_USER_A_PSEUDO_USER = 1;

    public static final int IS_GLIDE_USER_A_REG_USER = 2;

    /** Used to mark that the contact has no ID and its id = -1 */
    public static final Long DEFAULT_NO_CONTACT_ID = new Long(-1);

    /**
     * Used for {@link #getParsedContactId()} will return -1 if {@link #getContactId()} is empty.
     */
    private String contactId;

    private String contactName;

    private String glideId;

    private Long id;

    /** Is this contact - Marked as a Glide Favorite */
    private Boolean isFavorite;

    /**
     * 0 - user definitely do NOT have a glide account<br>
     * 1 - user PROBABLY does NOT have an account<br>
     * 2 - user DEFINITELY has an account<br>
     */
    private Integer isGlideUser;

    private String photoUri;

    private Long inviteTimestamp;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /** Used for Active entity operations. */
    private transient GlideAddressbookContactDao dao;

    /** To-many relationship, resolved on first access (and after reset). */
    private List<AddressbookContactPhone> phones;

    /** To-many relationship, resolved on first access (and after reset). */
    private List<AddressbookContactEmail> emails;


    /** Default constructor. */
    public GlideAddressbookContact() {
    }

    public GlideAddressbookContact(Long aId, String contactId, String glideId, Boolean isFavorite,
        String contactName, String photoUri, Integer isGlideUser, Long someInviteTimestamp) {
        id = aId;
        this.contactId = contactId;
        this.glideId = glideId;
        this.isFavorite = isFavorite;
        this.contactName = contactName;
        this.photoUri = photoUri;
        this.isGlideUser = isGlideUser;
        inviteTimestamp = someInviteTimestamp;
    }

    /**
     * @param aDaoSession DAO session.
     */
    public void setDaoSession(DaoSession aDaoSession) {
        // The entity DAO is cached along with the session. Passing null detaches both, after which
        // update() throws.
        daoSession = aDaoSession;
        dao = daoSession != null ? daoSession.getGlideAddressbookContactDao() : null;
    }

    /**
     * The list is loaded once by this contact's id and then cached until resetEmails is called.
     */
    public List<AddressbookContactEmail> getEmails() {
        if (emails == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock. The second check under the lock keeps the first
            // list assigned, so later callers all see the same instance.
            final List<AddressbookContactEmail> newEmails =
                daoSession.getAddressbookContactEmailDao().queryByContactId(id);

            synchronized (this) {
                if (emails == null) {
                    emails = newEmails;
                }
            }
        }

        return emails;
    }

    /**
     * The list is loaded once by this contact's id and then cached until resetPhones is called.
     */
    public List<AddressbookContactPhone> getPhones() {
        if (phones == null) {
            if (daoSession == null) {
                throw new DaoException(
                    "Entity is detached from DAO context");
            }

            final List<AddressbookContactPhone> newPhones =
                daoSession.getAddressbookContactPhoneDao().queryByContactId(id);

            synchronized (this) {
                if (phones == null) {
                    phones = newPhones;
                }
            }
        }

        return phones;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Returns -1 for an empty, null or non-numeric contactId. For example, "12" gives 12 and "abc"
     * gives -1.
     */
    public Long getParsedContactId() {
        if (TextUtils.isEmpty(contactId)) {
            return DEFAULT_NO_CONTACT_ID;
        } else {
            // The catch covers NumberFormatException, including values that overflow a long.
            try {
                return Long.valueOf(contactId);
            } catch (Exception e) {
                return DEFAULT_NO_CONTACT_ID;
            }
        }
    }

    public String getContactName() {
        return contactName;
    }

    public String getGlideId() {
        return glideId;
    }

    public Long getId() {
        return id;
    }

    public Long getInviteTimestamp() {
        return inviteTimestamp;
    }


    public Boolean getIsFavorite() {
        return isFavorite;
    }

    /**
     * A null value is reported as 0, which is IS_GLIDE_USER_A_NON_USER.
     */
    public Integer getIsGlideUser() {
        return isGlideUser == null ? 0 : isGlideUser;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    /**
     * The initials shown when the contact has no photo: the first letters of the first and the
     * last word of the name, such as "MJ" for "Mary Ann Jones"; "#" for a contact with no name.
     */
    public String getAvatarText() {
        String name = contactName == null ? "" : contactName.trim();
        if (name.isEmpty()) {
            return "#";
        }
        String[] words = name.split("\\s+");
        StringBuilder initials = new StringBuilder(2);
        initials.appendCodePoint(words[0].codePointAt(0));
        if (words.length > 1) {
            initials.appendCodePoint(words[words.length - 1].codePointAt(0));
        }
        return initials.toString().toUpperCase();
    }


    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetEmails() {
        emails = null;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPhones() {
        phones = null;
    }


    public void setContactId(String aContactId) {
        contactId = aContactId;
    }

    public void setContactName(String aContactName) {
        contactName = aContactName;
    }

    public void setGlideId(String aGlideId) {
        glideId = aGlideId;
    }

    public void setId(Long anId) {
        id = anId;
    }

    public void setInviteTimestamp(Long anInviteTimestamp) {
        inviteTimestamp = anInviteTimestamp;
    }

    public void setIsFavorite(Boolean anIsFavorite) {
        isFavorite = anIsFavorite;
    }

    public void setIsGlideUser(Integer anIsGlideUser) {
        isGlideUser = anIsGlideUser;
    }

    public void setPhotoUri(String aPhotoUri) {
        photoUri = aPhotoUri;
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Fails when setDaoSession was never called or was called with null.
        if (dao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        dao.update(this);
    }

    /**
     * Prints the cached lists only, with null if they were never loaded, so it never queries the
     * database.
     */
    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();

        lBuilder.append("GlideAddressbookContact [id=");
        lBuilder.append(id);
        lBuilder.append(", contactId=");
        lBuilder.append(contactId);
        lBuilder.append(", glideId=");
        lBuilder.append(glideId);
        lBuilder.append(", isFavorite=");
        lBuilder.append(isFavorite);
        lBuilder.append(", contactName=");
        lBuilder.append(contactName);
        lBuilder.append(", photoUri=");
        lBuilder.append(photoUri);
        lBuilder.append(", isGlideUser=");
        lBuilder.append(isGlideUser);
        lBuilder.append(", inviteTimestamp=");
        lBuilder.append(inviteTimestamp);
        lBuilder.append(", addressbookContactEmailList=");
        lBuilder.append(emails);
        lBuilder.append(", addressbookContactPhoneList=");
        lBuilder.append(phones);
        lBuilder.append("]");

        return lBuilder.toString();
    }

}
