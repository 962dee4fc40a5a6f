package com.nordabex.velvetor.chat.holders;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.nordabex.velvetor.model.XTChatMessage;

public class XTContentChecker implements MessageHolders.ContentChecker {
    @Override
    public boolean hasContentFor(IMessage message, byte type) {

        // Type 2 means an ad and type 1 a location. Every other type returns false. Any message
        // that is not an XTChatMessage throws ClassCastException.
        switch (type) {
            case 2:
                return ((XTChatMessage) message).getAd() != null;
            case 1:
                return ((XTChatMessage) message).getLocation() != null;
        }
        return false;
    }
}
