/*
 * Signs mario in, fetches seller 1's products through the Client and keeps the ad with id 1, then
 * shows AttributesAdDialog for it as the detail screen would. Once the dialog's attribute list has
 * an adapter, its row texts must match the expected labels and values in order.
 */
package com.nordabex.velvetor.ui.ad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.ListResponse;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An ad's attributes dialog: the attributes of the seeded iPhone (category 1), in the order and
 * with the texts of the backend stand-in's ad schema.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributesAdDialogTest {

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    @Test
    public void dialogShowsTheAdsAttributesInTheOrderOfItsCategorysSchema() {
        Backend.signIn("mario", "password1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicReference<XTAd> phone = new AtomicReference<>();
        // A failed request throws an AssertionError carrying the internal error code.
        Client.getInstance().getProductsBySellerId(AdType.PRODUCT, 1L, null, null, new NetworkCallback<ListResponse<XTAd>>() {
            @Override
            public void onSuccess(ListResponse<XTAd> ads) {
                for (XTAd ad : ads.getItems()) if (ad.getId() == 1) phone.set(ad);
            }

            @Override
            public void onFailure(NetworkError error) {
                throw new AssertionError(error.getInternalCode());
            }
        });
        // Waits until the callback has stored ad 1.
        assertTrue(Backend.waitFor(() -> phone.get() != null));

        // as AdDetailFragment's attributes button does
        AttributesAdDialog.newInstance(phone.get()).show(main.getSupportFragmentManager(), AttributesAdDialog.class.getName());
        AtomicReference<AttributesAdDialog> dialog = new AtomicReference<>();
        // show commits asynchronously, so on each poll the dialog is looked up again until both
        // its view and the list's adapter exist.
        assertTrue(Backend.waitFor(() -> {
            dialog.set((AttributesAdDialog) main.getSupportFragmentManager().findFragmentByTag(AttributesAdDialog.class.getName()));
            return dialog.get().getView() != null
                    && ((RecyclerView) dialog.get().requireView().findViewById(R.id.XTAd_attribute_list)).getAdapter() != null;
        }));
        // Each expected row is the attribute's label followed by each value and a trailing space,
        // so the two colours appear in one row.
        assertEquals(asList("Marca Apple ", "Modello iPhone 12 ", "Memoria (GB) 64 ", "Colori Nero Blu "),
                Screens.rows(dialog.get().requireView().findViewById(R.id.XTAd_attribute_list)));
    }
}
