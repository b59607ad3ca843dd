/*
 * Reads OpenVPN-style configuration text into a map of options and builds a VpnProfile from it.
 * parseConfig must run before convertProfile or getAuthUserPassFile, which only read that map.
 * Each non-comment line becomes a list headed by the option name, and blocks written as <tag> …
 * </tag> become a single argument holding INLINE_TAG followed by the enclosed lines.
 */
package com.galrorel.hostvpn.core;

import com.galrorel.hostvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    /**
     * An argument is a double-quoted run or a single-quoted run with its quotes dropped, or else a
     * run of non-space characters; e.g. remote "my host" 443 gives [remote, my host, 443].
     */
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");
    // The arguments of each option's first occurrence, the option's name first
    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            List<String> args = new ArrayList<>();
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder(VpnProfile.INLINE_TAG);
                // The loop condition lets a null line into the body, so reaching end of input
                // inside a block is reported as unclosed instead of ending silently.
                for (line = br.readLine(); line == null || !line.trim().equals("</" + tag + ">"); line = br.readLine()) {
                    if (line == null) throw new ConfigParseError("Inline block <" + tag + "> is not closed");
                    // Each enclosed line gets a trailing newline, so a <ca> block with lines A and
                    // B yields INLINE_TAG + "A\nB\n".
                    content.append(line).append('\n');
                }
                args.add(tag);
                args.add(content.toString());
            } else {
                Matcher m = ARGUMENT.matcher(line);
                while (m.find()) {
                    args.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
                }
            }
            // A second remote line, for example, therefore does not replace the first.
            options.putIfAbsent(args.get(0), args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2) throw new ConfigParseError("No remote in the configuration");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        try {
            // "remote host" alone gives port 1194, "remote host 443" gives 443, and a non-numeric
            // port raises ConfigParseError.
            profile.mServerPort = remote.size() > 2 ? Integer.parseInt(remote.get(2)) : 1194;
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Invalid port " + remote.get(2));
        }
        profile.mCaFilename = argument("ca");
        profile.mClientCertFilename = argument("cert");
        profile.mClientKeyFilename = argument("key");
        profile.mTLSAuthFilename = argument("tls-auth");
        profile.mPKCS12Filename = argument("pkcs12");
        profile.mCrlFilename = argument("crl-verify");
        return profile;
    }

    public String getAuthUserPassFile() {
        return argument("auth-user-pass");
    }

    /**
     * Returns the option's first argument, or null when the option is absent or was given with no
     * argument.
     */
    private String argument(String option) {
        List<String> args = options.get(option);
        return args == null || args.size() < 2 ? null : args.get(1);
    }

    /**
     * Takes the text after the first INLINE_TAG as the username on its first line and the password
     * on the second. Without the tag nothing changes, and with fewer than two lines, e.g.
     * INLINE_TAG + "user\n", which splits to one element, the profile is left unchanged.
     */
    public static void useEmbbedUserAuth(VpnProfile profile, String inlinedata) {
        int start = inlinedata.indexOf(VpnProfile.INLINE_TAG);
        if (start < 0) return;
        String[] lines = inlinedata.substring(start + VpnProfile.INLINE_TAG.length()).split("\n");
        if (lines.length >= 2) {
            profile.mUsername = lines[0];
            profile.mPassword = lines[1];
        }
    }
}
