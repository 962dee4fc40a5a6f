/*
 * Checks that picking a category on the sell screen loads that category's ad schema, and that the
 * attributes row then opens a form listing that category's attribute labels. SellActivity is built
 * directly while signed in. The category is picked in CategoryDialog among the sell fragment's
 * children, the loading dialog is awaited, and the attributes form is then found among the
 * activity's fragments.
 */
package com.nordabex.velvetor.ui.sell;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.jess.JessFragmentKotlin;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.ui.picker.CategoryDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sell screen's attributes: the category picked resolves the backend stand-in's ad schema,
 * and the attributes row opens the form of that category's attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class JessHelperTest {

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    @Test
    public void attributesRowOpensTheFormOfThePickedCategorysAttributes() {
        Backend.signIn("mario", "password1");
        SellActivity activity = Robolectric.buildActivity(SellActivity.class).setup().get();
        // The first fragment in the activity's manager is the SellFragment.
        SellFragment sell = (SellFragment) activity.getSupportFragmentManager().getFragments().get(0);

        sell.requireView().findViewById(R.id.sell_category_container).performClick();
        // The category picker opens as a child of the sell fragment, and the test waits until it
        // is added.
        assertTrue(Backend.waitFor(() -> sell.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CategoryDialog)));
        CategoryDialog categories = (CategoryDialog) sell.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategoryDialog).findFirst().get();
        RecyclerView list = categories.requireView().findViewById(R.id.recyclerView);
        // Rows are matched by their exact text as Screens.rows reports it. That text includes the
        // trailing space after the label.
        list.getChildAt(Screens.rows(list).indexOf("Elettronica ")).performClick();
        // the schema and its texts load behind the sell screen's loader
        Backend.waitFor(() -> activity.getLoadingDialog().isAdded());
        assertTrue(Backend.waitFor(() -> !activity.getLoadingDialog().isAdded()));
        // Once the schema has loaded, the attributes row becomes visible.
        assertTrue(sell.attributesContainer.getVisibility() == View.VISIBLE);

        sell.attributesContainer.performClick();
        // Runs of spaces in the form's text are collapsed to one, so the four labels must appear
        // in this order, separated by single spaces.
        assertTrue(Backend.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof JessFragmentKotlin && f.getView() != null
                        && Screens.texts(f.getView()).replaceAll(" +", " ").contains("Marca Modello Memoria (GB) Colori"))));
    }
}
