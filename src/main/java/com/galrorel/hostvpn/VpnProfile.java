/*
 * Holds one VPN connection's server, certificate file references and credentials, keyed by a
 * random UUID assigned at construction. File fields may carry inline content that starts with
 * INLINE_TAG or "[[NAME]]" instead of a path, which isEmbedded detects.
 */
package com.galrorel.hostvpn;

import java.util.UUID;

public class VpnProfile {
    public static final String INLINE_TAG = "[[INLINE]]";

    private UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public int mServerPort;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mCrlFilename;
    public String mUsername;
    public String mPassword;

    public static boolean isEmbedded(String data) {
        return data != null && (data.startsWith(INLINE_TAG) || data.startsWith("[[NAME]]"));
    }

    public UUID getUUID() {
        return mUuid;
    }

    @Override
    public String toString() {
        return mName;
    }
}
