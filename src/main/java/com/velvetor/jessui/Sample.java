package com.velvetor.jessui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvetor.jess.Jess;
import com.velvetor.jess.json.JSON;
import com.velvetor.jessui.builder.utilities.UISchema;
import com.velvetor.jessui.renderer.DefaultRenderer;
import com.velvetor.jessui.renderer.SampleCheckbox;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sample setup that registers a custom checkbox control with the renderer and shows the form of
 * assets/jessui_sample.json through it.
 */
public class Sample extends AppCompatActivity {
    private DefaultRenderer controlBuilder;
    private JessUiFragment form;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controlBuilder = new DefaultRenderer();
        Map controls = new HashMap<>();
        // The Checkbox key is mapped to SampleCheckbox, so the controls map handed to the renderer
        // points checkbox controls at that subclass.
        controls.put(UISchema.Controls.Checkbox, controlBuilder.getKotlinClass(SampleCheckbox.class));
        // The map must be filled before it is passed to setControlsMap.
        controlBuilder.setControlsMap(controls);

        form = new JessUiFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
    }

    /**
     * The form shows a build only while it is resumed, so the schema is handed over once it is
     * (the first time: from then on the renderer knows its fragment).
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (controlBuilder.getMainFragment() != null) return;
        try (InputStream in = getAssets().open("jessui_sample.json")) {
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            String schema = new String(buffer, StandardCharsets.UTF_8);
            form.setSchema(Jess.Companion.getSchema(this, schema, null, "", null, null), null,
                    new JSON(Collections.emptyMap()), controlBuilder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
