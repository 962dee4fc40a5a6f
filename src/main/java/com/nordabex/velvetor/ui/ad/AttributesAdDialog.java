/*
 * Full-screen dialog that lists an ad's attributes, with a translated title and one or more
 * translated values per row. newInstance stores the ad and its attributes in static fields.
 * onViewCreated shows ten shimmering placeholder rows and then calls getData. getData loads a
 * translation table, then the ad JSON schema. On a background thread it resolves the schema for
 * the ad's category and type and reads an attribute order from it. The ordered key/value pairs are
 * then placed in the real list on the UI thread. If the schema is missing or cannot be resolved,
 * the attributes are shown in the map's own order.
 */
package com.nordabex.velvetor.ui.ad;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.velvetor.jess.Jess;
import com.velvetor.jess.draft.Draft07;
import com.velvetor.jess.json.JSON;
import com.velvetor.jess.json.JSONInterface;
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer;
import com.velvetor.jess.locator.NetworkLocator;
import com.velvetor.jess.schema.SchemaInterface;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog with the attributes for a certain ad
 */
public class AttributesAdDialog extends DialogFragment {

    /**
     * Holds the real attribute rows. It replaces the shimmering list only after getData completes.
     */
    private RecyclerView recyclerView;
    private RecyclerView shimmeringRecycler;
    private AttributesAdapter adapter;
    private final ShimmeringAdapter shimmeringAdapter = new ShimmeringAdapter();


    //Json schema element
    private SchemaInterface adSchema;


    //Lists constructed with the keys and the values of the attributes extracted from the json
    private List<Map<String, JSONInterface>> attributeList = new ArrayList<>();

    /**
     * Static, so every dialog instance shares it and the latest newInstance call decides what any
     * instance shows.
     */
    private static JSONInterface attributes;
    private static XTAd ad;

    /**
     * Translation table shared by every instance. It stays null until the first successful
     * translation response, and while null, fetchTranslation returns null so raw keys are shown.
     */
    private static JSONObject i18n = null;

    public AttributesAdDialog() {
        // Required empty public constructor
    }


    /**
     * The ad must be stored before the dialog is created, because onViewCreated reads the static
     * fields rather than fragment arguments.
     */
    public static AttributesAdDialog newInstance(XTAd xtAd) {

        attributes = xtAd.getAttributes();
        ad = xtAd;

        return new AttributesAdDialog();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ad_attributes_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_close).setOnClickListener((View v) -> {
            dismiss();
        });

        // With no attributes, the dialog shows only its close button: neither list is set up and
        // nothing is fetched.
        if (attributes == null || attributes.getObj() == null || attributes.getObj().size() == 0) return;

        recyclerView = view.findViewById(R.id.XTAd_attribute_list);
        shimmeringRecycler = view.findViewById(R.id.XTAd_shimmering_list);

        shimmeringRecycler.addItemDecoration(getItemDivider());
        shimmeringRecycler.setLayoutManager(new LinearLayoutManager(VelveTorApplication.getAppContext()));
        shimmeringRecycler.setAdapter(shimmeringAdapter);

        // The catch dismisses the dialog and shows a generic error if getData throws
        // IllegalArgumentException; the translation callbacks throw it on a failed request or
        // unparsable JSON.
        try {

            getData(() -> {

                //Lists constructed with the keys and the values of the attributes extracted from the json
                ArrayList<JSONInterface> values = new ArrayList<>(attributeList.size());
                ArrayList<String> keys = new ArrayList<>(attributeList.size());
                for (Map<String, JSONInterface> list : attributeList) {
                    // Each single-entry map gives up its only key and value, so keys and values
                    // stay aligned by index for the adapter.
                    keys.add((String) list.keySet().toArray()[0]);
                    values.add((JSONInterface) list.values().toArray()[0]);
                }

                adapter = new AttributesAdapter(keys, values);
                // The completion callback can run on getData's background thread, so view changes
                // are posted to the UI thread of the activity the client reports as last
                // displayed.
                Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                    recyclerView.addItemDecoration(getItemDivider());
                    recyclerView.setLayoutManager(new LinearLayoutManager(VelveTorApplication.getAppContext()));
                    recyclerView.setAdapter(adapter);
                    shimmeringRecycler.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                });

            });

        } catch (IllegalArgumentException e) {
            dismiss();
            Toast.makeText(VelveTorApplication.getAppContext(), VelveTorApplication.getAppContext().getResources().getText(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a vertical divider using the 1dp divider drawable. The shimmering list and the real
     * list each get their own divider.
     */
    private DividerItemDecoration getItemDivider() {
        DividerItemDecoration item = new DividerItemDecoration(VelveTorApplication.getAppContext(), DividerItemDecoration.VERTICAL);

        Drawable drawable = ResourcesCompat.getDrawable(
                VelveTorApplication.getAppContext().getResources(),
                R.drawable.divider_1dp,
                VelveTorApplication.getAppContext().getTheme()
        );

        item.setDrawable(drawable);
        return item;
    }


    /**
     * Converts the attribute object into a list of single-entry maps. With a null order, every
     * attribute appears in the map's iteration order. With an order array, its ids are kept in
     * array order, but only those present in the attributes; attributes not named in the order are
     * left out. For example, attributes {color, size} with order ["size", "brand", "color"] give
     * [size, color]. A non-null order with a missing or empty array gives an empty list, so no
     * rows are shown.
     */
    private List<Map<String, JSONInterface>> sort(JSONInterface order) {

        List<Map<String, JSONInterface>> listSorted = new ArrayList<>(attributes.getObj().size());

        if (order == null) {
            for (String string : attributes.getObj().keySet()) {
                Map<String, JSONInterface> map = new HashMap<>();
                map.put(string, attributes.getObj().get(string));
                listSorted.add(map);
            }

            return listSorted;

        }

        if (order.getArray() == null || order.getArray().length <= 0) return listSorted;

        JSONInterface[] jsoni = order.getArray();
        for (JSONInterface id : jsoni) {
            // Order ids with no matching attribute are skipped, so an order entry for an unused
            // field adds no empty row.
            if (attributes.getObj().get(id.getString()) != null) {
                Map<String, JSONInterface> map = new HashMap<>();
                map.put(id.getString(), attributes.getObj().get(id.getString()));
                listSorted.add(map);
            }
        }

        return listSorted;
    }


    private interface CompletionCallback {
        void onComplete();
    }


    /**
     * Returns the translated text for a key. It returns null if the table is not loaded or the key
     * is missing (getString throws JSONException), and callers then fall back to the raw key.
     */
    private static String fetchTranslation(String key) {
        if (i18n == null) return null;
        try {
            return i18n.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Chains two requests: the schema is fetched only after the translation table has parsed, and
     * callback runs exactly once on each path that reaches the schema request. A failed
     * translation request or bad translation JSON throws instead of calling back, so the dialog
     * stays on the shimmer.
     */
    private void getData(CompletionCallback callback) {

        Client.getInstance().geti18n(new NetworkCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    i18n = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException();
                }

                Client.getInstance().getAdJSONSchema(new NetworkCallback<String>() {
                    @Override
                    public void onSuccess(String schema) {

                        // Building and resolving the schema is done on a plain new thread. Because
                        // of that, callback.onComplete runs off the UI thread when this path is
                        // taken.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();

                                try {
                                    // Parses the downloaded schema under the Draft 07 rules and
                                    // scopes it to the attributes property. The base URL plus
                                    // schemas/ad.json is given as the schema's location, with a
                                    // network locator. Any exception leaves adSchema null, which
                                    // takes the unordered path below.
                                    adSchema = Jess.Companion.getSchema(VelveTorApplication.getAppContext(), schema, new Draft07().getId(), "#/properties/attributes", new NetworkLocator(VelveTorApplication.getAppContext()), new URL(Client.getInstance().getBaseUrl() + "schemas/ad.json"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (adSchema == null) { //If it can't find the schema of the ad creates a list of attributes with key-value doesn't ordered
                                    attributeList = sort(null);
                                    callback.onComplete(); //done
                                    return;
                                }

                                //Resolving the first instance Path from the /propertie/attributes into the json
                                Map<String, Object> templateMap = new HashMap<>(3);
                                templateMap.put("rif_category", Integer.valueOf(ad.category.getId()));
                                templateMap.put("type", ad.type.toInt());
                                templateMap.put("attributes", Collections.emptyMap());

                                AbsoluteJSONPointer firstPortion = new AbsoluteJSONPointer("/properties/attributes");
                                // Pointer to the order array inside the resolved attributes
                                // schema; navigating it may return null, and sort then uses the
                                // map's order.
                                AbsoluteJSONPointer remaining = new AbsoluteJSONPointer("/order");

                                SchemaInterface resolved = null;
                                try {
                                    resolved = adSchema.resolve(firstPortion, new JSON(templateMap));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (resolved != null) {

                                    JSONInterface jsoni = null;
                                    jsoni = resolved.getJsonSchema().navigate(remaining);

                                    //Lists constructed with the keys and the values of the attributes
                                    attributeList = sort(jsoni);
                                    callback.onComplete(); //done
                                    return;

                                }

                                // If resolution failed, attributes are shown in the map's own
                                // order, and the callback still runs.
                                attributeList = sort(null);
                                callback.onComplete();
                            }
                        }.start();

                    }

                    @Override
                    public void onFailure(NetworkError networkError) {
                        // A failed schema request still shows the attributes, unordered, so only
                        // the translation request can stop the dialog from loading.
                        attributeList = sort(null);
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onFailure(NetworkError networkError) {
                throw new IllegalArgumentException();
            }

        });
    }


    /**
     * Binds the aligned keys and values lists; position i pairs keys[i] with values[i], and the
     * row count comes from keys.
     */
    private static class AttributesAdapter extends RecyclerView.Adapter<AttributeViewHolder> {

        private final ArrayList<String> keys;
        private final ArrayList<JSONInterface> values;

        public AttributesAdapter(ArrayList<String> keys, ArrayList<JSONInterface> values) {
            this.keys = keys;
            this.values = values;
        }

        @NonNull
        @Override
        public AttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attribute_item_layout, parent, false);
            return new AttributeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AttributeViewHolder holder, int position) {
            holder.bind(keys.get(position), values.get(position));
        }

        @Override
        public int getItemCount() {
            return keys.size();
        }
    }

    private static class AttributeViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final RecyclerView valuesList;

        public AttributeViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.XTAd_attribute_title);
            valuesList = itemView.findViewById(R.id.XTAd_attribute_values);
        }

        /**
         * The title and each value are translated if the table has them and shown raw otherwise.
         * An array yields one row per non-null string element. A non-array yields one row from its
         * stringified form, or none if that is null or empty.
         */
        public void bind(String title, JSONInterface valuesJson) {

            if(titleView == null || valuesList == null) {
                return;
            }

            titleView.setText(fetchTranslation(title) != null ? fetchTranslation(title) : title);
            // Capacity is the array length, or 1 for the single stringified value.
            ArrayList<String> valuesString = new ArrayList<>(valuesJson.getArray() != null ? valuesJson.getArray().length : 1);

            if (valuesJson.getArray() != null) {
                for (JSONInterface jsoni : valuesJson.getArray()) {

                    if (jsoni == null || jsoni.getString() == null) continue;

                    valuesString.add(fetchTranslation(jsoni.getString()) == null ? jsoni.getString() : fetchTranslation(jsoni.getString()));

                }
            } else if (valuesJson.stringify() != null && !valuesJson.stringify().isEmpty()) {
                valuesString.add(fetchTranslation(valuesJson.stringify()) == null ? valuesJson.stringify() : fetchTranslation(valuesJson.stringify()));
            }

            // Each attribute row gets its own nested list of value rows.
            AttributeValuesAdapter valuesAdapter = new AttributeValuesAdapter(valuesString);

            valuesList.setHasFixedSize(true);
            valuesList.setLayoutManager(new LinearLayoutManager(VelveTorApplication.getAppContext()));
            valuesList.setAdapter(valuesAdapter);
        }

        private static class AttributeValuesAdapter extends RecyclerView.Adapter<AttributeValueViewHolder> {

            private final ArrayList<String> elements;

            public AttributeValuesAdapter(ArrayList<String> valuesString) {
                elements = valuesString;
            }

            @NonNull
            @Override
            public AttributeValueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attribute_value_layout, parent, false);
                return new AttributeValueViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull AttributeValueViewHolder holder, int position) {
                holder.bind(elements.get(position));
                // The separator under the last value is hidden, so a row ends without a trailing
                // line.
                if (position == elements.size() - 1) {
                    holder.goneSeparator();
                }
            }


            @Override
            public int getItemCount() {
                return elements.size();
            }
        }

        private static class AttributeValueViewHolder extends RecyclerView.ViewHolder {

            private final TextView textView;
            private final View separator;

            public AttributeValueViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.XTAd_attribute_value);
                separator = itemView.findViewById(R.id.XTAd_attribute_value_separator);
            }

            public void bind(String s) {
                textView.setText(s);
            }

            public void goneSeparator() {
                separator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ten fixed placeholder rows (0 through 9); the integers only set the count.
     */
    private static class ShimmeringAdapter extends RecyclerView.Adapter<ShimmeringAttributeViewHolder> {

        private final ArrayList<Integer> items = new ArrayList<>();

        public ShimmeringAdapter() {
            for (int i = 0; i <= 9; i++) {
                items.add(i);
            }
        }


        @NonNull
        @Override
        public ShimmeringAttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shimmering_attribute_viewholder, parent, false);
            return new ShimmeringAttributeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ShimmeringAttributeViewHolder holder, int position) {
            holder.shimmer();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class ShimmeringAttributeViewHolder extends RecyclerView.ViewHolder {

        private final LoaderTextView shimmeringView1;
        private final LoaderTextView shimmeringView2;

        public ShimmeringAttributeViewHolder(@NonNull View itemView) {
            super(itemView);

            shimmeringView1 = itemView.findViewById(R.id.XTAd_shimmering_view_1);
            shimmeringView2 = itemView.findViewById(R.id.XTAd_shimmering_view_2);

        }

        /**
         * Restarts both loader animations. If either view is absent from the layout, it does
         * nothing.
         */
        public void shimmer() {
            if(shimmeringView1 == null || shimmeringView2 == null) {
                return;
            }

            shimmeringView1.resetLoader();
            shimmeringView2.resetLoader();
        }

    }


    /**
     * Uses a full-screen dialog style instead of the default dialog theme.
     */
    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }
}
