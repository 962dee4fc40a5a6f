package com.velvetor.jessui;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvetor.jessui.builder.utilities.UISchema;
import com.velvetor.jessui.renderer.DefaultRenderer;
import com.velvetor.jessui.renderer.Prova2;

import java.util.HashMap;
import java.util.Map;

/**
 * Sample setup that registers a custom checkbox control with the renderer.
 */
public class Sample extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        DefaultRenderer controlBuilder = new DefaultRenderer();
        Map controls = new HashMap<>();
        // The Checkbox key is mapped to Prova2, so the controls map handed to the renderer points
        // checkbox controls at that subclass.
        controls.put(UISchema.Controls.Checkbox, controlBuilder.getKotlinClass(Prova2.class));
        // The map must be filled before it is passed to setControlsMap.
        controlBuilder.setControlsMap(controls);
    }
}
