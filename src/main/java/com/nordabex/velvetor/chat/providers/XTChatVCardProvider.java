/*
 * Parses a vCard element into a Smack VCard, capturing a velvetor child element as an extension.
 * parse advances from the vCard start tag and sends each recognised child start tag to a helper,
 * which consumes events down to that child's end tag. The direct text of an unrecognised child is
 * stored as a plain field under that child's name. parse stops at the end tag back at
 * initialDepth. Every helper records its own start depth and loops until an end tag at that depth.
 * TEL and ADR list the element names that parseTel and parseAddress accept.
 */
package com.nordabex.velvetor.chat.providers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XTChatVCardProvider extends VCardProvider{
    /**
     * Expects the parser on the vCard start tag at initialDepth; the first next() moves into its
     * content. propertyName keeps the last child name seen, so text events can be attributed to
     * it.
     */
    @Override
    public VCard parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {

        VCard vCard = new VCard();

        String propertyName = null;
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG)  {
                propertyName = parser.getName();
                switch (propertyName) {
                    case "N":
                        parseName(parser, vCard);
                        break;
                    case "ORG":
                        parseOrg(parser, vCard);
                        break;
                    case "ADR":
                        parseAddress(parser, vCard);
                        break;
                    case "TEL":
                        parseTel(parser, vCard);
                        break;
                    case "EMAIL":
                        parseEmail(parser, vCard);
                        break;
                    case "JABBERID":
                        // nextText leaves the parser on the child's end tag, so the loop's next
                        // event is outside that child.
                        vCard.setJabberId(parser.nextText());
                        break;
                    case "NICKNAME":
                        vCard.setNickName(parser.nextText());
                        break;
                    case "PHOTO":
                        parsePhoto(parser, vCard);
                        break;
                    case "velvetor":
                        parseVelvetorTag(parser, vCard);
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // End tags of children sit deeper, so only the vCard's own end tag matches here.
                if (parser.getDepth() == initialDepth) {
                    // We're done parsing to parse.
                    break;
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                // Text at exactly one level below the vCard can only be inside a child element the
                // switch did not consume. For example, <TITLE>Dev</TITLE> becomes
                // setField("TITLE", "Dev").
                if (initialDepth + 1 == parser.getDepth()) {
                    // This is the value from a Element of the VCard, so set it.
                    vCard.setField(propertyName, parser.getText());
                }
            }
        }

        return vCard;
    }

    /**
     * Names parseTel treats as a phone type. Any other non-HOME, non-NUMBER child is ignored
     * there.
     */
    private static final String[] TEL = {"VOICE", "FAX", "PAGER", "MSG", "CELL", "VIDEO", "BBS", "MODEM", "ISDN", "PCS", "PREF"};
    /**
     * Names parseAddress passes straight to setAddressField together with their text.
     */
    private static final String[] ADR = {"POSTAL", "PARCEL", "DOM", "INTL", "PREF", "POBOX", "EXTADR", "STREET", "LOCALITY", "REGION", "PCODE", "CTRY", "FF"};


    /**
     * Reads the text of each avatar child into a map; other children are ignored. An extension is
     * added even when the map is empty.
     */
    private void parseVelvetorTag(XmlPullParser parser, VCard vCard) throws IOException, XmlPullParserException {
        int initialDepth = parser.getDepth();
        String fieldName = null;
        HashMap<String, String> mapField = new HashMap<>();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)  {
                fieldName = parser.getName();
                switch (fieldName){
                    case "avatar":
                        // nextText moves to the avatar end tag, whose depth is one below
                        // initialDepth, so the check below does not stop here.
                        mapField.put("avatar", parser.nextText());
                }
            }
            // Only tag events can close the element; text events are skipped.
            if ((eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG)
                    && parser.getDepth() == initialDepth) {
                // We're done parsing to parse.
                break;
            }
        }
        // Added after the loop, so the extension holds every field found before the velvetor end
        // tag.
        vCard.addExtension(new XTTagVelvetorExtension(mapField));
    }

    /**
     * Holds the fields read from the velvetor element so they can be written back under the
     * xmpp:app:velvetor namespace.
     */
    private class XTTagVelvetorExtension implements ExtensionElement {

        /**
         * Shared with the caller's map, not copied; empty when the source had no avatar.
         */
        private final HashMap<String, String> mapField;

        public XTTagVelvetorExtension(HashMap<String, String> mapField){
            this.mapField = mapField;
        }

        @Override
        public String getElementName() {
            return "velvetor";
        }

        @Override
        public String getNamespace() {
            return "xmpp:app:velvetor";
        }

        /**
         * Keys are written as element names unchanged and only values go through escapeForXml.
         * Entry order follows HashMap iteration, so it is unspecified.
         */
        @Override
        public CharSequence toXML(String enclosingNamespace) {
            StringBuilder buf = new StringBuilder();
            buf.append("<velvetor xmlns='xmpp:app:velvetor'>");
            if (mapField != null) {
                for (Map.Entry<String, String> entry : mapField.entrySet()) {
                    buf.append("<" + entry.getKey() + ">" + StringUtils.escapeForXml(entry.getValue()) + "</" + entry.getKey() + ">");
                }
            }
            buf.append("</velvetor>");
            return buf;
        }
    }

    /**
     * Called on the N start tag. It maps FAMILY, GIVEN, MIDDLE, PREFIX and SUFFIX to the matching
     * setters and ignores other children.
     */
    private static void parseName(XmlPullParser parser, VCard vCard)
            throws XmlPullParserException, IOException
    {
        int initialDepth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)  {
                switch (parser.getName()) {
                    case "FAMILY":
                        vCard.setLastName(parser.nextText());
                        break;
                    case "GIVEN":
                        vCard.setFirstName(parser.nextText());
                        break;
                    case "MIDDLE":
                        vCard.setMiddleName(parser.nextText());
                        break;
                    case "PREFIX":
                        vCard.setPrefix(parser.nextText());
                        break;
                    case "SUFFIX":
                        vCard.setSuffix(parser.nextText());
                        break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == initialDepth) {
                    // We're done parsing to parse.
                    break;
                }
            }
            // Ignore all other events
        }
    }

    private static void parseOrg(XmlPullParser parser, VCard vCard)
            throws XmlPullParserException, IOException
    {
        int initialDepth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)  {
                switch (parser.getName()) {
                    case "ORGNAME":
                        vCard.setOrganization(parser.nextText());
                        break;
                    case "ORGUNIT":
                        vCard.setOrganizationUnit(parser.nextText());
                        break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == initialDepth) {
                    // We're done parsing to parse.
                    break;
                }
            }
            // Ignore all other events
        }
    }

    /**
     * HOME anywhere before NUMBER routes the number to home, otherwise to work. The type is the
     * last TEL-listed name seen before NUMBER. For example, <WORK/><CELL/><NUMBER>123</NUMBER>
     * gives setPhoneWork("CELL", "123"), since WORK is not in TEL.
     */
    private static void parseTel(XmlPullParser parser, VCard vCard)
            throws XmlPullParserException, IOException
    {
        int initialDepth = parser.getDepth();
        String type = null;
        boolean home = false;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)  {
                String name = parser.getName();
                if ("HOME".equals(name)) {
                    home = true;
                }
                else if ("NUMBER".equals(name)) {
                    // With no listed type seen, the number is filed as VOICE.
                    if (StringUtils.isNullOrEmpty(type)) type = "VOICE";
                    if (home) {
                        vCard.setPhoneHome(type, parser.nextText());
                    }
                    else {
                        vCard.setPhoneWork(type, parser.nextText());
                    }
                }
                else {
                    // When several listed names appear, the last one overrides earlier ones.
                    for (String tel : TEL) {
                        if (tel.equals(name)) type = name;
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == initialDepth) {
                    // We're done parsing to parse.
                    break;
                }
            }
            // Ignore all other events
        }
    }

    /**
     * Called on the ADR start tag. A HOME flag affects only fields that come after it; earlier
     * fields go to the work address.
     */
    private static void parseAddress(XmlPullParser parser, VCard vCard)
            throws XmlPullParserException, IOException
    {
        int initialDepth = parser.getDepth();
        boolean home = false;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)  {
                String name = parser.getName();
                if ("HOME".equals(name)) {
                    home = true;
                }
                else {
                    // Every listed name, flags such as POSTAL included, is passed with its text.
                    // For example, after <HOME/>, <STREET>Main</STREET> gives
                    // setAddressFieldHome("STREET", "Main").
                    for (String adr : ADR) {
                        if (adr.equals(name)) {
                            if (home) {
                                vCard.setAddressFieldHome(name, parser.nextText());
                            }
                            else {
                                vCard.setAddressFieldWork(name, parser.nextText());
                            }
                        }
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == initialDepth) {
                    // We're done parsing to parse.
                    break;
                }
            }
            // Ignore all other events
        }
    }

    /**
     * WORK must appear before USERID for the address to be stored as work; otherwise it is stored
     * as home.
     */
    private static void parseEmail(XmlPullParser parser, VCard vCard)
            throws XmlPullParserException, IOException
    {
        int initialDepth = parser.getDepth();
        boolean work = false;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)  {
                switch (parser.getName()) {
                    case "USERID":
                        if (work) {
                            vCard.setEmailWork(parser.nextText());
                        }
                        else {
                            vCard.setEmailHome(parser.nextText());
                        }
                        break;
                    case "WORK":
                        work = true;
                        break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == initialDepth) {
                    // We're done parsing to parse.
                    break;
                }
            }
            // Ignore all other events
        }
    }

    /**
     * Collects BINVAL and TYPE in either order within the PHOTO element.
     */
    private static void parsePhoto(XmlPullParser parser, VCard vCard)
            throws XmlPullParserException, IOException
    {
        int initialDepth = parser.getDepth();
        String binvalStr = null;
        String type = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)  {
                switch (parser.getName()) {
                    case "BINVAL":
                        binvalStr = parser.nextText();
                        break;
                    case "TYPE":
                        type = parser.nextText();
                        break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == initialDepth) {
                    // We're done parsing to parse.
                    break;
                }
            }
            // Ignore all other events
        }

        // The avatar is set only when both parts were present; a photo missing either one leaves
        // the VCard unchanged.
        if (binvalStr != null && type != null) {
            vCard.setAvatar(binvalStr, type);
        }
    }
}
