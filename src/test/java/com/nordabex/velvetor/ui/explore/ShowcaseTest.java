/*
 * Checks the showcase tab: after sign-in it taps the bottom navigation, finds the showcase and its
 * most-interesting page through nested child managers, and asserts which product titles each list
 * holds. pick drives the areas bottom sheet and waits until both the selector text and a resumed
 * area page match the chosen name. areaPage finds that page by scanning the showcase's children.
 * The second test also searches inside an area and then drops the area through the selector's
 * icon.
 */
package com.nordabex.velvetor.ui.explore;

import static com.nordabex.velvetor.Screens.listShows;
import static com.nordabex.velvetor.Screens.rows;
import static com.nordabex.velvetor.Screens.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.Screens;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.showcase.GeoAreasBottomSheetDialog;
import com.nordabex.velvetor.ui.view.ShowcaseSelector;
import com.nordabex.velvetor.lib.LoadingRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The showcase tab against the backend stand-in: the most interesting products (most visited
 * first), then an area's showcase picked in the bottom sheet, then another area.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
        ShowcaseFragment.ShowcaseFilterData = null;   // the areas' searches, kept for the app's life
    }

    @Test
    public void mostInterestingThenAnAreaThenAnother() {
        MainActivity main = Screens.startSignedIn("mario", "password1");
        main.findViewById(R.id.navigation_showcase).performClick();
        ShowcaseFragment showcase = shown(main.getActive().getChildFragmentManager(), ShowcaseFragment.class);
        MostInterestingFragment interesting = shown(showcase.getChildFragmentManager(), MostInterestingFragment.class);
        // The loading wrapper's getRecyclerView gives the list whose rows are read.
        RecyclerView list = ((VelvetorLoadingRecyclerView) interesting.requireView().findViewById(R.id.most_interesting_recycler)).getRecyclerView();
        assertTrue(listShows(list, "Smart TV 55 pollici 4K"));
        // rows is read only after listShows has found the TV row, so index 0 exists.
        assertTrue(rows(list).get(0).contains("Smart TV"));
        assertFalse(rows(list).toString().contains("Ripetizioni"));   // a service

        RecyclerView area = pick(showcase, "Torino");
        assertTrue(listShows(area, "Divano tre posti"));
        assertTrue(listShows(area, "Smart TV 55 pollici 4K"));
        // Torino's list must not hold the phone, which the next pick finds under Milano.
        assertFalse(rows(area).toString().contains("iPhone 12"));

        // Picking a second area replaces the area page; pick waits for the new page's area name
        // before returning its list.
        area = pick(showcase, "Milano");
        assertTrue(listShows(area, "iPhone 12 64GB"));
        assertFalse(rows(area).toString().contains("Divano"));
    }

    @Test
    public void areaSearchNoResultAndBackToMostInteresting() {
        MainActivity main = Screens.startSignedIn("mario", "password1");
        main.findViewById(R.id.navigation_showcase).performClick();
        ShowcaseFragment showcase = shown(main.getActive().getChildFragmentManager(), ShowcaseFragment.class);
        shown(showcase.getChildFragmentManager(), MostInterestingFragment.class);
        RecyclerView area = pick(showcase, "Torino");
        assertTrue(listShows(area, "Smart TV"));

        View page = areaPage(showcase).requireView();
        search(page, "divano");
        // Waiting on both conditions makes sure the old rows are gone, not just that the sofa
        // appeared.
        assertTrue(Backend.waitFor(() -> !rows(area).toString().contains("Smart TV") && rows(area).toString().contains("Divano tre posti")));
        search(page, "frigorifero");
        // A query with no match shows the no-result view inside the area page.
        assertTrue(Backend.waitFor(() -> page.findViewById(R.id.showcase_noresult).getVisibility() == View.VISIBLE));

        ShowcaseSelector selector = showcase.requireView().findViewById(R.id.explore_showcase_selector);
        selector.getIcon().performClick();   // drops the area
        // Dropping the area must remove the area page, clear the selector's area and leave the
        // most-interesting page resumed.
        assertTrue(Backend.waitFor(() -> areaPage(showcase) == null && selector.getGeoArea() == null
                && showcase.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MostInterestingFragment && f.isResumed())));
    }

    private static void search(View page, String text) {
        // Submits through the editor's search action, as the keyboard key does.
        EditText field = page.findViewById(R.id.velvetor_searchview_edittext);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens the area sheet from the selector, taps the area's row; the area's showcase list. */
    private static RecyclerView pick(ShowcaseFragment showcase, String name) {
        ShowcaseSelector selector = showcase.requireView().findViewById(R.id.explore_showcase_selector);
        // The selector's text opens the sheet; its icon, by contrast, drops the area.
        selector.getTextView().performClick();
        GeoAreasBottomSheetDialog sheet = shown(showcase.getChildFragmentManager(), GeoAreasBottomSheetDialog.class);
        RecyclerView areas = Screens.find(sheet.requireView(), RecyclerView.class);
        assertTrue(listShows(areas, name));
        areas.getChildAt(Screens.rowIndex(areas, name)).performClick();
        // The wait covers the sheet's round trip: the selector text is updated and a resumed page
        // shows the same area, which rules out the previous area's page.
        assertTrue(Backend.waitFor(() -> name.equals(selector.getTextView().getText().toString())
                && areaPage(showcase) != null && areaPage(showcase).getGeoArea().desc.equals(name)));
        // This list sits in LoadingRecyclerView, a different wrapper class from the one the
        // most-interesting page uses.
        return ((LoadingRecyclerView) areaPage(showcase).requireView().findViewById(R.id.showcase_single_recycler)).getRecyclerView();
    }

    private static ShowcaseAreaFragment areaPage(ShowcaseFragment showcase) {
        for (Fragment f : showcase.getChildFragmentManager().getFragments()) {
            // Only a resumed fragment with a view counts, so a page being replaced or detached is
            // skipped; the first match is returned.
            if (f instanceof ShowcaseAreaFragment && f.getView() != null && f.isResumed()) return (ShowcaseAreaFragment) f;
        }
        // null means no area page is showing.
        return null;
    }
}
