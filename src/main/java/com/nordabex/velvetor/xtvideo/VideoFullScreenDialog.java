/*
 * Shows a player full screen by moving its view, not a copy, out of its current parent into this
 * dialog, and playing it. onCreate turns on rotation and the fullscreen window flag and sets a
 * wrap-content height. onCreateView records the view's index in its parent before moving it.
 * onDestroy stops playback, restores the match-parent size and reinserts the view at that index,
 * so it depends on onCreateView having run. While the dialog lives, orientationChanged resizes the
 * view for portrait or landscape.
 */
package com.nordabex.velvetor.xtvideo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.network.Client;

public class VideoFullScreenDialog extends DialogFragment implements PrivateAuthActivity.OnOrientationChanged {

    private RelativeLayout viewContainer;
    /**
     * Static, so every dialog uses the player passed to the latest newInstance call.
     */
    private static VideoPlayerInterface mPlayer;
    /**
     * Resolved when the dialog object is constructed, from whichever activity was last displayed.
     */
    private PrivateAuthActivity privateAuthActivity = (PrivateAuthActivity) Client.getInstance().getLastActivityDisplayed();
    private int playerPosition;
    private ViewGroup parent;

    public VideoFullScreenDialog() {
    }

    public static VideoFullScreenDialog newInstance(VideoPlayerInterface player) {
        VideoFullScreenDialog fullScreenDialogFragment = new VideoFullScreenDialog();
        mPlayer = player;
        return fullScreenDialogFragment;
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenVideo;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rotation and the fullscreen flag go together; passing false in onDestroy undoes both.
        setChangeOrientationPossible(true);
        privateAuthActivity.addOnOrientationChangedListener(this);
        mPlayer.getPlayerView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    private void setChangeOrientationPossible(boolean change){
        privateAuthActivity.makePossibleChangeScreenOrientation(change);
        if (change){
            privateAuthActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            privateAuthActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.full_screen_player, container, false);
        viewContainer = view.findViewById(R.id.container);
        View playerView = mPlayer.getPlayerView();

        parent = (ViewGroup) playerView.getParent();
        // The index is kept so that onDestroy can put the view back in the same place among its
        // siblings.
        for (int i = 0; i < parent.getChildCount(); i++){
            if (parent.getChildAt(i) == playerView){
                playerPosition = i;
                break;
            }
        }
        // A view can have only one parent, so it must leave its old parent before joining this
        // container.
        parent.removeView(playerView);
        viewContainer.addView(playerView);
        mPlayer.playVideo();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setChangeOrientationPossible(false);
        mPlayer.stopVideo();
        mPlayer.getPlayerView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Emptying the container first frees the player view to be re-added to its original
        // parent.
        viewContainer.removeAllViews();
        parent.addView(mPlayer.getPlayerView(), playerPosition);
        privateAuthActivity.removeOnOrientationChangedListener(this);
    }

    @Override
    public void orientationChanged(int orientation) {
        // Portrait keeps the natural height; any other orientation fills the screen.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPlayer.getPlayerView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mPlayer.getPlayerView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
