/*
 * Shows a small dialog for one PDV: its name as a title and two buttons, each of which passes the
 * PDV to its own callback and then closes the dialog. The PDV and both callbacks come from the
 * constructor and are kept for the dialog's life. onCreate fetches a button theme from the hosting
 * GdoActivity, and onViewCreated fills the title and colours it when that theme is a GdoButton.
 */
package com.nordabex.velvetor.big_player.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textview.MaterialTextView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.model.PDV;
import com.nordabex.velvetor.big_player.ui.custom_view.GdoCompatButton;

public class MapNavigationDialog extends DialogFragment implements View.OnClickListener, GdoThemeManager.IGdoThemeElements {

    /**
     * pdv and both listeners are set only by the constructor, so they are null in an instance made
     * by the no-argument constructor.
     */
    private final PDV pdv;
    private final PdvClick navClickListener;
    private final PdvClick otherClickListener;
    /**
     * Stays null when the host is not a GdoActivity, and then the title keeps the styling from the
     * layout.
     */
    private GdoThemeManager.IGdoThemeElements theme;

    /**
     * Used by the system when it re-creates the dialog. The PDV and listeners cannot be restored,
     * so onCreate closes such a dialog.
     */
    public MapNavigationDialog() {
        this(null, null, null);
    }

    public MapNavigationDialog(PDV pdv, PdvClick pdvItemClickListener, PdvClick otherClickListener) {
        this.pdv = pdv;
        this.navClickListener = pdvItemClickListener;
        this.otherClickListener = otherClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pdv == null) {
            dismiss();
            return;
        }
        if (!(getActivity() instanceof GdoActivity)) {
            return;
        }
        // The theme manager looks up themes by view, so a throwaway GdoCompatButton is built only
        // to get the theme buttons receive.
        this.theme = ((GdoActivity) getActivity()).getGdoThemeManager().getTheme(new GdoCompatButton(getContext()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.big_player_navigation, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialTextView title = view.findViewById(R.id.big_player_button_title);

        view.findViewById(R.id.big_player_button_nav).setOnClickListener(this);
        view.findViewById(R.id.big_player_button_other).setOnClickListener(this);

        title.setText(pdv.name);
        if (theme != null && theme instanceof GdoThemeManager.GdoButton) {
            GdoThemeManager.GdoButton theme = (GdoThemeManager.GdoButton) this.theme;
            setTitleBackgroundFromTheme(theme, title);
            setTitleColorFromTheme(theme, title);
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so the clicked view's id picks the callback. Any other
        // id throws IllegalStateException.
        switch (view.getId()) {
            case R.id.big_player_button_nav:
                navClickListener.onPdvClick(pdv);
                break;
            case R.id.big_player_button_other:
                otherClickListener.onPdvClick(pdv);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + view.getId());
        }
        // The dialog closes only after the callback returns, so a callback that throws leaves it
        // open.
        this.dismiss();
    }

    public interface PdvClick {
        void onPdvClick(PDV pdv);
    }


    /**
     * A null background_color keeps the layout's background. A string Color.parseColor rejects is
     * logged and also leaves it unchanged, while "#FF0000" gives opaque red.
     */
    private void setTitleBackgroundFromTheme(GdoThemeManager.GdoButton themeButton, MaterialTextView title) {
        if (themeButton.background_color == null) {
            return;
        }
        try {
            title.setBackgroundColor(Color.parseColor(themeButton.background_color));
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }

    /**
     * Follows the same null and parse-failure rules as the background, applied to the title's text
     * colour.
     */
    private void setTitleColorFromTheme(GdoThemeManager.GdoButton themeButton, MaterialTextView title) {
        if (themeButton.title_color == null) {
            return;
        }
        try {
            title.setTextColor(Color.parseColor(themeButton.title_color));
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }
}
