/*
 * One implementation receives every parsed GSDO through the method for its type. Each callback
 * gets a read-only wrapper over the GSDO, except onSyncConfirmation, which gets only a long token.
 */
package com.ixbeto.protocol;

/**
 * Receives the GSDOs that ProtobufAdapter parses, one callback per GSDO type.
 */
public interface GlideWebSocketListener {

    void onGsdoLpHandshake(GsdoLpHandshakeWrapper lpHandshake);

    void onGsdoError(GsdoErrorWrapper error);

    void onSyncConfirmation(long confirmationToken);

    /**
     * isSync comes from the caller, because the wrapper itself carries no such flag.
     */
    void onGsdoNewMessage(GsdoNewMessageWrapper newMessage, boolean isSync);

    void onGsdoUpdateMessage(GsdoUpdateMessageWrapper update);

    void onGsdoThreadChange(GsdoThreadChangeWrapper change);

    void onGsdoProfileUpdate(GsdoProfileUpdateWrapper profile);

    void onGsdoBlockListUpdate(GsdoBlockListUpdateWrapper blockListUpdate);

    void onGsdoUserPoll(GsdoUserPollWrapper userPoll);

    void onGsdoFavoriteAction(GsdoFavoriteActionWrapper favAction);

    void onGsdoPresenceUpdate(GsdoPresenceUpdateWrapper presenceUpdate);

    void onGsdoUpdatePremium(GsdoUpdatePremiumWrapper updatePremium);
}
