/*
 * Orders an ad's attribute values for display using the ad JSON schema. init stores the ad and its
 * attribute object, then requests the schema text. On success the schema is parsed with Jess at
 * the attributes fragment and resolved against the ad's category and type, and its /order array
 * sets the sequence. If fetching, parsing or resolving fails, or there is no order array, the
 * attributes keep the map's own iteration order. The result is a list of one-entry maps posted to
 * attributeList.
 */
package com.nordabex.velvetor.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velvetor.jess.Jess;
import com.velvetor.jess.draft.Draft07;
import com.velvetor.jess.json.JSON;
import com.velvetor.jess.json.JSONInterface;
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer;
import com.velvetor.jess.locator.NetworkLocator;
import com.velvetor.jess.schema.SchemaInterface;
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

public class AttributesAdDialogViewModel extends AndroidViewModel {

    /**
     * Each element is a single-entry map from attribute key to value, so the list position is the
     * display position.
     */
    private final MutableLiveData<List<Map<String, JSONInterface>>> attributeList = new MutableLiveData<>();

    private XTAd ad;
    private SchemaInterface adSchema;
    private JSONInterface attributes;

    public AttributesAdDialogViewModel(Application application) {
        super(application);
    }

    /**
     * Both arguments stay in fields because they are read later, inside the network callback.
     */
    public void init(XTAd ad, JSONInterface attributes) {
        this.ad = ad;
        this.attributes = attributes;
        getData();
    }

    // Get attributes in jess model
    private void getData() {
        Client.getInstance().getAdJSONSchema(new NetworkCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    // The schema is read as JSON Schema Draft 07 at the #/properties/attributes
                    // fragment. It uses a NetworkLocator and a base URL built from the client's
                    // base URL plus schemas/ad.json.
                    adSchema = Jess.Companion.getSchema(
                            VelveTorApplication.getAppContext(),
                            result,
                            new Draft07().getId(),
                            "#/properties/attributes",
                            new NetworkLocator(VelveTorApplication.getAppContext()),
                            new URL(Client.getInstance().getBaseUrl() + "schemas/ad.json")
                    );
                } catch (Exception e) {
                    // A parse failure leaves adSchema unchanged, which is null on the first call.
                    // In that case the resolve call below throws a NullPointerException, which is
                    // also caught.
                    e.printStackTrace();
                }

                // Only category and type carry data; attributes is an empty map, so the ad's
                // actual attribute values play no part in resolving the schema.
                Map<String, Object> adData = new HashMap<>(3);
                adData.put("rif_category", Integer.valueOf(ad.category.getId()));
                adData.put("type", ad.type.toInt());
                adData.put("attributes", Collections.emptyMap());

                // Get the attributes order
                AbsoluteJSONPointer attributesOrderPointer = new AbsoluteJSONPointer("/order");

                // Resolve json model for attributes
                SchemaInterface resolvedSchema = null;
                try {
                    resolvedSchema = adSchema.resolve(new AbsoluteJSONPointer("/properties/attributes"), new JSON(adData));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (resolvedSchema != null) {
                    // navigate reads /order from the resolved schema's JSON, and only an array
                    // found there is used.
                    JSONInterface attributesSchema = resolvedSchema.getJsonSchema().navigate(attributesOrderPointer);

                    if (attributesSchema != null && attributesSchema.getArray() != null) {
                        attributeList.setValue(sort(attributesSchema));

                        // Returning here skips the fallback below, so the list is posted exactly
                        // once.
                        return;
                    }
                }

                // No resolved schema or no order array means the attributes keep their own order.
                attributeList.setValue(sort(null));
            }

            @Override
            public void onFailure(NetworkError err) {
                // A failed schema request also falls back to the attributes' own order.
                attributeList.setValue(sort(null));
            }
        });
    }

    // Sort attributes by order
    private List<Map<String, JSONInterface>> sort(JSONInterface attributesSchema) {
        // This local list shadows the LiveData field of the same name.
        List<Map<String, JSONInterface>> attributeList = new ArrayList<>();

        if (attributesSchema == null) {
            // Keys and values are paired by index. This works because a map's keySet and values
            // iterate in the same order. toArray runs twice on each pass.
            for (int i = 0; i <= attributes.getObj().size() - 1; i++) {
                HashMap<String, JSONInterface> attribute = new HashMap<>();
                attribute.put((String) attributes.getObj().keySet().toArray()[i], (JSONInterface) attributes.getObj().values().toArray()[i]);
                attributeList.add(attribute);
            }

            return attributeList;
        }

        // Keys in /order that are absent from attributes are skipped, and attributes not named in
        // /order are dropped. For example, order [a,b,c] with attributes {c,a,d} gives [{a},{c}].
        // An empty order array yields an empty list, not the fallback.
        if (attributesSchema.getArray() != null && attributesSchema.getArray().length > 0) {

            for (JSONInterface attributeKey : attributesSchema.getArray()) {
                if (attributes.getObj().get(attributeKey.getString()) != null) {

                    HashMap<String, JSONInterface> attribute = new HashMap<>();

                    attribute.put(attributeKey.getString(), attributes.getObj().get(attributeKey.getString()));
                    attributeList.add(attribute);
                }
            }
        }

        return attributeList;
    }

    public LiveData<List<Map<String, JSONInterface>>> getItems() {
        return attributeList;
    }
}
