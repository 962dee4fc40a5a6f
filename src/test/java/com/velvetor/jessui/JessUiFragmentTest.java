/*
 * Runs Robolectric tests on the Sample activity's JessUiFragment form and on a Builder used
 * directly. The helpers find a property's container by its scope URI tag in the top level of the
 * form, read the error the container shows, type into text controls, and wait for the loader to
 * hide after each change. They share the controller, sample and form fields, which only
 * startSample sets, so each form test must call it first. Picker dialogs are driven through
 * ShadowDialog. An array's own level is left, and then the form closed, by back presses so that
 * the dismiss listener receives the final instance. The last test checks the UI schema that a
 * delegate gets from a build with UI options.
 */
package com.velvetor.jessui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordabex.velvetor.Backend;
import com.velvetor.jess.Jess;
import com.velvetor.jess.json.JSON;
import com.velvetor.jess.json.JSONInterface;
import com.velvetor.jess.jsonPointer.AbsoluteJSONPointer;
import com.velvetor.jessui.builder.Builder;
import com.velvetor.jessui.builder.BuilderDelegateInterface;
import com.velvetor.jessui.builder.utilities.BuilderError;
import com.velvetor.jessui.renderer.RendererEventData;
import com.velvetor.jessui.renderer.controls.ControlContainer;
import com.velvetor.jessui.renderer.controls.VLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/**
 * The form of jessui's Sample (assets/jessui_sample.json, scope base http://localhost#), and the
 * Builder's UI options.
 */
@RunWith(RobolectricTestRunner.class)
public class JessUiFragmentTest {

    /**
     * Null until startSample runs; each test gets a new instance of the class, so nothing carries
     * over between tests.
     */
    private ActivityController<Sample> controller;
    private Sample sample;
    private JessUiFragment form;

    private void startSample() {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // by the next line.
        controller = Robolectric.buildActivity(Sample.class).setup();
        sample = controller.get();
        // The first fragment is taken as the form; the cast fails if the Sample adds another
        // fragment ahead of it.
        form = (JessUiFragment) sample.getSupportFragmentManager().getFragments().get(0);
        // The form builds asynchronously, so the test waits for the name container to appear; a
        // false result from waitFor fails the test.
        assertTrue(Backend.waitFor(() -> field("name") != null));
    }

    /** The container of a property (or null) in the form level on top. */
    private ControlContainer field(String property) {
        // Only the top level is searched, so while an array's own level is open, fields of the
        // form beneath it are not found.
        return form.getLastFragment().requireView().findViewWithTag("http://localhost#/properties/" + property);
    }

    private View control(String property) {
        // The container wraps the actual input; the tests click it, type into it or check its
        // class.
        return field(property).getControl();
    }

    /** The error a container shows, "" when none. */
    private static String error(View container) {
        TextView error = container.findViewById(R.id.container_error);
        // A hidden error view counts as no error even if it still holds old text, so callers can
        // compare with "".
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    /** Types into a text control and waits for the form to apply it. */
    private void type(View text, String value) {
        // Focus is taken before and dropped after the text is set, so the edit ends with a focus
        // change, as when a user leaves the field.
        text.requestFocus();
        ((TextView) text).setText(value);
        text.clearFocus();
        settled();
    }

    /** Waits until the build a change started is shown (the loader hides). */
    private void settled() {
        // The loader is looked up in the fragment's own view, not in the top level, so this also
        // works while an array's level is open.
        assertTrue(Backend.waitFor(() -> form.requireView().findViewById(R.id.loader).getVisibility() == View.GONE));
    }

    /**
     * DatePickerDialog and TimePickerDialog both extend android.app.AlertDialog, so this cast also
     * works for the pickers.
     */
    private static void confirm(DialogInterface dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sampleStartsAndShowsItsForm() {
        startSample();
        List<String> fields = new ArrayList<>();
        // The order of this list must match the expected list below, for example "Name:Text" for
        // the name property.
        for (String property : asList("name", "age", "newsletter", "size", "day", "hour", "tags")) {
            fields.add(((TextView) field(property).findViewById(R.id.container_title)).getText() + ":" + control(property).getClass().getSimpleName());
        }
        assertEquals(asList("Name:Text", "Age:Integer", "Newsletter:Checkbox", "Size:Selector", "Day:DateSelector", "Hour:TimeSelector",
                "Tags:PushControl"), fields);
    }

    /** The Sample re-created (rotated) with the day's and the hour's pickers open: the pickers, whose fields went with the old screen, close. */
    @Test
    public void aDatePickerOpenWhenTheSampleIsRecreatedCloses() {
        startSample();
        control("day").performClick();
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
        control("hour").performClick();
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog));
        // recreate destroys the activity and builds a new one from its saved state, which would
        // restore the picker fragments. The check passes only once the new fragment manager holds
        // neither picker.
        controller.recreate();
        assertTrue(Backend.waitFor(() -> controller.get().getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof com.velvetor.jessui.renderer.controls.DatePickerFragment
                        || f instanceof com.velvetor.jessui.renderer.controls.TimePickerFragment)));
    }

    @Test
    public void typedAndPickedValuesAndArrayItemsReachTheInstanceAndAnEmptyRequiredFieldShowsItsErrorOnSubmit() {
        startSample();
        // Submitting while name is empty must show "is Required" under it; typing a value must
        // then clear that error.
        form.triggerSubmit();
        assertTrue(Backend.waitFor(() -> "is Required".equals(error(field("name")))));
        type(control("name"), "Ada");
        assertTrue(Backend.waitFor(() -> error(field("name")).isEmpty()));

        // the pickers write JSON schema's date and time, which the schema's formats accept
        control("day").performClick();
        // Unlike the wait in the previous test, this wait is not asserted, so a missing dialog
        // fails at the cast on the next line instead.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 4, 17);
        confirm(ShadowDialog.getLatestDialog());
        settled();
        control("hour").performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        confirm(ShadowDialog.getLatestDialog());
        settled();
        // The two errors are joined, so this passes only if both are empty.
        assertEquals("", error(field("day")) + error(field("hour")));

        // tags open their own level, where the add button adds an item and an item's minus removes it
        control("tags").performClick();
        // The tags level is open once its tag finds a VLayout of items.
        assertTrue(Backend.waitFor(() -> form.getLastFragment().requireView().findViewWithTag("http://localhost#/properties/tags") instanceof VLayout));
        View add = form.getLastFragment().requireView().findViewById(R.id.floating_button);
        for (String tag : asList("red", "blue")) {
            add.performClick();
            // The items are looked up again after each add, because the new item is the last
            // child; its control is then typed into. For example, "red" goes to child 0 and "blue"
            // to child 1.
            ViewGroup items = form.getLastFragment().requireView().findViewWithTag("http://localhost#/properties/tags");
            type(((ControlContainer) items.getChildAt(items.getChildCount() - 1)).getControl(), tag);
        }
        ViewGroup items = form.getLastFragment().requireView().findViewWithTag("http://localhost#/properties/tags");
        // Removing child 0 drops "red", so the instance must hold ["blue"].
        items.getChildAt(0).findViewById(R.id.remove_button).performClick();
        settled();

        Map<String, JSONInterface> values = closeFromArray("tags");
        assertEquals("Ada", values.get("name").getString());
        assertEquals("2024-05-17", values.get("day").getString());
        // The time carries a zone suffix that depends on the default time zone, so the regex
        // accepts either Z or an offset such as +02:00.
        assertTrue(values.get("hour").getString(), values.get("hour").getString().matches("09:30:00(Z|[+-]\\d\\d:\\d\\d)"));
        assertEquals("[\"blue\"]", values.get("tags").stringify());
    }

    /** Goes back from the array's own level to the form, then closes the form; the instance it hands over. */
    private Map<String, JSONInterface> closeFromArray(String array) {
        // The lambda can only write to an effectively final holder, so the instance is passed out
        // through an AtomicReference.
        AtomicReference<JSONInterface> instance = new AtomicReference<>();
        form.setDismissListener(json -> {
            instance.set(json);
            // The listener is a Kotlin function type returning Unit, so the Java lambda must
            // return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // The first back press leaves the array's level; the wait ensures the form level is on top
        // before the second press closes the form and fires the listener.
        sample.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Backend.waitFor(() -> field(array) != null));
        sample.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Backend.waitFor(() -> instance.get() != null));
        return instance.get().getObj();
    }

    /** Waits until a dialog of the given class shows, and returns it. */
    private static <T> T shown(Class<T> type) {
        // Checking isShowing as well keeps an earlier dialog of the same class, such as one just
        // confirmed, from being returned.
        assertTrue(Backend.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedTimesWithSecondsShowAndPickedDateTimesAndTimeItemsReachTheInstance() {
        startSample();
        // The inline schema replaces the Sample's; single quotes are swapped for double quotes to
        // keep the literals short. The stored times carry 15 seconds.
        form.setSchema(Jess.Companion.getSchema(sample, ("{'$schema':'http://json-schema.org/draft-07/schema#','type':'object','properties':{"
                + "'name':{'type':'string'},'at':{'type':'string','format':'date-time'},'hour':{'type':'string','format':'time'},"
                + "'hours':{'type':'array','items':{'type':'string','format':'time'}}}}").replace('\'', '"'), null, "", null, null),
                null, new JSON("{'name':'Ada','at':'2024-05-17T09:30:15Z','hour':'09:30:15Z'}".replace('\'', '"')), null);
        // The name showing "Ada" marks the new schema and instance as rendered.
        assertTrue(Backend.waitFor(() -> "Ada".equals(((TextView) control("name")).getText().toString())));

        control("at").performClick();
        // A date-time field shows a date picker and then a time picker. June 1 (month 5) at 10:45
        // is expected as "2024-06-01T10:45:00"; the stored 15 seconds are not kept.
        shown(DatePickerDialog.class).updateDate(2024, 5, 1);
        confirm(ShadowDialog.getLatestDialog());
        shown(TimePickerDialog.class).updateTime(10, 45);
        confirm(ShadowDialog.getLatestDialog());
        settled();

        // on the array's own level, a time item keeps the time picked for it, and one whose picker is cancelled goes
        control("hours").performClick();
        assertTrue(Backend.waitFor(() -> form.getLastFragment().requireView().findViewWithTag("http://localhost#/properties/hours") instanceof VLayout));
        View add = form.getLastFragment().requireView().findViewById(R.id.floating_button);
        // Adding to an array of times opens a time picker at once. The first pick, 11:15, is kept;
        // the second picker is cancelled, and its item is removed.
        add.performClick();
        shown(TimePickerDialog.class).updateTime(11, 15);
        confirm(ShadowDialog.getLatestDialog());
        settled();
        add.performClick();
        shown(TimePickerDialog.class).cancel();
        settled();
        assertTrue(Backend.waitFor(() -> ((ViewGroup) form.getLastFragment().requireView().findViewWithTag("http://localhost#/properties/hours")).getChildCount() == 1));

        Map<String, JSONInterface> values = closeFromArray("hours");
        assertTrue(values.get("at").getString(), values.get("at").getString().matches("2024-06-01T10:45:00(Z|[+-]\\d\\d:\\d\\d)"));
        // The bracket is escaped, so the whole array must be exactly ["11:15:00" plus a zone
        // suffix].
        assertTrue(values.get("hours").stringify(), values.get("hours").stringify().matches("\\[\"11:15:00(Z|[+-]\\d\\d:\\d\\d)\"]"));
    }

    @Test
    public void builderAppliesTheUiOptionsOfAScope() {
        // No activity is started; the Builder only needs the application context.
        Context context = RuntimeEnvironment.getApplication();
        Builder builder = new Builder(Jess.Companion.getSchema(context, ("{'$schema':'http://json-schema.org/draft-07/schema#','type':'object',"
                + "'properties':{'name':{'title':'Name','type':'string'},'age':{'type':'integer'}}}").replace('\'', '"'), null, "", null, null),
                new JSON(Collections.emptyMap()), context, null);
        // Options are keyed by scope URI: name gets a label and a placeholder, and age is hidden.
        builder.setUiOptions(new JSON(("{'options':{'http://localhost#/properties/name':{'label':'Full name','placeholder':'Ada Lovelace'},"
                + "'http://localhost#/properties/age':{'hidden':true}}}").replace('\'', '"')));
        AtomicReference<JSONInterface> built = new AtomicReference<>();
        builder.setDelegate(new BuilderDelegateInterface() {
            @Override
            public void onBuildUISchema(Builder b, JSONInterface uiSchema, JSONInterface instance, Map<String, String> scopes, Map<String, String[]> errors) {
                built.set(uiSchema);
            }

            @Override
            public void onSubmit(Builder b, JSONInterface instance) {
            }

            @Override
            public void onFailBuildingUISchema(Builder b, BuilderError error) {
                // A failed build fails the test through this AssertionError, rather than leaving
                // the wait below to time out.
                throw new AssertionError(error);
            }
        });
        builder.build("", new RendererEventData[0]);
        assertTrue(Backend.waitFor(() -> built.get() != null));
        JSONInterface[] properties = built.get().navigate(new AbsoluteJSONPointer("/uiSchema/properties")).getArray();
        // Only one property is built, because age is hidden; that entry carries the label and the
        // placeholder from the options.
        assertEquals(1, properties.length);
        assertEquals("Full name", properties[0].getObj().get("label").getString());
        assertEquals("Ada Lovelace", properties[0].getObj().get("placeholder").getString());
    }
}
