package com.ixbeto.glideapp.model.contacts;

/**
 * This class holds Facebook link data for a contact. Unlike the email and phone classes, it has no
 * DAO session and no relation back to a contact.
 */
public class AddressbookContactFacebook {
    private Long id;

    /** Can be null */
    private String fbId;

    /**
     * Set to true when the data is pushed to the server.
     */
    private Boolean didSendToServer;

    /**
     * Last time stamp date which we tried to send to the server.
     */
    private Long serverSyncTimestamp;

    /**
     * 0 - user definitively do NOT have a glide account<br>
     * 1 - user PROBABLY does NOT have an account<br>
     * 2 - user DEFINITELY has an account<br>
     */
    private Integer isGlideUser;


    /**
     * Every field starts null. getIsGlideUser returns null in that case; it does not fall back to
     * 0 as the phone and contact classes do.
     */
    public AddressbookContactFacebook() {
    }


    /**
     * Assigns every column as given, with no validation.
     */
    public AddressbookContactFacebook(Long aId, String aFbId, Boolean aDidSendToServer,
        Long aServerSyncTimestamp, Integer aIsGlideUser) {
        id = aId;
        fbId = aFbId;
        didSendToServer = aDidSendToServer;
        serverSyncTimestamp = aServerSyncTimestamp;
        isGlideUser = aIsGlideUser;
    }


    public Boolean getDidSendToServer() {
        return didSendToServer;
    }


    public String getFbId() {
        return fbId;
    }


    public Long getId() {
        return id;
    }


    public Integer getIsGlideUser() {
        return isGlideUser;
    }


    public Long getServerSyncTimestamp() {
        return serverSyncTimestamp;
    }


    public void setDidSendToServer(Boolean aDidSendToServer) {
        didSendToServer = aDidSendToServer;
    }

    public void setFbId(String aFbId) {
        fbId = aFbId;
    }

    public void setId(Long anId) {
        id = anId;
    }

    public void setIsGlideUser(Integer anIsGlideUser) {
        isGlideUser = anIsGlideUser;
    }

    public void setServerSyncTimestamp(Long aServerSyncTimestamp) {
        serverSyncTimestamp = aServerSyncTimestamp;
    }


    /**
     * Prints every field, and null values print as "null".
     */
    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();

        lBuilder.append("AddressbookContactFacebook [id=");
        lBuilder.append(id);
        lBuilder.append(", fbId=");
        lBuilder.append(fbId);
        lBuilder.append(", didSendToServer=");
        lBuilder.append(didSendToServer);
        lBuilder.append(", serverSyncTimestamp=");
        lBuilder.append(serverSyncTimestamp);
        lBuilder.append(", isGlideUser=");
        lBuilder.append(isGlideUser);
        lBuilder.append("]");

        return lBuilder.toString();
    }
}
