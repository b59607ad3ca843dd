/*
 * Tests ConfigParser on config text read through a StringReader. One test checks that comments,
 * quoting, the default port, inline blocks and embedded credentials reach the VpnProfile from
 * convertProfile. The other checks that malformed input raises ConfigParseError.
 */
package com.galrorel.hostvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galrorel.hostvpn.VpnProfile;

import org.junit.Test;

import java.io.StringReader;

public class ConfigParserTest {
    /**
     * parseConfig must run before convertProfile or getAuthUserPassFile, so this helper returns an
     * already-fed parser.
     */
    private static ConfigParser parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser;
    }

    @Test
    public void readsOptionsInlineBlocksAndEmbeddedAuth() throws Exception {
        // Lines starting with # or ; are skipped, so remotes a and b never count. The quoted "c d"
        // stays one token and, as the first remote, wins over e, taking port 1194 since it gives
        // none. The <key> body is kept inline behind the [[INLINE]] prefix, with its newline.
        ConfigParser parser = parse("# remote a 1\n; remote b 2\nremote \"c d\"\nremote e 3\nca ca.crt\n"
                + "<key>\nKEY\n</key>\n<auth-user-pass>\nuser\npass\n</auth-user-pass>\n");
        VpnProfile profile = parser.convertProfile();
        assertEquals("c d:1194 ca.crt [[INLINE]]KEY\n", profile.mServerName + ":" + profile.mServerPort
                + " " + profile.mCaFilename + " " + profile.mClientKeyFilename);
        ConfigParser.useEmbbedUserAuth(profile, parser.getAuthUserPassFile());
        assertEquals("user pass", profile.mUsername + " " + profile.mPassword);
    }

    @Test
    public void rejectsUnclosedBlockAndMissingRemote() {
        // The unclosed <ca> block fails during parsing. "client" alone parses, but conversion
        // fails because no remote is set.
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("remote a\n<ca>\nCA\n"));
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("client\n").convertProfile());
    }
}
