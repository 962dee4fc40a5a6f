package com.nordabex.velvetor.chat.holders;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.nordabex.velvetor.model.XTChatMessage;

public class XTContentChecker implements MessageHolders.ContentChecker {
    @Override
    public boolean hasContentFor(IMessage message, byte type) {

        // Types other than a quoted ad or a location return false. Any message that is not an
        // XTChatMessage throws ClassCastException.
        switch (type) {
            case XTMessageHolder.CONTENT_TYPE_QUOTED_AD:
                return ((XTChatMessage) message).getAd() != null;
            case XTMessageHolder.CONTENT_TYPE_LOCATION:
                return ((XTChatMessage) message).getLocation() != null;
        }
        return false;
    }
}
