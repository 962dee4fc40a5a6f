package com.nordabex.velvetor.chat.adapters;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.nordabex.velvetor.model.XTChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat list adapter for XTChatMessage. Its items hold both message entries and Date header
 * entries, so every scan below has to tell the two apart.
 */
public class MessageListCustomAdapter extends MessagesListAdapter<XTChatMessage> {


    public MessageListCustomAdapter(String senderId, ImageLoader imageLoader) {
        super(senderId, imageLoader);
    }

    public MessageListCustomAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        super(senderId, holders, imageLoader);
    }


    /**
     * Get the message position based on the received message Id
     *
     * @param receivedMessageId is the message id to look for
     * @return the position of the message inside the listAdapter
     */
    public int getMessagePositionById(String receivedMessageId) {
        // Returns -1 when no entry matches. When ids repeat, the first match in list order wins.
        int position = -1;
        for (int index = 0; index < items.size(); index++) {
            Wrapper<?> wrapper = items.get(index);
            // Only IMessage entries are compared, so Date headers are skipped. Any message entry
            // is then cast to XTChatMessage.
            if (wrapper.item instanceof IMessage &&
                    ((XTChatMessage) wrapper.item).getId().contentEquals(receivedMessageId)) {
                position = index;
                break;
            }
        }
        return position;
    }

    /**
     * @param receivedMessagePosition is the position to start looking for
     * @return the messages after the position, up to the first one with the received marker
     */
    public List<XTChatMessage> getPreviousItemWithoutMarkerReceiver(int receivedMessagePosition) {
        ArrayList<XTChatMessage> unmarkedMessages = new ArrayList<>();
        int index = receivedMessagePosition;
        // The scan starts after the given position, so the starting entry is never included. It
        // skips Date headers and stops before the first message whose received marker is set.
        // Example: start 2, item 3 a Date, item 4 unmarked, item 5 marked, returns [item 4]. A
        // start of -1 scans from index 0.
        while ((index + 1) < items.size()) {
            Wrapper<?> wrapper = items.get(index + 1);
            if (wrapper.item instanceof Date) {
                index++;
                continue;
            }
            XTChatMessage message = (XTChatMessage) items.get(index + 1).item;
            if (message.getReceivedMarker()) return unmarkedMessages;
            else {
                unmarkedMessages.add(message);
            }
            index++;
        }
        return unmarkedMessages;
    }

    /**
     * @param receivedMessagePosition is the position to start looking for
     * @return the messages after the position, up to the first one with the displayed marker
     */
    public List<XTChatMessage> getPreviousItemWithoutMarkerDisplayed(int receivedMessagePosition) {
        ArrayList<XTChatMessage> unmarkedMessages = new ArrayList<>();
        int index = receivedMessagePosition;
        // Same walk as the received-marker scan, but it stops at the first message with the
        // displayed marker.
        while ((index + 1) < items.size()) {
            Wrapper<?> wrapper = items.get(index + 1);
            if (wrapper.item instanceof Date) {
                index++;
                continue;
            }

            XTChatMessage message = (XTChatMessage) items.get(index + 1).item;
            if (message.getDisplayedMarker()) return unmarkedMessages;
            else {
                unmarkedMessages.add(message);
            }
            index++;
        }
        return unmarkedMessages;
    }

    public boolean updateAndSetMarkerSend(XTChatMessage message) {
        message.setSendMarker(true);
        return update(message);
    }

    /**
     * @param messages are the previous messages received from the server
     * @return true if the update is made in the UI over the message received (return from the UI)
     */
    public boolean updateAndSetMarkerReceived(List<XTChatMessage> messages) {
        boolean msgUpdated = false;
        for (XTChatMessage msg : messages) {
            // A null entry stops the loop and returns false. Entries before it have already been
            // marked and updated.
            if (msg == null) return false;
            else {
                msg.setReceivedMarker(true);
                // Only the last update's result is kept. An empty list returns false.
                msgUpdated = update(msg);
            }
        }
        return msgUpdated;
    }

    /**
     * @param messages are the previous messages received from the server
     * @return true if the update is made in the UI over the message received (return from the UI)
     */
    public boolean updateAndSetMarkerDisplayed(List<XTChatMessage> messages) {
        boolean msgUpdated = false;
        for (XTChatMessage msg : messages) {
            msg.setDisplayedMarker(true);
            // Only the last update's result is kept. An empty list returns false.
            msgUpdated = update(msg);
        }
        return msgUpdated;
    }

    /**
     * @param message is the previous message received from the server
     * @return true if the update is made in the UI over the message received (return from the UI)
     */
    public boolean updateAndSetAlert(XTChatMessage message) {
        // This sets the displayed marker, just like the displayed-list update.
        message.setDisplayedMarker(true);
        return update(message);
    }


    public XTChatMessage getMessage(int adapterPosition) {
        // Only an empty list is guarded. The position must still be in range and point at a
        // message entry, not a Date header.
        if (items.size() > 0) {
            return (XTChatMessage) items.get(adapterPosition).item;
        } else {
            return null;
        }
    }

    @Override
    public void addToStart(XTChatMessage message, boolean scroll) {
        // Messages whose text contains this marker are never added to the list.
        if (message.getText().contains("xmpp:app:velvetor")) {
            return;
        } else {
            super.addToStart(message, scroll);
        }
    }

    public List<XTChatMessage> getMessages() {
        List<XTChatMessage> messages = new ArrayList<>(items.size());
        // Date headers are skipped, and every other entry is cast to XTChatMessage.
        for (MessagesListAdapter.Wrapper wrapper : items) {
            if (!(wrapper.item instanceof Date)) messages.add((XTChatMessage) wrapper.item);
        }
        return messages;
    }
}
