/*
 * Parses a theme JSON object into a GdoTheme made of nullable per-component sections, then hands
 * out the section matching a custom view type, the map and marker pair for GdoMapManager, the
 * toolbar section for the activity and the loader section. A top-level key that is absent or JSON
 * null leaves its section null; a missing field inside a present section leaves that field null.
 * Colours stay as strings, and only getThemeStatusBar converts one to an int. Parsing errors are
 * caught in the constructor, so a malformed theme yields a partly filled GdoTheme instead of an
 * exception.
 */
package com.nordabex.velvetor.big_player;

import android.graphics.Color;
import android.view.View;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoCompatButton;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoImageView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoPriceTextView;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoRecyclerViewList;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoRelativeLayout;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GdoThemeManager {

    /**
     * Top-level section keys; the toolbar section is read from "navigation-bar" and the text
     * section from "label".
     */
    private final String LIST_KEY = "list";
    private final String BUTTON_KEY = "button";
    private final String VIEW_KEY = "view";
    private final String IMAGE_KEY = "image";
    private final String MAP_KEY = "map";
    private final String MARKER_KEY = "marker";
    private final String TOOLBAR_KEY = "navigation-bar";
    private final String TEXT_KEY = "label";
    private final String PRICE_KEY = "price";
    private final String LAYOUT_FORM = "layout";
    private final String LOADER_KEY = "loader";

    /**
     * Field keys shared by several sections; a key is sometimes read into a field with another
     * name, for example "tint_color" into GdoText.link_color.
     */
    private final String BACKGROUND_COLOR = "background_color";
    private final String TITLE_COLOR = "title_color";
    private final String TEXT_COLOR = "text_color";
    private final String TINT_COLOR = "tint_color";
    private final String BORDER_COLOR = "border_color";

    /**
     * "src" holds the image URL for both the image and marker sections; a map section's
     * custom_json is passed as style JSON to MapStyleOptions in GdoMapManager.
     */
    private final String SRC_URL = "src";
    private final String CUSTOM_JSON = "custom_json";
    private final String TOOLBAR_COLOR = "bar_tint_color";
    private GdoTheme theme;

    /**
     * Marker interface with no methods, so that sections of different types can share one return
     * and list type; callers tell them apart with instanceof.
     */
    public interface IGdoThemeElements {
    }

    /**
     * Non-static inner class, so creating one needs an enclosing manager instance, as the
     * constructor provides.
     */
    public class GdoTheme {
        public GdoList list;
        public GdoButton button;
        public GdoView view;
        public GdoImage image;
        public GdoText text;
        public GdoMap map;
        public GdoMarker marker;
        public GdoToolbar toolbar;
        public GdoPrice price;
        public GdoLoader loader;
    }
    /**
     * Returned by getThemeLogo; none of its fields is read in this class.
     */
    public class GdoLoader implements IGdoThemeElements{
        public String background_color;
        public String tint_color;
        public String custom_json;
    }

    public class GdoPrice implements IGdoThemeElements {
        public String text_color;
    }

    public class GdoList implements IGdoThemeElements {
        public String layout;
    }

    public class GdoToolbar implements IGdoThemeElements {
        public String tint_color;
        /**
         * Filled from the "bar_tint_color" key.
         */
        public String toolbar_color;
    }

    public class GdoMarker implements IGdoThemeElements {
        public String src_url;
    }

    public class GdoMap implements IGdoThemeElements {
        public String custom_json;
    }

    public class GdoText implements IGdoThemeElements {
        public String background_color;
        public String text_color;
        /**
         * Filled from the "tint_color" key.
         */
        public String link_color;
    }

    public class GdoImage implements IGdoThemeElements {
        public String background_color;
        public String src_url;
    }

    public class GdoView implements IGdoThemeElements {
        public String background_color;
    }

    public class GdoButton implements IGdoThemeElements {
        public String background_color;
        public String title_color;
        public String border_color;
    }

    /**
     * Only JSONException is caught.
     */
    public GdoThemeManager(JSONObject json) {
        theme = new GdoTheme();
        try {
            // For example, if "button" holds a string instead of an object, getJSONObject throws
            // after an empty GdoButton has been created; list stays parsed, button keeps all-null
            // fields, and every later section stays null.
            parserJsonTheme(json, theme);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first matching instanceof wins, so the order matters if one custom view type extends
     * another; other views, or an absent section, give null.
     */
    public IGdoThemeElements getTheme(View v) {
        if (v instanceof GdoCompatButton) {
            return theme.button;
        } else if (v instanceof GdoRelativeLayout) {
            return theme.view;
        } else if (v instanceof GdoImageView) {
            return theme.image;
        } else if (v instanceof GdoTextView) {
            return theme.text;
        } else if (v instanceof GdoRecyclerViewList) {
            return theme.list;
        } else if (v instanceof GdoPriceTextView) {
            return theme.price;
        }
        return null;
    }

    /**
     * Returns the loader section.
     */
    public GdoLoader getThemeLogo() {
        return theme.loader;
    }

    /**
     * Status bar color is taken from the button background; a theme without one gives the app's
     * own status bar color. Color.parseColor throws on an unrecognised string, so it expects a
     * value such as "#RRGGBB".
     */
    public int getThemeStatusBar() {
        if (theme.button == null || theme.button.background_color == null) {
            return VelveTorApplication.getAppContext().getResources().getColor(R.color.colorPrimaryDark);
        }
        return Color.parseColor(theme.button.background_color);
    }

    /**
     * Always holds exactly two entries, in the order map then marker, and either may be null;
     * GdoMapManager's instanceof scan skips nulls.
     */
    public ArrayList<IGdoThemeElements> getThemeForMap() {
        ArrayList<IGdoThemeElements> mapList = new ArrayList<>(2);
        mapList.add(theme.map);
        mapList.add(theme.marker);
        return mapList;
    }

    /**
     * The toolbar section, or null when the theme has no "navigation-bar" key.
     */
    public IGdoThemeElements getThemeForActivity() {
        return theme.toolbar;
    }

    /**
     * isNull is true both for a missing key and for a JSON null, and getString coerces non-string
     * values, so a numeric colour such as 5 becomes "5".
     */
    private void parserJsonTheme(JSONObject json, GdoTheme theme) throws JSONException {
        theme.list = json.isNull(LIST_KEY) ? null : new GdoList();
        if (theme.list != null) {

            JSONObject jsonObjectList = json.getJSONObject(LIST_KEY);
            theme.list.layout = jsonObjectList.isNull(LAYOUT_FORM) ? null : jsonObjectList.getString(LAYOUT_FORM);
        }
        // The button section also drives getThemeStatusBar.
        theme.button = json.isNull(BUTTON_KEY) ? null : new GdoButton();
        if (theme.button != null) {

            JSONObject jsonObjectButton = json.getJSONObject(BUTTON_KEY);
            theme.button.background_color = jsonObjectButton.isNull(BACKGROUND_COLOR) ? null : jsonObjectButton.getString(BACKGROUND_COLOR);
            theme.button.title_color = jsonObjectButton.isNull(TITLE_COLOR) ? null : jsonObjectButton.getString(TITLE_COLOR);
            theme.button.border_color = jsonObjectButton.isNull(BORDER_COLOR) ? null : jsonObjectButton.getString(BORDER_COLOR);
        }
        theme.view = json.isNull(VIEW_KEY) ? null : new GdoView();
        if (theme.view != null) {

            JSONObject jsonObjectView = json.getJSONObject(VIEW_KEY);
            theme.view.background_color = jsonObjectView.isNull(BACKGROUND_COLOR) ? null : jsonObjectView.getString(BACKGROUND_COLOR);
        }
        theme.image = json.isNull(IMAGE_KEY) ? null : new GdoImage();
        if (theme.image != null) {

            JSONObject jsonObjectImage = json.getJSONObject(IMAGE_KEY);
            theme.image.background_color = jsonObjectImage.isNull(BACKGROUND_COLOR) ? null : jsonObjectImage.getString(BACKGROUND_COLOR);
            theme.image.src_url = jsonObjectImage.isNull(SRC_URL) ? null : jsonObjectImage.getString(SRC_URL);
        }
        theme.text = json.isNull(TEXT_KEY) ? null : new GdoText();
        if (theme.text != null) {

            JSONObject jsonObjectText = json.getJSONObject(TEXT_KEY);
            theme.text.background_color = jsonObjectText.isNull(BACKGROUND_COLOR) ? null : jsonObjectText.getString(BACKGROUND_COLOR);
            theme.text.text_color = jsonObjectText.isNull(TEXT_COLOR) ? null : jsonObjectText.getString(TEXT_COLOR);
            theme.text.link_color = jsonObjectText.isNull(TINT_COLOR) ? null : jsonObjectText.getString(TINT_COLOR);
        }
        // custom_json is kept as a raw string and only parsed later, by the map.
        theme.map = json.isNull(MAP_KEY) ? null : new GdoMap();
        if (theme.map != null) {

            JSONObject jsonObjectMap = json.getJSONObject(MAP_KEY);
            theme.map.custom_json = jsonObjectMap.isNull(CUSTOM_JSON) ? null : jsonObjectMap.getString(CUSTOM_JSON);
        }
        // A marker section without "src" gives a null src_url, which GdoMapManager treats as no
        // theme.
        theme.marker = json.isNull(MARKER_KEY) ? null : new GdoMarker();
        if (theme.marker != null) {

            JSONObject jsonObjectMarker = json.getJSONObject(MARKER_KEY);
            theme.marker.src_url = jsonObjectMarker.isNull(SRC_URL) ? null : jsonObjectMarker.getString(SRC_URL);
        }
        theme.toolbar = json.isNull(TOOLBAR_KEY) ? null : new GdoToolbar();
        if (theme.toolbar != null) {

            JSONObject jsonObjectToolbar = json.getJSONObject(TOOLBAR_KEY);
            theme.toolbar.tint_color = jsonObjectToolbar.isNull(TINT_COLOR) ? null : jsonObjectToolbar.getString(TINT_COLOR);
            theme.toolbar.toolbar_color = jsonObjectToolbar.isNull(TOOLBAR_COLOR) ? null : jsonObjectToolbar.getString(TOOLBAR_COLOR);
        }
        // Read with the same text_color key as the text section.
        theme.price = json.isNull(PRICE_KEY) ? null : new GdoPrice();
        if (theme.price != null) {
            JSONObject jsonObjectPrice = json.getJSONObject(PRICE_KEY);
            theme.price.text_color = jsonObjectPrice.isNull(TEXT_COLOR) ? null : jsonObjectPrice.getString(TEXT_COLOR);
        }
        theme.loader = json.isNull(LOADER_KEY) ? null : new GdoLoader();
        if (theme.loader != null) {
            // The loader reads the tint, background and custom_json keys that the other sections
            // also use.
            JSONObject jsonObjectLoader = json.getJSONObject(LOADER_KEY);
            theme.loader.tint_color = jsonObjectLoader.isNull(TINT_COLOR) ? null : jsonObjectLoader.getString(TINT_COLOR);
            theme.loader.background_color = jsonObjectLoader.isNull(BACKGROUND_COLOR) ? null : jsonObjectLoader.getString(BACKGROUND_COLOR);
            theme.loader.custom_json = jsonObjectLoader.isNull(CUSTOM_JSON) ? null : jsonObjectLoader.getString(CUSTOM_JSON);
        }
    }

}
