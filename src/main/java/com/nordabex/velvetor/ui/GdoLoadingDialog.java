/*
 * Shows a loading dialog that plays a Lottie animation from a raw JSON resource, patched to the
 * campaign logo bitmap's size and tinted with the theme colours. onCreate reads the theme and
 * screen width, and setCampaign has to be called before the view is created, since onViewCreated
 * reads the campaign's logo key. At each loop boundary, onAnimationRepeat either pauses and hands
 * control to a one-shot loop-end listener, or, once setPullToRefreshListener has been called,
 * pauses and shows a pull-to-refresh hint. Dragging that hint scrubs the animation frames, and the
 * release decides whether the refresh listener fires. The flags isRequestToRefresh and
 * isFirsLogoLoopEnd and the shared animatorSet carry state between these callbacks.
 */
package com.nordabex.velvetor.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.model.GdoCampaign;
import com.nordabex.velvetor.big_player.ui.GdoActivity;
import com.nordabex.velvetor.big_player.ui.custom_view.XTSwipeLayout;
import com.nordabex.velvetor.utils.XTBitmapCache;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GdoLoadingDialog extends DialogFragment {

    /**
     * Prefix of the Lottie cache key; the logo size is appended, so a 200x100 logo caches under
     * "_lottie200x100" and differently sized logos never share a parsed composition.
     */
    private final String CACHE_LOTTIE_KEY ="_lottie";

    /**
     * Distance in touch coordinates that onUp compares against when deciding whether a release
     * re-arms the hint or triggers the refresh.
     */
    private final float REFRESH_START_POINT = 50f;

    private LottieAnimationView lottieAnimationView;
    private GdoCampaign gdoCampaign;
    private GdoThemeManager.GdoLoader themeLogo;
    private TextView pullToRefresh;
    private AppCompatImageView pullToRefreshArrow;
    private RelativeLayout lottieAnimationViewContainer;
    private XTSwipeLayout swipeRefreshLayout;
    private RequestRefreshListener refreshListener;
    /**
     * Bounce animation for the arrow, built once in animatePullToRefresh and restarted on later
     * calls; cancelling it at Lottie start stops its self-restarting loop.
     */
    final AnimatorSet animatorSet = new AnimatorSet();

    private int widthScreen;
    /**
     * Last frame of the composition, captured when playback starts, used as the frame shown at
     * zero drag while scrubbing.
     */
    private int endFrame;

    /**
     * Set after a loop ends with no refresh pending, so a loop-end listener registered late is
     * called back at once.
     */
    private boolean isFirsLogoLoopEnd = false;
    private boolean isRequestToRefresh = false;
    private LogoLoopListener listener;


    public static GdoLoadingDialog newInstance() {
        return new GdoLoadingDialog();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering uses the default transition; leaving always fades out.
        return enter  ? super.onCreateAnimation(transit, enter, nextAnim) :  AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog's content is set, which happens later in the DialogFragment
        // lifecycle.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoadingDialog);
        // Theme and screen width are filled only when hosted by GdoActivity; the colour getters
        // read themeLogo and the container height uses widthScreen, so both depend on this branch.
        if(getActivity()!= null && getActivity() instanceof GdoActivity) {
            themeLogo = ((GdoActivity) getActivity()).getGdoThemeManager().getThemeLogo();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            widthScreen = size.x;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gdo_loading_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads gdoCampaign, so setCampaign must already have been called; the logo is looked up
        // in the bitmap cache by its key.
        final Bitmap bitmapLogo = XTBitmapCache.getInstance().getBitmap(gdoCampaign.getLogoKey());
        pullToRefresh = view.findViewById(R.id.gdo_refresh_text);
        lottieAnimationView = view.findViewById(R.id.gdo_lottie_animation);
        lottieAnimationViewContainer = view.findViewById(R.id.gdo_lottie_animation_container);
        pullToRefreshArrow = view.findViewById(R.id.gdo_refresh_arrow);
        swipeRefreshLayout = view.findViewById(R.id.gdo_logo_swipe_layout);
        swipeRefreshLayout.setBackgroundColor(getBackgroundColorTheme());
        pullToRefresh.setTextColor(getColorLogoTheme());
        pullToRefreshArrow.setColorFilter(getColorLogoTheme());
        // Cleared so a recreated view waits for a new first loop before reporting loop end.
        isFirsLogoLoopEnd = false;
        String json = readRawResource(R.raw.loader_circle);
        try {
            // validates the raw json before handing it to the json path parser
            new JSONObject(json);
            // Every image asset requested by the composition is served the same logo bitmap.
            lottieAnimationView.setImageAssetDelegate(new ImageAssetDelegate() {
                @Override
                public Bitmap fetchBitmap(LottieImageAsset asset) {
                    return bitmapLogo;
                }
            });
            Configuration configuration = Configuration.defaultConfiguration();
            // Line breaks are removed before parsing into a mutable document that JsonPath can
            // edit in place.
            Object doc = configuration.jsonProvider().parse(json.replaceAll("\\r","").replaceAll("\\n",""));
            DocumentContext ctxBefore = JsonPath.parse(doc);

            // The image asset's declared size is set to the bitmap's real size so the logo is laid
            // out at its own dimensions.
            ctxBefore.set("$.assets[?(@.id=='image_0')].w", bitmapLogo.getWidth());
            ctxBefore.set("$.assets[?(@.id=='image_0')].h", bitmapLogo.getHeight());

            // Anchor of the logo layer is moved to the bitmap centre; with integer division a
            // 201x100 logo gives (100, 50).
            ctxBefore.set("$.assets[?(@.id=='comp_1')].layers[?(@.nm=='logo')].ks.a.k[0]", bitmapLogo.getWidth()/2);
            ctxBefore.set("$.assets[?(@.id=='comp_1')].layers[?(@.nm=='logo')].ks.a.k[1]", bitmapLogo.getHeight()/2);

            // The composition's own size is read back to keep its aspect ratio.
            int widthAnim = ctxBefore.read("$.w");
            int heightAnim = ctxBefore.read("$.h");

            // Multiplies before dividing so integer math keeps precision: a 1080 wide screen and a
            // 500x300 composition give a 648 high container.
            lottieAnimationViewContainer.getLayoutParams().height = widthScreen * heightAnim / widthAnim;
            lottieAnimationViewContainer.requestLayout();

            json = ctxBefore.jsonString();

            lottieAnimationView.setAnimationFromJson(json, CACHE_LOTTIE_KEY + bitmapLogo.getWidth() + "x" + bitmapLogo.getHeight());
            lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Captures the end frame for scrubbing and stops any running arrow bounce once
                    // playback starts.
                    endFrame = (int)lottieAnimationView.getComposition().getEndFrame();
                    animatorSet.cancel();
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // Each loop boundary decides: a pending refresh request takes priority over
                    // reporting loop end.
                    if(isRequestToRefresh){
                        lottieAnimationView.pauseAnimation();
                        isRequestToRefresh = false;
                        presentPullToRefresh();
                    }else{
                        isFirsLogoLoopEnd = true;
                        // With no listener yet the animation keeps looping; the flag set above
                        // lets setLogoLoopListener respond immediately later.
                        if(listener == null) {
                            return;
                        }
                        listener.onLoopEnd();
                        // The listener is one-shot, so later loops do not call it again.
                        listener = null;
                        lottieAnimationView.pauseAnimation();
                    }
                }
            });

            // One tint filter is shared by the circle fill, both dots and the line stroke; the
            // trailing "**" matches every descendant under each path.
            SimpleColorFilter filter = new SimpleColorFilter(getColorLogoTheme());
            KeyPath keyPath = new KeyPath("Circle", "Fill 1", "**");
            LottieValueCallback<ColorFilter> callback = new LottieValueCallback<>(filter);
            lottieAnimationView.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback);

            keyPath = new KeyPath("Line_Dots","Dot","Fill 1", "**");
            callback = new LottieValueCallback<>(filter);
            lottieAnimationView.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback);

            keyPath = new KeyPath("Line_Dots", "Dot 2", "Fill 1", "**");
            callback = new LottieValueCallback<>(filter);
            lottieAnimationView.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback);

            keyPath = new KeyPath("Line_Dots", "Line", "Shape 1", "Stroke 1", "**");
            callback = new LottieValueCallback<>(filter);
            lottieAnimationView.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback);

        } catch (JSONException e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Ignored until the view exists; otherwise it only arms the flag, so the hint appears at the
     * next loop boundary, not immediately.
     */
    public void setPullToRefreshListener(RequestRefreshListener listener){
        if(pullToRefresh == null || lottieAnimationView == null){
            return;
        }
        isRequestToRefresh = true;
        this.refreshListener = listener;
    }

    private void presentPullToRefresh(){
        animatePullToRefresh(1);
        swipeRefreshLayout.setOnPullListener(new XTSwipeLayout.OnPullListener() {
            @Override
            public void onPull(float firstPos, float startTouch, float endTouch) {
                // Fraction dragged equals |firstPos − startTouch| / |endTouch − startTouch|, and
                // the frame goes back from endFrame by that share: start 100, end 300, firstPos
                // 150, endFrame 120 gives 25% and frame 90.
                float endStartGap = endTouch - startTouch;
                float gap = -1/endStartGap;
                float percentDrag = Math.abs(gap * (firstPos - startTouch) * 100);
                float newFrame =  endFrame - endFrame * percentDrag/100;
                lottieAnimationView.pauseAnimation();
                lottieAnimationView.setFrame((int)newFrame);
            }

            @Override
            public void onUp(float firstPos, float EndTouch) {
                // Playback resumes on every release, whichever branch follows.
                lottieAnimationView.resumeAnimation();
                // When firstPos is below EndTouch minus 50, the request is re-armed so the hint
                // reappears next loop; otherwise the hint fades and the refresh listener fires
                // once.
                if(firstPos < EndTouch - REFRESH_START_POINT){
                    isRequestToRefresh = true;
                }else{
                    animatePullToRefresh(0);
                    if(refreshListener == null) {
                        return;
                    }
                    refreshListener.onRefresh();
                    refreshListener = null;
                    // Removing the pull listener stops further drags from scrubbing the animation
                    // after the refresh.
                    swipeRefreshLayout.setOnPullListener(null);
                }
            }
        });
    }

    /**
     * Fades text and arrow to the given alpha over 500 ms; when the arrow fade ends, the bounce
     * set is started, built on the first call and reused after that.
     */
    private void animatePullToRefresh(float alpha){
        if(pullToRefresh == null || pullToRefreshArrow == null){
            return;
        }
        pullToRefresh.animate()
                .alpha(alpha)
                .setDuration(500)
                .start();

        pullToRefreshArrow.animate()
                .alpha(alpha)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(!animatorSet.getChildAnimations().isEmpty()){
                            animatorSet.start();
                            return;
                        }
                        ValueAnimator animator1 = ObjectAnimator.ofFloat(pullToRefreshArrow, "translationY", 0, 10);
                        animator1.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator1.setDuration(400);
                        animator1.setRepeatMode(ValueAnimator.INFINITE);

                        ValueAnimator animator2 = ObjectAnimator.ofFloat(pullToRefreshArrow, "translationY", 10, 0);
                        animator2.setInterpolator(new DecelerateInterpolator());
                        animator2.setDuration(400);
                        animator2.setRepeatMode(ValueAnimator.INFINITE);

                        // Each cycle waits 400 ms, moves the arrow down 10 then back up over 400
                        // ms each.
                        animatorSet.setStartDelay(400);
                        animatorSet.play(animator1).before(animator2);
                        animatorSet.addListener(new Animator.AnimatorListener() {
                            // Tracks whether this run was cancelled; onAnimationEnd restarts the
                            // set otherwise, which is what keeps the bounce going until the Lottie
                            // start listener cancels it.
                            private boolean canceled;

                            @Override
                            public void onAnimationStart(Animator animation) {
                                canceled = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if(!canceled) {
                                    animation.start();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                canceled = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animatorSet.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Reads a raw resource through the application context, so it does not need the fragment to be
     * attached.
     */
    private String readRawResource(int id){
        return readStream(VelveTorApplication.getAppContext().getResources().openRawResource(id));
    }

    private String readStream(InputStream stream) {
        // With the beginning-of-input delimiter, next() returns the whole stream as one token; an
        // empty stream yields an empty string.
        java.util.Scanner s = new java.util.Scanner(stream).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }

    private void showError() {
        //TODO mostrare messaggio di errore
    }

    /**
     * Must be called before the view is created, because onViewCreated reads the logo key from it.
     */
    public void setCampaign(@NonNull GdoCampaign campaign){
        gdoCampaign = campaign;
    }

    public interface LogoLoopListener{
        void onLoopEnd();
    }

    public interface RequestRefreshListener{
        void onRefresh();
    }

    /**
     * Tint comes from the theme string; a null or unparseable value falls back to the accent
     * colour.
     */
    private int getColorLogoTheme(){
        int defaultColorInt =VelveTorApplication.getAppContext().getResources().getColor(R.color.colorAccent);
        if(themeLogo.tint_color == null){
            return defaultColorInt;
        }
        try {
            return Color.parseColor(themeLogo.tint_color);
        }catch (IllegalArgumentException ex){
            Log.e(getClass().getSimpleName(), "string cannot be parsed in color");
            return defaultColorInt;
        }
    }

    /**
     * Background comes from the theme string; a null or unparseable value falls back to
     * transparent.
     */
    private int getBackgroundColorTheme(){
        int defaultColorInt =VelveTorApplication.getAppContext().getResources().getColor(android.R.color.transparent);
        if(themeLogo.background_color == null){
            return defaultColorInt;
        }
        try {
            return Color.parseColor(themeLogo.background_color);
        }catch (IllegalArgumentException ex){
            Log.e(getClass().getSimpleName(), "string cannot be parsed in color");
            return defaultColorInt;
        }
    }

    /**
     * If the first loop already ended, the listener is called now and not kept; otherwise it waits
     * for the next loop boundary.
     */
    public void setLogoLoopListener(LogoLoopListener logoLoopListener){
        listener = logoLoopListener;
        if(isFirsLogoLoopEnd){
            listener = null;
            logoLoopListener.onLoopEnd();
        }
    }

    /**
     * Reports false until the view has been created.
     */
    public boolean isAnimated(){
        if(lottieAnimationView == null) return false;
        return lottieAnimationView.isAnimating();
    }


}
