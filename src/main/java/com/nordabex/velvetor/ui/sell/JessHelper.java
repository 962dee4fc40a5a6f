/*
 * Loads and resolves the ad JSON schema for the selected category, then shows the attribute editor
 * fragment that edits the ad's attributes. asyncSchemaResolveFlow fetches the schema text and the
 * i18n text only when they are not yet cached, then hands both to resolveSchema. resolveSchema
 * builds the Jess schema once and resolves it on a new thread against an instance made by
 * composeInstance. UI changes are posted to the main looper because the resolve callbacks arrive
 * on that worker thread. presentJessFragment needs adSchema and i18n to be loaded, and the schema
 * built, before it is called. When the fragment is dismissed, the edited attributes are stored so
 * that the next resolve or presentation starts from them.
 */
package com.nordabex.velvetor.ui.sell;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvetor.jess.Jess;
import com.velvetor.jess.draft.Draft07;
import com.velvetor.jess.json.JSON;
import com.velvetor.jess.json.JSONInterface;
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer;
import com.velvetor.jess.locator.NetworkLocator;
import com.velvetor.jess.schema.SchemaInterface;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.jess.JessFragmentKotlin;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.BaseActivity;
import com.nordabex.velvetor.ui.MainActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JessHelper {

    public JessHelper(SellFragment sf) {
        sellFragment = sf;
    }


    /**
     * Category chosen for the ad; it must be set before asyncSchemaResolveFlow, which hides the
     * attributes and stops when it is null.
     */
    protected XTCategory category;

    private final String JSON_SCHEMA_TYPE_KEY = "type";
    private final String JSON_SCHEMA_RIF_CATEGORY_KEY = "rif_category";
    final String JSON_SCHEMA_ATTRIBUTES_KEY = "attributes";
    private final String JSON_SCHEMA_ATTRIBUTES_POINTER = "/properties/" + JSON_SCHEMA_ATTRIBUTES_KEY;

    private SellFragment sellFragment;
    /**
     * Raw schema and i18n text from the network, cached after the first successful fetch so that
     * later flows skip those requests.
     */
    protected String adSchema = null;
    protected String i18n = null;

    /**
     * Built once by resolveSchema and reused on every later call, so a different schemaToResolve
     * passed afterwards has no effect.
     */
    private SchemaInterface schema;
    /**
     * Only replaced when a resolution yields a schema that has "properties"; otherwise the
     * previous value is kept.
     */
    private SchemaInterface resolvedSchema;

    /**
     * The user's current attribute values, filled from the editor's dismiss callback and fed back
     * into composeInstance.
     */
    protected JSONInterface jessUIAttributesInstance;

    protected void presentJessFragment(long catId) {

        // Both strings are only filled by the asynchronous flow, so calling this before it
        // completes throws.
        if(i18n == null || adSchema == null) throw new IllegalArgumentException();

        JessFragmentKotlin jess = JessFragmentKotlin.Instance.newInstance(
                schema, //from Jess.Companion.getSchema Method
                i18n, //stringa del file i18n
                sellFragment.getAdType().toInt(),
                catId,
                composeInstance(sellFragment.getAdType().toInt(), catId, jessUIAttributesInstance)
        );
        // On dismiss, only the attributes sub-object of the edited instance is kept, so type and
        // category are rebuilt from current values on the next compose.
        jess.setDismissListener(jssi -> {
            // The fragment may already be detached when this runs, so the activity last shown by
            // Client is used instead.
            Activity lasAct = sellFragment.getActivity() == null ?
                    Client.getInstance().getLastActivityDisplayed() :
                    sellFragment.getActivity();
            if(lasAct instanceof MainActivity) {
                sellFragment.getParentFragment().getChildFragmentManager().popBackStack();
            }

            jessUIAttributesInstance = jssi.getObj().get(JSON_SCHEMA_ATTRIBUTES_KEY);
        });

        Activity lasAct = sellFragment.getActivity() == null ?
                Client.getInstance().getLastActivityDisplayed() :
                sellFragment.getActivity();

        // Any host that is not MainActivity is cast to SellActivity.
        if(lasAct instanceof MainActivity) {
            ((MainActivity)lasAct).pushFragment(jess);
        }
        else {
            ((SellActivity)lasAct).pushFragment(jess);
        }
    }


    protected void asyncSchemaResolveFlow() {

        if (category == null) {

            setAttributeVisibility(View.GONE);
            return;

        }


        // Three paths: both strings cached, where only the resolve runs; schema cached but i18n
        // missing; or neither cached, where the schema, then i18n, then the resolve run in
        // sequence. The loader is shown before the first request and hidden in every callback that
        // ends the chain.
        if (adSchema != null) {

            if (i18n == null) {
                    //get i18n, then
                setSellLoaderVisibility(View.VISIBLE);
                Client.getInstance().geti18n(new NetworkCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        i18n = result;

                        resolveSchema(adSchema, category, new ResolveSchemaListener<SchemaInterface>() {
                            @Override
                            public void onResolved(SchemaInterface schemaInterface) {
                                triggerResolvedSchemaFlow(schemaInterface);
                                setSellLoaderVisibility(View.GONE);
                            }

                            @Override
                            public void onFailure() {
                                setSellLoaderVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(NetworkError err) {
                        setSellLoaderVisibility(View.GONE);
                    }
                });

            } else {

                setSellLoaderVisibility(View.VISIBLE);
                resolveSchema(adSchema, category, new ResolveSchemaListener<SchemaInterface>() {
                    @Override
                    public void onResolved(SchemaInterface schemaInterface) {
                        triggerResolvedSchemaFlow(schemaInterface);
                        setSellLoaderVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure() {
                        setSellLoaderVisibility(View.GONE);
                    }
                });

            }
        }
        else {

            setSellLoaderVisibility(View.VISIBLE);
            Client.getInstance().getAdJSONSchema(new NetworkCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    adSchema = result;

                    Client.getInstance().geti18n(new NetworkCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            i18n = result;

                            resolveSchema(adSchema, category, new ResolveSchemaListener<SchemaInterface>() {
                                @Override
                                public void onResolved(SchemaInterface schemaInterface) {
                                    triggerResolvedSchemaFlow(schemaInterface);
                                    setSellLoaderVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure() {
                                    setSellLoaderVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onFailure(NetworkError err) {
                            // If the i18n fetch fails after the schema was fetched, the schema is
                            // still resolved, and i18n stays null.
                            resolveSchema(adSchema, category, new ResolveSchemaListener<SchemaInterface>() {
                                @Override
                                public void onResolved(SchemaInterface schemaInterface) {
                                    triggerResolvedSchemaFlow(schemaInterface);
                                    setSellLoaderVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure() {
                                    setSellLoaderVisibility(View.GONE);
                                }
                            });
                        }
                    });

                }

                @Override
                public void onFailure(NetworkError err) {
                    setSellLoaderVisibility(View.GONE);
                }
            });

        }

    }

    private void triggerResolvedSchemaFlow(@NonNull SchemaInterface schemaInterface) {

        // A resolved schema without a "properties" object has no attributes to edit, so the
        // container is hidden.
        boolean schemaHasProperties = schemaInterface.getJsonSchema().getObj().get("properties") != null;
        if (schemaHasProperties) {
            setAttributeVisibility(View.VISIBLE);
            resolvedSchema = schemaInterface;
        }
        else {
            setAttributeVisibility(View.GONE);
        }

    }

    /**
     * Posted to the main looper because callers include the resolve listener, which runs on a
     * background thread.
     */
    private void setAttributeVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(() -> sellFragment.attributesContainer.setVisibility(visibility));
    }

    private void setSellLoaderVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // VISIBLE shows the loader, while INVISIBLE and GONE both hide it; any other value is
            // ignored. The JESS_HELPER caller tag identifies which user of the shared loading view
            // is asking.
            switch (visibility) {
                case View.VISIBLE:
                    sellFragment.showLoadingView(BaseActivity.LoadingCaller.JESS_HELPER);
                    break;
                case View.INVISIBLE:
                case View.GONE:
                    sellFragment.hideLoadingView(BaseActivity.LoadingCaller.JESS_HELPER);
                    break;
            }
        });

    }


    /**
     * Builds the three-key instance object the schema is resolved against; a null attr becomes an
     * empty object. For example, type 2 and catId 15 with no attributes give
     * {"type":2,"rif_category":15,"attributes":{}}.
     */
    private JSONInterface composeInstance(int type, long catId, JSONInterface attr) {
        Map map = new HashMap(3);

        map.put(JSON_SCHEMA_TYPE_KEY, type);
        map.put(JSON_SCHEMA_RIF_CATEGORY_KEY, catId);
        map.put(JSON_SCHEMA_ATTRIBUTES_KEY, attr == null ? new JSON(Collections.emptyMap()) : attr);

        return new JSON(map);
    }

    private interface ResolveSchemaListener<T> {
        void onResolved(T schema);
        void onFailure();
    }

    /**
     * Reports failure through the listener, with no exception thrown, when the category is null,
     * when its id is not numeric (for example "abc"), or when Client.schemaAd is not a valid URL.
     */
    private void resolveSchema(String schemaToResolve, XTCategory category, JessHelper.ResolveSchemaListener<SchemaInterface>resolveSchemaListener) {

        if (category == null) {
            resolveSchemaListener.onFailure();
            return;
        }

        long categoryId;
        try {
            categoryId = Long.parseLong(category.getId());
        }  catch (NumberFormatException e) {
            e.printStackTrace();
            resolveSchemaListener.onFailure();
            return;
        }

        if(schema == null) {
            try {
                schema = Jess.Companion.getSchema(
                        VelveTorApplication.getAppContext(),
                        schemaToResolve,
                        (new Draft07(). getId()),
                        "/properties/attributes",
                        new NetworkLocator(VelveTorApplication.getAppContext()),
                        new URL(Client.schemaAd)
                );

            } catch (MalformedURLException e) {
                e.printStackTrace();
                resolveSchemaListener.onFailure();
                return;
            }
        }


        // Resolution runs off the main thread, so the listener methods are called on this worker
        // thread. An IllegalStateException from resolve is reported as a failure.
        new Thread(() -> {
            JSONInterface obj = composeInstance(sellFragment.getAdType().toInt(), categoryId, (jessUIAttributesInstance == null) ? new JSON(Collections.emptyMap()) : jessUIAttributesInstance);

            try {

                SchemaInterface resolved = schema.resolve(new AbsoluteJSONPointer(JSON_SCHEMA_ATTRIBUTES_POINTER), obj);
                resolveSchemaListener.onResolved(resolved);

            } catch (IllegalStateException e) {
                e.printStackTrace();
                resolveSchemaListener.onFailure();
            }

        }).start();


    }




}
