/*
 * Reads a velvetor private-storage payload into a VelvetorPrivateData tagged with the namespace of
 * the element the parser is on at entry. parsePrivateData walks events until the closing velvetor
 * tag or document end, and hands each list start tag to getListExtension. getListExtension
 * consumes events up to the matching list end tag and returns one VelvetorPrivacyListExtension per
 * list. Each entry it keeps pairs a PrivacyItem built from an item element's attributes with the
 * id, timestamp and nickname read alongside a lastMessage element. The storage type of the entry
 * is archived or blocked, depending on the lastMessage namespace.
 */
package com.nordabex.velvetor.chat.providers;

import android.util.Log;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.nordabex.velvetor.chat.database.XTPrivateStorage;
import com.nordabex.velvetor.chat.model.PrivacyItemWithLastMessage;
import com.nordabex.velvetor.chat.model.VelvetorPrivacyListExtension;
import com.nordabex.velvetor.chat.model.VelvetorPrivateData;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smackx.iqprivate.packet.PrivateData;
import org.jivesoftware.smackx.iqprivate.provider.PrivateDataProvider;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XTChatPrivateDataProvider implements PrivateDataProvider {


    public XTChatPrivateDataProvider() {
    }

    /**
     * Starts on the parser's current event instead of advancing first, and stops on the closing
     * velvetor tag or at document end without stepping past it. The namespace comes from the element
     * the parser is on at entry.
     */
    @Override
    public PrivateData parsePrivateData(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Read before any advance, so the caller must hand over the parser positioned on the outer
        // element.
        String namespaceReceived = parser.getNamespace();
        VelvetorPrivateData privateData = new VelvetorPrivateData(namespaceReceived);
        boolean done = false;
        Log.i(getClass().getSimpleName(), "init parse " + Thread.currentThread());
        while (!done) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    if ("list".equals(parser.getName())) {
                        // getListExtension leaves the parser on the list end tag (or document
                        // end), so the next() below moves past it rather than re-entering the
                        // list.
                        privateData.addExtension(getListExtension(parser));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("velvetor".equals(parser.getName())) {
                        done = true;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;
            }
            // Not advancing once done leaves the parser on the velvetor end tag, so the caller
            // sees the closing event it expects.
            if (!done) {
                parser.next();
            }
        }
        Log.i(getClass().getSimpleName(), "end parse");
        return privateData;
    }

    /**
     * Collects entries until the list end tag or document end. A stream error stops the loop and
     * returns what was gathered so far. A bad type name, order number or timestamp drops only the
     * current item, skips one event and keeps going.
     */
    private VelvetorPrivacyListExtension getListExtension(XmlPullParser parser) {
        boolean done = false;
        List<PrivacyItemWithLastMessage> listItem = new ArrayList<>();
        while (!done) {

            try {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:

                        if ("item".equals(parser.getName())) {
                            String typeString = null;
                            String valueString = null;
                            String actionString = null;
                            String orderString = null;
                            String nickname = null;
                            // Unknown attributes are ignored, and if a name repeats, the later
                            // value wins.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                switch (attributeName) {
                                    case "type":
                                        typeString = parser.getAttributeValue(i);
                                        break;
                                    case "value":
                                        valueString = parser.getAttributeValue(i);
                                        break;
                                    case "action":
                                        actionString = parser.getAttributeValue(i);
                                        break;
                                    case "order":
                                        orderString = parser.getAttributeValue(i);
                                        break;
                                    case "nickname":
                                        nickname = parser.getAttributeValue(i);
                                        break;

                                }
                            }
                            // Items missing type or value are skipped silently; nothing is added
                            // and no error is raised.
                            if (typeString != null && valueString != null) {
                                // A missing order defaults to 0; a non-numeric one throws
                                // NumberFormatException, which is caught below as an
                                // IllegalArgumentException.
                                long order = orderString == null ? 0L : Long.parseLong(orderString);
                                // valueOf needs the exact enum constant name. The allow flag is
                                // true for "allow" or any case of "true"; "deny", null or anything
                                // else gives false.
                                PrivacyItem item = new PrivacyItem(PrivacyItem.Type.valueOf(typeString), valueString, "allow".equals(actionString) || Boolean.parseBoolean(actionString), order);
                                // Steps exactly one event, so lastMessage is matched only when it
                                // is the very next event; any text in between makes getName return
                                // null and the item is dropped.
                                parser.next();
                                if ("lastMessage".equals(parser.getName())) {
                                    String id = null;
                                    String timestamp = null;
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        String attributeName = parser.getAttributeName(i);
                                        switch (attributeName) {
                                            case "id":
                                                id = parser.getAttributeValue(i);
                                                break;
                                            case "timestamp":
                                                timestamp = parser.getAttributeValue(i);
                                                break;
                                        }
                                    }
                                    // Both id and timestamp are required, otherwise the item is
                                    // discarded even though its privacy attributes were valid.
                                    if (id != null && timestamp != null) {
                                        // A malformed timestamp makes ISO8601Utils throw
                                        // ParseException, which drops this item via the catch
                                        // below.
                                        Date date = ISO8601Utils.parse(timestamp, new ParsePosition(0));
                                        // Substring test on the lastMessage namespace: any
                                        // namespace containing the archive string maps to
                                        // archived, every other to blocked.
                                        PrivacyItemWithLastMessage privacyItemWithLastMessage = new PrivacyItemWithLastMessage(item, id, date,
                                                parser.getNamespace().contains("xmpp:app:velvetor:storage:archive") ? XTPrivateStorage.PrivateStorageType.archived :
                                                        XTPrivateStorage.PrivateStorageType.blocked, nickname);
                                        listItem.add(privacyItemWithLastMessage);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("list".equals(parser.getName())) {
                            done = true;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;

                }
                if (!done) {
                    parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
                done = true;
            } catch (ParseException | IllegalArgumentException e) {
                e.printStackTrace();
                try {
                    parser.next();
                } catch (XmlPullParserException | IOException ex) {
                    ex.printStackTrace();
                    done = true;
                }
            }
        }
        return new VelvetorPrivacyListExtension(listItem);
    }

}
