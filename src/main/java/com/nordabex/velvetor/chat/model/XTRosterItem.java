package com.nordabex.velvetor.chat.model;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.nordabex.velvetor.model.XTChatMessage;
import com.nordabex.velvetor.model.XTChatUser;

import java.util.Date;
import java.util.List;

/**
 * One conversation of the chat lists. The first user is the chat partner, and its bare JID
 * ("id@domain") is the dialog id the list adapters look items up by.
 */
public class XTRosterItem implements IDialog<XTChatMessage> {

    private final List<XTChatUser> users;
    private String dialogName;
    private String dialogPhoto;
    private XTChatMessage lastMessage;
    private Date lastMessageDate;
    private int unreadCount = 0;

    public XTRosterItem(List<XTChatUser> users, String dialogName) {
        this.users = users;
        this.dialogName = dialogName;
    }

    @Override
    public String getId() {
        return users.get(0).getId();
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    /**
     * A full image URL, an empty string for "no avatar", or null when never set.
     */
    @Override
    public String getDialogPhoto() {
        return dialogPhoto;
    }

    public void setPhotoByString(String photo) {
        this.dialogPhoto = photo;
    }

    @Override
    public List<XTChatUser> getUsers() {
        return users;
    }

    @Override
    public XTChatMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * The date is kept apart; callers set it with setLastMessageDate.
     */
    @Override
    public void setLastMessage(XTChatMessage message) {
        this.lastMessage = message;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadMessageCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
