package org.welrivel.api;

import android.net.Uri;

import java.util.Locale;

/**
 * Reads and writes SIP addresses of the form [["Name"] <][scheme:][user@]host[;transport=x][>].
 */
public final class SipUri {

    private SipUri() {
    }

    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String scheme = "";
        public String userName = "";
        public String domain = "";
        public String transport = "";

        /**
         * The address in angle brackets ("sip" when no scheme is set), with the display name in
         * front when asked for and present.
         */
        public String toString(boolean includeDisplayName) {
            StringBuilder sb = new StringBuilder("<");
            sb.append(scheme.length() > 0 ? scheme : "sip").append(':');
            if (userName.length() > 0) {
                sb.append(userName).append('@');
            }
            sb.append(domain);
            if (transport.length() > 0) {
                sb.append(";transport=").append(transport.toLowerCase(Locale.US));
            }
            sb.append('>');
            if (includeDisplayName && displayName.length() > 0) {
                return "\"" + displayName + "\" " + sb;
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return toString(true);
        }
    }

    /**
     * A part without '@' is the user ("sip:690" calls user 690 on a host still to be filled in).
     */
    public static ParsedSipContactInfos parseSipContact(String contact) {
        return parse(contact, true);
    }

    /**
     * A part without '@' is the host ("sip:example.org").
     */
    public static ParsedSipContactInfos parseSipUri(String uri) {
        return parse(uri, false);
    }

    private static ParsedSipContactInfos parse(String text, boolean bareIsUser) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        String s = text == null ? "" : text.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            infos.displayName = s.substring(0, lt).replace("\"", "").trim();
            int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt < 0 ? s.length() : gt).trim();
        }
        int colon = s.indexOf(':');
        if (colon > 0 && s.substring(0, colon).matches("(?i)sips?|tel")) {
            infos.scheme = s.substring(0, colon).toLowerCase(Locale.US);
            s = s.substring(colon + 1);
        }
        String[] parts = s.split(";");
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].toLowerCase(Locale.US).startsWith("transport=")) {
                infos.transport = parts[i].substring("transport=".length());
            }
        }
        s = parts.length > 0 ? parts[0] : "";
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            infos.userName = s.substring(0, at);
            infos.domain = s.substring(at + 1);
        } else if (bareIsUser) {
            infos.userName = s;
        } else {
            infos.domain = s;
        }
        return infos;
    }

    /**
     * Escapes the characters a SIP user part may not hold.
     */
    public static String encodeUser(String user) {
        return Uri.encode(user, "-_.!~*'()&=+$,;?/");
    }

    /**
     * The user part of an address ("<sip:100@host>" gives "100"), or the trimmed text when it
     * has none.
     */
    public static String getSipNumberSimpleContact(String contact) {
        ParsedSipContactInfos infos = parseSipContact(contact);
        return infos.userName.length() > 0 ? infos.userName : (contact == null ? "" : contact.trim());
    }
}
