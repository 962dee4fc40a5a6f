package com.nordabex.velvetor.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.nordabex.velvetor.Backend;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile tab's pages against the backend stand-in, each reached from MainActivity's profile
 * tab as a user would: the own profile, the store dashboard, edit profile and the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    @After
    public void resetSingletons() {
        Backend.resetSingletons();
    }

    private MainActivity main;

    /** Signs in, opens the profile tab and returns its page once the user is bound. */
    private View openProfile(String username, String password) {
        Backend.signIn(username, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getActive() != null, 2000);
        main.findViewById(R.id.navigation_profile).performClick();
        View profile = page(ProfileDetailFragment.class);
        assertTrue(Backend.waitFor(() -> text(profile, R.id.profile_username).equals(username)
                || text(profile, R.id.profile_username).startsWith("Negozio"), 5000));
        return profile;
    }

    /** Taps a view of the profile page and returns the page it opens. */
    private View open(int id, Class<? extends Fragment> type) {
        page(ProfileDetailFragment.class).findViewById(id).performClick();
        return page(type);
    }

    private View page(Class<? extends Fragment> type) {
        assertTrue(type.getSimpleName(), Backend.waitFor(() -> SettingsFragmentTest.page(main, type) != null, 5000));
        return SettingsFragmentTest.page(main, type);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible texts under root, laid out as on a phone screen. */
    static String texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return collect(root, new StringBuilder()).toString();
    }

    private static StringBuilder collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static boolean shows(View root, String text) {
        return Backend.waitFor(() -> texts(root).contains(text), 3000);
    }

    @Test
    public void ownProfileShowsTheUsersCountsAndBadges() {
        View profile = openProfile("mario", "password1");
        // 5 of the 6 goals: mario has no ten followers yet
        assertTrue(shows(profile, "83%"));
        assertTrue(shows(profile, "10 followers|Be followed by ten users"));
        assertEquals("2", text(profile, R.id.profile_feedback_count));
        assertEquals("2", text(profile, R.id.profile_follower_count));
        assertEquals("1", text(profile, R.id.profile_following_count));
        assertEquals(View.GONE, profile.findViewById(R.id.profile_section_store).getVisibility());
    }

    @Test
    public void storeDashboardShowsTheStatisticsOfTheStoresAdsAndDeals() {
        openProfile("negozio", "password2");
        View dashboard = open(R.id.profile_dashboard_button, DashboardFragment.class);
        // the most visited of its four ads first; one positive and one negative feedback
        assertTrue(shows(dashboard, "Most viewed ads|Smart TV 55 pollici 4K"));
        assertEquals("4", text(dashboard, R.id.dashboard_infoads_active));
        assertEquals("75 %", text(dashboard, R.id.dashboard_infoads_products_percentage));
        assertEquals("1", text(dashboard, R.id.dashboard_feedbacks_negative));
        assertEquals("7", text(dashboard, R.id.dashboard_store_info_total_calls));
        // one point per day on which the store published an ad
        LineChart trend = dashboard.findViewById(R.id.trend_chart);
        assertTrue(Backend.waitFor(() -> trend.getData() != null, 3000));
        assertEquals(4, ((LineData) trend.getData()).getDataSetByIndex(0).getEntryCount());
    }
}
