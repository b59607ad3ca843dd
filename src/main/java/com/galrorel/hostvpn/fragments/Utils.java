/*
 * Lists the kinds of file a profile can reference, with no behaviour attached.
 */
package com.galrorel.hostvpn.fragments;

public class Utils {
    public enum FileType {
        PKCS12, CLIENT_CERTIFICATE, CA_CERTIFICATE, KEYFILE, TLS_AUTH_FILE, USERPW_FILE, CRL_FILE
    }
}
