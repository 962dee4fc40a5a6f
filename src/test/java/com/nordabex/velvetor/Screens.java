package com.nordabex.velvetor;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.home.ExploreFragment;
import com.nordabex.velvetor.ui.home.ExploreListFragment;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test support: reading what a screen shows, as a person would, and finding what it opened. */
public final class Screens {

    private Screens() {
    }

    /** MainActivity signed in as a seeded user, its explore tab built (the map, with the list behind it). */
    public static MainActivity startSignedIn(String username, String password) {
        Backend.signIn(username, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Backend.waitFor(() -> main.getActive() instanceof ExploreFragment
                && main.getActive().getChildFragmentManager().getFragments().size() == 2));
        return main;
    }

    /** Switches the explore tab to its list (the toolbar's List) and returns the list's rows. */
    public static RecyclerView exploreList(MainActivity main) {
        ExploreFragment explore = (ExploreFragment) main.getActive();
        explore.toggleFragment();
        Fragment list = explore.getChildFragmentManager().findFragmentByTag(ExploreListFragment.class.getName());
        return ((VelvetorLoadingRecyclerView) list.requireView().findViewById(R.id.home_list_recycler)).getRecyclerView();
    }

    /** The texts of a list's rows, laid out as on a phone screen. */
    public static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /** Every text under a view, in layout order. */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    public static boolean listShows(RecyclerView list, String text) {
        return Backend.waitFor(() -> rows(list).stream().anyMatch(r -> r.contains(text)));
    }

    public static int rowIndex(RecyclerView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        throw new AssertionError(text + " not in " + rows);
    }

    /** The first view of a class under root (root included). */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a fragment of that class in the manager and returns the last one. */
    public static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        assertTrue("no " + type.getSimpleName(), Backend.waitFor(() -> fm.getFragments().stream().anyMatch(type::isInstance)));
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; ; i--) if (type.isInstance(fragments.get(i))) return type.cast(fragments.get(i));
    }

    /** The fragment on top of the current tab. */
    public static Fragment top(MainActivity main) {
        List<Fragment> fragments = main.getActive().getChildFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** A private field's value (the app keeps some views and managers to itself). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
