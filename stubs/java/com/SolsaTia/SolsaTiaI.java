// Stand-in for the native MFAGL library's Java base class (libMFAGL cannot be had): the enums its wrappers share; touching it loads the library through NativeLoader, which reports a missing library.
package com.SolsaTia;

public class SolsaTiaI {

    static {
        new NativeLoader();
    }

    public enum CacheState {
        NotCached,
        FullCached
    }

    /**
     * Positions of the fields in a message token, the ';' separated string that describes a clip
     * on the video server (see SessionState.getSessionKey).
     */
    public enum EFlixMessageToken {
        eFlixMessageTokenLiveServerIPv4(0),
        eFlixMessageTokenLiveServerPort(1),
        eFlixMessageTokenSessionID(2),
        eFlixMessageTokenSIDHash(6),
        eFlixMessageTokenStoredFileServerCdnDns(7),
        eFlixMessageTokenLiveServerCdnDns(9);

        private final int value;

        EFlixMessageToken(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
