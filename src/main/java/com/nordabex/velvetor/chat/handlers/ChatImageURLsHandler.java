/*
 * Keeps base URLs for uploaded images in two groups, chat and others, each keyed by Size, and
 * builds or dissects full image URLs from them. init asks the server for the bases. On success,
 * fromJSON fills the maps and copies them into default SharedPreferences. On failure, the maps are
 * rebuilt from those preferences, and any value that is missing falls back to a Cloudinary URL
 * built from the app's cloud name. The URL methods read the maps directly, so init must have run
 * first; before that the maps are null.
 */
package com.nordabex.velvetor.chat.handlers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.JSONable;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatImageURLsHandler implements JSONable<ChatImageURLsHandler>
{
    /**
     * QuoteAdExtension uses this marker to cut image names out of ad image URLs.
     */
    public final String IMAGE_PATH = "/image/upload/";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed handler.
     */
    private static volatile ChatImageURLsHandler urLsHandlerInstance;

    /**
     * Read once from application metadata when the singleton is built. It is used only in the
     * fallback URLs.
     */
    private final String CLOUD_NAME = VelveTorApplication.getApplicationMetadata().getString("CLOUDINARY_CLOUD_NAME");
    private boolean isInitialized;
    /**
     * Preference keys join this prefix, a group suffix and a size suffix, for example
     * "ChatImageURLsHandler_chat_thumb".
     */
    private final String SHARED_PREFERENCE_KEY = "ChatImageURLsHandler";
    private final String SP_CHAT_CONC = "_chat";
    private final String SP_OTHERS_CONC = "_others";
    private final String SP_DEFAULT_CONC = "_default";
    private final String SP_THUMB_CONC = "_thumb";
    private final String SP_MEDIUM_CONC = "_medium";

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VelveTorApplication.getAppContext());

    /**
     * Stores uploaded chat images with their sizes.
     */
    private HashMap<Size, String> chatImages;

    /**
     * Same Size keys as chatImages, for images outside chat.
     */
    private HashMap<Size, String> otherImages;


    public enum Size
    {
        DEFAULT,
        THUMB,
        MEDIUM
    }

    private ChatImageURLsHandler()
    {
        isInitialized = false;
    }

    public static ChatImageURLsHandler getInstance()
    {
        if(urLsHandlerInstance == null)
        {
            synchronized (ChatImageURLsHandler.class)
            {
                if(urLsHandlerInstance == null)
                {
                    urLsHandlerInstance = new ChatImageURLsHandler();
                }
            }
        }

        return urLsHandlerInstance;
    }

    /**
     * This methods sends a request to the server for base chat images urls.
     *
     */
    public void init()
    {
        // Each call that gets past this guard replaces both maps with empty ones at once. Lookups
        // made before the response arrives therefore find no entries.
        if (isInitialized)
            return;
        chatImages = new HashMap<>(3);
        otherImages = new HashMap<>(3);
        Client.getInstance().getChatImagebaseURLs(new NetworkCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject model)
            {
                // Populating data
                fromJSON(model);
                // Only a successful response sets the flag. After a failure it stays false, so the
                // next init call asks the server again.
                isInitialized = true;
            }

            @Override
            public void onFailure(NetworkError error)
            {
                Client.matchError(VelveTorApplication.getAppContext(), error);
                // Fills the maps from the preferences last written by fromJSON, or from the
                // built-in defaults.
                constructFromSharedPreferences();
            }
        });
    }

    /**
     * Produces the same nested shape that fromJSON reads: chat and others, each with default,
     * thumb and medium objects holding an href. A size with no URL puts null, which org.json
     * treats as removing the key.
     */
    @Override
    public JSONObject toJSON()
    {
        JSONObject root = new JSONObject();
        try {

            JSONObject chat = new JSONObject();
            JSONObject chatDefault = new JSONObject();
            chatDefault.put("href", chatImages.get(Size.DEFAULT));
            chat.put("default", chatDefault);

            JSONObject chatThumb = new JSONObject();
            chatThumb.put("href", chatImages.get(Size.THUMB));
            chat.put("thumb", chatThumb);

            JSONObject chatMedium = new JSONObject();
            chatMedium.put("href", chatImages.get(Size.MEDIUM));
            chat.put("medium", chatMedium);

            JSONObject others = new JSONObject();
            JSONObject othersDefault = new JSONObject();
            othersDefault.put("href", otherImages.get(Size.DEFAULT));
            others.put("default", othersDefault);

            JSONObject othersThumb = new JSONObject();
            othersThumb.put("href", otherImages.get(Size.THUMB));
            others.put("thumb", othersThumb);

            JSONObject othersMedium = new JSONObject();
            othersMedium.put("href", otherImages.get(Size.MEDIUM));
            others.put("medium", othersMedium);

            root.put("chat", chat);
            root.put("others", others);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    @Override
    public void fromJSON(JSONObject data)
    {
        try
        {
            // Both a wrapped and a flat shape are accepted. Without a non-null "chat" key, the
            // root object itself is read as the chat group.
            JSONObject chat = null;
            if (!data.isNull("chat"))
                chat = data.getJSONObject("chat");
            else
                chat = data;

            JSONObject chatDefaultDefault = chat.getJSONObject("default");
            chatImages.put(Size.DEFAULT, chatDefaultDefault.getString("href"));

            JSONObject chatDefaultThumb = chat.getJSONObject("thumb");
            chatImages.put(Size.THUMB, chatDefaultThumb.getString("href"));

            JSONObject chatDefaultMedium = chat.getJSONObject("medium");
            chatImages.put(Size.MEDIUM, chatDefaultMedium.getString("href"));

            // Without "others", the root is read again. A flat object holding only default, thumb
            // and medium therefore gives both groups identical URLs.
            if (!data.isNull("others"))
                data = data.getJSONObject("others");

            JSONObject otherDefaultDefault = data.getJSONObject("default");
            otherImages.put(Size.DEFAULT, otherDefaultDefault.getString("href"));

            JSONObject otherDefaultThumb = data.getJSONObject("thumb");
            otherImages.put(Size.THUMB, otherDefaultThumb.getString("href"));

            JSONObject otherDefaultMedium = data.getJSONObject("medium");
            otherImages.put(Size.MEDIUM, otherDefaultMedium.getString("href"));

            // This line is reached only if all six hrefs parsed. A missing key throws first, which
            // leaves the maps partly updated and the preferences unchanged.
            writeURLsInSharedPreferences();
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }

    /**
     * This method returns uploaded chat image full URL.
     *
     * @param imageName image name with extension as suffix
     * @param size image size (default, thumb, medium)
     * @return uploaded chat image full url
     */
    public String getChatImageURL(String imageName, Size size)
    {
        // The base and the name are joined with one slash; for example, a thumb base ending in
        // "/t_thumb/chat" plus "a.jpg" ends in "/t_thumb/chat/a.jpg". A size with no base yields
        // the text "null/" followed by the name.
        return chatImages.get(size) + "/" + imageName;
    }

    public String getOtherImageURL(String imageName, Size size)
    {
        return otherImages.get(size) + "/" + imageName;
    }

    private void writeURLsInSharedPreferences()
    {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCE_KEY + SP_CHAT_CONC +  SP_DEFAULT_CONC, chatImages.get(Size.DEFAULT));
        editor.putString(SHARED_PREFERENCE_KEY + SP_CHAT_CONC +  SP_THUMB_CONC, chatImages.get(Size.THUMB));
        editor.putString(SHARED_PREFERENCE_KEY + SP_CHAT_CONC +  SP_MEDIUM_CONC, chatImages.get(Size.MEDIUM));

        editor.putString(SHARED_PREFERENCE_KEY + SP_OTHERS_CONC +  SP_DEFAULT_CONC, otherImages.get(Size.DEFAULT));
        editor.putString(SHARED_PREFERENCE_KEY + SP_OTHERS_CONC +  SP_THUMB_CONC, otherImages.get(Size.THUMB));
        editor.putString(SHARED_PREFERENCE_KEY + SP_OTHERS_CONC +  SP_MEDIUM_CONC, otherImages.get(Size.MEDIUM));
        editor.apply();
    }

    private void constructFromSharedPreferences()
    {
        chatImages = new HashMap<>(3);
        otherImages = new HashMap<>(3);

        // A null default for a missing key is what triggers the fallback blocks below.
        chatImages.put(Size.DEFAULT, prefs.getString(SHARED_PREFERENCE_KEY + SP_CHAT_CONC +  SP_DEFAULT_CONC, null));
        chatImages.put(Size.THUMB, prefs.getString(SHARED_PREFERENCE_KEY + SP_CHAT_CONC +  SP_THUMB_CONC, null));
        chatImages.put(Size.MEDIUM, prefs.getString(SHARED_PREFERENCE_KEY + SP_CHAT_CONC +  SP_MEDIUM_CONC, null));

        otherImages.put(Size.DEFAULT, prefs.getString(SHARED_PREFERENCE_KEY + SP_OTHERS_CONC +  SP_DEFAULT_CONC, null));
        otherImages.put(Size.THUMB, prefs.getString(SHARED_PREFERENCE_KEY + SP_OTHERS_CONC +  SP_THUMB_CONC, null));
        otherImages.put(Size.MEDIUM, prefs.getString(SHARED_PREFERENCE_KEY + SP_OTHERS_CONC +  SP_MEDIUM_CONC, null));

        if(chatImages.get(Size.DEFAULT) == null)
        {
            String imagePath = "chat";
            String imageSize = "";
            // The fallback chat bases end in "/image/upload/chat", "/image/upload/t_thumb/chat"
            // and "/image/upload/t_medium/chat".
            chatImages.put(Size.DEFAULT, String.format("https://res.cloudinary.com/%s/image/upload/%s%s", CLOUD_NAME, imagePath, imageSize).trim());
        }

        if(chatImages.get(Size.THUMB) == null)
        {
            String imagePath = "t_thumb/";
            String imageSize = "chat";
            chatImages.put(Size.THUMB, String.format("https://res.cloudinary.com/%s/image/upload/%s%s", CLOUD_NAME, imagePath, imageSize));
        }

        if(chatImages.get(Size.MEDIUM) == null)
        {
            String imagePath = "t_medium/";
            String imageSize = "chat";
            chatImages.put(Size.MEDIUM, String.format("https://res.cloudinary.com/%s/image/upload/%s%s", CLOUD_NAME, imagePath, imageSize));
        }

        // This default is the bare ".../image/upload" prefix, which every other default URL
        // begins with.
        if(otherImages.get(Size.DEFAULT) == null)
        {
            String imagePath = "";
            String imageSize = "";
            otherImages.put(Size.DEFAULT, String.format("https://res.cloudinary.com/%s/image/upload%s%s", CLOUD_NAME, imagePath, imageSize).trim());
        }

        if(otherImages.get(Size.THUMB) == null)
        {
            // The fallback others bases have no trailing segment, for example
            // ".../image/upload/t_thumb".
            String imagePath = "t_thumb";
            String imageSize = "";
            otherImages.put(Size.THUMB, String.format("https://res.cloudinary.com/%s/image/upload/%s%s", CLOUD_NAME, imagePath, imageSize).trim());
        }

        if(otherImages.get(Size.MEDIUM) == null)
        {
            String imagePath = "t_medium";
            String imageSize = "";
            otherImages.put(Size.MEDIUM, String.format("https://res.cloudinary.com/%s/image/upload/%s%s", CLOUD_NAME, imagePath, imageSize).trim());
        }
    }

    public String getImageNameFromFullURL(String fullURL, Size size)
    {
        // The chat group is checked before others. The name is taken from the end of the base plus
        // one separator character, so the URL is expected to start with the base. For example,
        // base ".../t_thumb/chat" and URL ".../t_thumb/chat/a.jpg" give "a.jpg". A size with no
        // base makes contains throw NullPointerException.
        if(fullURL.contains(chatImages.get(size)))
            return fullURL.substring(chatImages.get(size).length() + 1);
        else if(fullURL.contains(otherImages.get(size)))
            return fullURL.substring(otherImages.get(size).length() + 1);
        return null;
    }

    /**
     * A URL is accepted if it contains any of the six bases; the order of checks does not change
     * the answer. With the fallback values, the others default ".../image/upload" is contained in
     * every other fallback base, so it alone decides.
     */
    public boolean isValidUrl(String url)
    {
        if(url.contains(chatImages.get(Size.THUMB)))
            return true;
        if(url.contains(chatImages.get(Size.DEFAULT)))
            return true;
        if(url.contains(chatImages.get(Size.MEDIUM)))
            return true;
        if(url.contains(otherImages.get(Size.MEDIUM)))
            return true;
        if(url.contains(otherImages.get(Size.THUMB)))
            return true;
        if(url.contains(otherImages.get(Size.DEFAULT)))
            return true;

        return false;
    }

    /**
     * Holds the "src" value of a JSON object. If "src" is missing, the stack trace is printed and
     * src stays null. toJSON always returns null.
     */
    public static class XTChatImage implements JSONable<XTChatImage>
    {
        private String src;

        public XTChatImage(JSONObject data)
        {
            fromJSON(data);
        }

        @Override
        public void fromJSON(JSONObject data)
        {
            try
            {
                src = data.getString("src");
            }
            catch (JSONException je)
            {
                je.printStackTrace();
            }
        }

        public String getFileName()
        {
            return src;
        }

        @Override
        public JSONObject toJSON()
        {
            return null;
        }
    }
}
