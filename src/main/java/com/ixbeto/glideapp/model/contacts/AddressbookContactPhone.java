package com.ixbeto.glideapp.model.contacts;

import com.ixbeto.glideapp.model.contacts.dao.DaoSession;

import de.greenrobot.dao.DaoException;

/**
 * Represents a phone number of a contact.
 */
public class AddressbookContactPhone {
    /**
     * Status values for this phone number; only the constants are defined here, and nothing in
     * this class reads or writes them.
     */
    public static final int STATUS_ALREADY_SENT = 2;

    public static final int STATUS_NEVER_SENT = 0;

    public static final int STATUS_SHOULD_SEND = 1;

    /**
     * Selected unique identifier.
     */
    private Long id;

    /**
     * Raw phone number as returned by Android
     */
    private String phoneNumber;

    /**
     * Raw phone type as returned by Android
     */
    private String type;

    /**
     * Can be null
     */
    private String glideId;

    /**
     * Normalized form of {@link #phoneNumber}.
     */
    private String normalizedPhoneNumber;

    /**
     * Sent successful?
     */
    private Integer didInvite;

    /**
     * Set to true when the data is pushed to the server.
     */
    private Boolean didSendToServer;

    /**
     * Last time stamp date which we tried to send to the server.
     */
    private Long serverSyncTimestamp;

    /**
     * 0 - user definatly do NOT have a glide accouont<br>
     * 1 - user PROBABALY does NOT have an account<br>
     * 2 - user DEFINATLY has an account<br>
     */
    private Integer isGlideUser;

    /** Not-null value. */
    private long contactId;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Resolved{@link #contactId} relationship, Not-null value.
     */
    private GlideAddressbookContact contact;

    /**
     * Unique identifier of {@link #contact}.
     *
     * Use {@link #getContact()} to retrieve data.
     */
    private Long loadedContactId;

    public AddressbookContactPhone() {
    }


    /**
     * Assigns every column as given. The normalized number is not derived from phoneNumber here;
     * callers must supply it.
     */
    public AddressbookContactPhone(Long aId, String aPhoneNumber, String aType, String aGlideId,
        String aNormalizedPhoneNumber, Integer aDidInvite, Boolean aDidSendToServer,
        Long aServerSyncTimestamp, Integer aIsGlideUser, long someContactId) {
        id = aId;
        phoneNumber = aPhoneNumber;
        type = aType;
        glideId = aGlideId;
        normalizedPhoneNumber = aNormalizedPhoneNumber;
        didInvite = aDidInvite;
        didSendToServer = aDidSendToServer;
        serverSyncTimestamp = aServerSyncTimestamp;
        isGlideUser = aIsGlideUser;
        contactId = someContactId;
    }

    /**
     * @param aDaoSession DAO session.
     */
    public void setDaoSession(DaoSession aDaoSession) {
        // Without a session, getContact throws DaoException whenever it has to load the contact.
        daoSession = aDaoSession;
    }

    public long getContactId() {
        return contactId;
    }


    public Integer getDidInvite() {
        return didInvite;
    }


    public Boolean getDidSendToServer() {
        return didSendToServer;
    }

    /**
     * To-one relationship, resolved on first access (per-Value).
     *
     * @return contact.
     */
    public GlideAddressbookContact getContact() {
        // The id is copied to a local first, so the load and the cache marker use the same value.
        final long _contactId = contactId;

        // The contact is reloaded whenever contactId differs from the id last loaded, such as
        // after setContactId.
        if ((loadedContactId == null) || !loadedContactId.equals(_contactId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // This load runs outside the lock, so two threads may both load it; the last one to
            // assign wins.
            final GlideAddressbookContact _CONTACT = daoSession.getGlideAddressbookContactDao().load(_contactId);

            synchronized (this) {
                contact = _CONTACT;
                loadedContactId = _contactId;
            }
        }

        return contact;
    }

    /** Can be null. */
    public String getGlideId() {
        return glideId;
    }


    public Long getId() {
        return id;
    }


    public Integer getIsGlideUser() {
        // A null value is reported as 0, so callers never unbox null. toString still prints the
        // raw null.
        return isGlideUser == null ? 0 : isGlideUser;
    }

    /** Can be null. */
    public String getNormalizedPhoneNumber() {
        return normalizedPhoneNumber;
    }

    /** Can be null. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Background colors of the initials avatar of a contact without a photo. */
    private static final int[] AVATAR_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    /** One of AVATAR_COLORS, always the same for one contact. */
    public int getAvatarColor() {
        return AVATAR_COLORS[(int) (Math.abs(contactId) % AVATAR_COLORS.length)];
    }


    public Long getServerSyncTimestamp() {
        return serverSyncTimestamp;
    }


    public String getType() {
        return type;
    }


    public void setContactId(long someContactId) {
        contactId = someContactId;
    }

    public void setDidInvite(Integer aDidInvite) {
        didInvite = aDidInvite;
    }

    public void setDidSendToServer(Boolean aDidSendToServer) {
        didSendToServer = aDidSendToServer;
    }

    /**
     * Null is rejected because the relation is not-null. The three fields are updated together
     * under the lock.
     */
    public void setContact(GlideAddressbookContact aContact) {
        if (aContact == null) {
            throw new DaoException(
                "To-one property 'contact' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            contact = aContact;
            // This unboxes getId(), so a contact with a null id throws NullPointerException here.
            contactId = aContact.getId();
            loadedContactId = contactId;
        }
    }

    public void setGlideId(String aGlideId) {
        glideId = aGlideId;
    }

    public void setId(Long anId) {
        id = anId;
    }

    public void setIsGlideUser(Integer anIsGlideUser) {
        isGlideUser = anIsGlideUser;
    }

    public void setNormalizedPhoneNumber(String aNormalizedPhoneNumber) {
        normalizedPhoneNumber = aNormalizedPhoneNumber;
    }

    public void setPhoneNumber(String aPhoneNumber) {
        phoneNumber = aPhoneNumber;
    }

    public void setServerSyncTimestamp(Long aServerSyncTimestamp) {
        serverSyncTimestamp = aServerSyncTimestamp;
    }


    /**
     * The contact is printed as its id only, so toString never triggers a DAO load.
     */
    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();

        lBuilder.append("AddressbookContactPhone [id=");
        lBuilder.append(id);
        lBuilder.append(", phoneNumber=");
        lBuilder.append(phoneNumber);
        lBuilder.append(", type=");
        lBuilder.append(type);
        lBuilder.append(", glideId=");
        lBuilder.append(glideId);
        lBuilder.append(", normalizedPhoneNumber=");
        lBuilder.append(normalizedPhoneNumber);
        lBuilder.append(", didInvite=");
        lBuilder.append(didInvite);
        lBuilder.append(", didSendToServer=");
        lBuilder.append(didSendToServer);
        lBuilder.append(", serverSyncTimestamp=");
        lBuilder.append(serverSyncTimestamp);
        lBuilder.append(", isGlideUser=");
        lBuilder.append(isGlideUser);
        lBuilder.append(", contact=");
        lBuilder.append(contactId);
        lBuilder.append("]");

        return lBuilder.toString();
    }

    public void setType(String aType) {
        type = aType;
    }

}
