/*
 * A Fragment base class that holds a pop-to-roster flag, false by default, for callers to set and
 * read; nothing here acts on it.
 */
package com.nordabex.velvetor.chat.model;

import androidx.fragment.app.Fragment;

public class XTChatFragment extends Fragment {
    private boolean shouldPopToRoster = false;

    public boolean getPopToRoster() {
        return shouldPopToRoster;
    }

    public void setPopToRoster(boolean flag) {
        this.shouldPopToRoster = flag;
    }
}
