/*
 * Models one chat message for the ChatKit list, which reads it through IMessage and the image
 * content type. A message can carry plain text, an image URL, a location or a listing snapshot,
 * together with delivery markers and an alert flag. The raw body is stored as given and is only
 * transformed when getText is read. StateMessage lists five states with fixed ids from 0 to 4.
 */
package com.nordabex.velvetor.model;

import android.location.Location;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.nordabex.velvetor.chat.utils.ParseUtils;

import java.util.Date;

public class XTChatMessage implements IMessage, MessageContentType.Image, MessageContentType
{

    /**
     * Public and not final, so any code can reassign this shared value.
     */
    public static String EMPTY_ID = "0";

    // ENUM
    public enum StateMessage {

        Active(0),
        Inactive(1),
        Composing(2),
        Paused(3),
        Gone(4);

        private int _id;

        StateMessage(int id) {
            this._id = id;
        }
    }

    private String id;
    private String message;
    private Location location;
    private String imageUrl;
    private XTAdForChat ad;
    /**
     * A new message starts as sent but not received or displayed, and not an alert, until the
     * setters change this.
     */
    private boolean receivedMarker = false;
    private boolean displayedMarker = false;
    private boolean sendMarker = true;
    private boolean isAlert = false;
    /**
     * A placeholder author with an empty id and nick. The XTChatUser constructor still appends "@"
     * and the chat domain, so the author's id is "@" plus the domain rather than empty.
     */
    private XTChatUser author = new XTChatUser("", "");
    /**
     * Defaults to the moment the message object is created; setDate overrides it.
     */
    private Date date = new Date();

    public StateMessage state;

    public String from;


     public void setBody(String body) {
         this.message  = body;
    }

    public void setDate(Date date) {
        this.date = date;
    }


    public void setImage(String url) {
        this.imageUrl = url;
    }

    public void setLocation(Location loc) {
        this.location = loc;
    }

    /**
     * Converts the listing into an XTAdForChat at this point, so the message keeps the prices and
     * discount as they were when it was set.
     */
    public void setAd(XTAd ad) {
        this.ad = new XTAdForChat(ad);
    }

    public void setAd(XTAdForChat ad) {
        this.ad = ad;
    }

    public XTChatMessage() {

    }

    public XTChatMessage(String id, String message, XTChatUser author) {
        this.message = message;
        this.id = id;
        this.author = author;
    }

    public void setSendMarker(boolean value) { this.sendMarker = value;}
    public void setReceivedMarker(boolean value) { this.receivedMarker = value;}
    public void setAlert(boolean value) { this.isAlert = value;}
    public void setDisplayedMarker(boolean value) { this.displayedMarker = value;}
    public void setAuthor(XTChatUser userAuthor) { this.author = userAuthor;}
    public boolean getSendMarker() {return  this.sendMarker;}
    public boolean getAlert() {return  this.isAlert;}
    public boolean getReceivedMarker() {return  this.receivedMarker;}
    public boolean getDisplayedMarker() {return  this.displayedMarker;}


    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return this.date;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getText() {
        // Passes the stored body through ParseUtils.parseVelvetorNamespace on each call, so the
        // list shows the parsed form while the field keeps the raw one.
        return ParseUtils.parseVelvetorNamespace(this.message);
    }

    @Override
    public IUser getUser() {
        return this.author;
    }

    @Override
    public Date getCreatedAt() {
        // Returns the same date as getDate.
        return this.date;
    }

    @Override
    public String getImageUrl() {
        return this.imageUrl;
    }

    public Location getLocation() {
        return this.location;
    }

    public XTAdForChat getAd() {
        return this.ad;
    }


}
