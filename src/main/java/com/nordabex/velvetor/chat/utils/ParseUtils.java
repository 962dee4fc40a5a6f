package com.nordabex.velvetor.chat.utils;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

public class ParseUtils {

    /**
     * Replaces an velvetor namespace body with a localized label. Other bodies, including null, come
     * back unchanged.
     */
    public static String parseVelvetorNamespace(String messageFromMam) {

        String body = messageFromMam;

        if (body != null && body.contains("xmpp:app:velvetor")) {
            // Skips 17 characters, the length of "xmpp:app:velvetor", so "xmpp:app:velvetor:photo"
            // gives ":photo". This only lines up when the body starts with that text.
            String namespace = body.substring(17);
            switch (namespace){
                case ":photo":
                    body = VelveTorApplication.getAppContext().getResources().getString(R.string.image);
                    break;
                case ":location":
                    body = VelveTorApplication.getAppContext().getResources().getString(R.string.location);
                    break;
                case ":ad":
                    body = VelveTorApplication.getAppContext().getResources().getString(R.string.ad);
                    break;
                default:
                    break;
            }

        }
        return body;
    }
}
