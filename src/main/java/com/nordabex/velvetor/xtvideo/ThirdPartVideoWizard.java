/*
 * Lets the user paste a Vimeo or YouTube link or id, checks that it points to a playable video,
 * previews it, and hands the confirmed video to a caller-supplied callback. `newInstance` stores
 * the source type and callback in static fields that every instance reads. Input events (paste,
 * the Go key, or a tap outside the field) call `validationVideoInput`. For Vimeo it runs local URL
 * checks and two chained Volley requests on a worker thread; for YouTube it calls `YoutubeAPI`.
 * Every result goes through `processResponse`, which moves to the main thread and then updates the
 * button, validation icon and player. Pressing the add button passes the last found video to the
 * callback and pops the fragment stacks back to the sell screen.
 */
package com.nordabex.velvetor.xtvideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.sell.SellActivity;
import com.nordabex.velvetor.ui.sell.SellFragment;
import com.nordabex.velvetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for one third-party source, either Vimeo or YouTube, chosen when it is created; it
 * also implements `VideoClickCallback` so its own add button can reuse `onVideoClick`.
 */
public class ThirdPartVideoWizard extends VideoWizardFragment implements VideoClickCallback {
    /**
     * Static, so each call to `newInstance` replaces the callback for every live instance of this
     * fragment.
     */
    private static VideoClickCallback mCallback;
    /**
     * Static and also copied into the arguments; `onDestroy` sets it to null and `onViewCreated`
     * restores it from the arguments when it is null.
     */
    private static XTVideo.VideoSourceType videoSourceType;

    public static final String TAG = ThirdPartVideoWizard.class.getSimpleName();

    /**
     * Assigned only in `showPlayer`, so it holds the last video that passed validation; the add
     * button sends whatever is here.
     */
    private XTVideo video;
    private LottieAnimationView animationView;
    private AppCompatTextView textView;
    private VideoPlayerInterface playerVideo;
    private ViewGroup playerContainer;
    private AppCompatImageView validationIcon;

    private AppCompatButton mButton;
    /**
     * Text as of the previous edit, used by the text watcher to tell a paste from typing.
     */
    private String prevInput = "";
    /**
     * Input string of the most recent validation result; a tap outside the field skips validation
     * when the text still equals it.
     */
    private String lastCheckedVideoID = "";

    /**
     * Rejects any type other than Vimeo or Youtube with `IllegalArgumentException`. The callback
     * is kept only in the static field, while the type is kept both statically and in the argument
     * bundle.
     */
    public static ThirdPartVideoWizard newInstance(XTVideo.VideoSourceType videoSourceType, @NonNull VideoClickCallback videoClickCallback) {
        if (videoSourceType != XTVideo.VideoSourceType.Vimeo && videoSourceType != XTVideo.VideoSourceType.Youtube) {
            throw new IllegalArgumentException("Type must be Vimeo or Youtube");
        }
        ThirdPartVideoWizard.mCallback = videoClickCallback;
        ThirdPartVideoWizard.videoSourceType = videoSourceType;
        ThirdPartVideoWizard fragment = new ThirdPartVideoWizard();
        Bundle args = new Bundle();
        args.putSerializable("videoSourceType", videoSourceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return AnimationUtils.loadAnimation(activity, R.anim.slide_x_in);
        } else {
            return AnimationUtils.loadAnimation(activity, R.anim.slide_x_out);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.third_part_video_wizard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the type only when the static field was cleared, for example by `onDestroy`; a
        // non-null value set by another `newInstance` call is kept as it is.
        if (videoSourceType == null && getArguments() != null) {
            videoSourceType = (XTVideo.VideoSourceType) getArguments().getSerializable("videoSourceType");
        }

        //set back listener
        view.findViewById(R.id.tpv_back).setOnClickListener(e -> activity.onBackPressed());

        //populate
        Resources mResources = VelveTorApplication.getAppContext().getResources();
        ImageView image = view.findViewById(R.id.tpv_image);
        View info = view.findViewById(R.id.tpv_info);
        TextView description = view.findViewById(R.id.tpv_description);
        ViewGroup inputContainer = view.findViewById(R.id.tpv_input_container);
        ViewGroup.MarginLayoutParams inputContainerParams = (ViewGroup.MarginLayoutParams) inputContainer.getLayoutParams();

        AppCompatTextView title = view.findViewById(R.id.tpv_title);
        animationView = view.findViewById(R.id.tpv_player_container_animationview);
        textView = view.findViewById(R.id.tpv_player_container_textview);

        // Vimeo previews in the ExoPlayer view and YouTube in the YouTube player view; both are
        // cast to `VideoPlayerInterface` so later code can drive either one the same way.
        playerVideo = videoSourceType == XTVideo.VideoSourceType.Vimeo ?
                (VideoPlayerInterface) view.findViewById(R.id.tpv_player_container_exoplayer) :
                (VideoPlayerInterface) view.findViewById(R.id.tpv_player_container_ytplayer);
        title.setText(ThirdPartVideoWizard.videoSourceType == XTVideo.VideoSourceType.Vimeo ?
                VelveTorApplication.getAppContext().getResources().getString(R.string.vimeo) :
                VelveTorApplication.getAppContext().getResources().getString(R.string.youtube));
        mButton = (AppCompatButton) view.findViewById(R.id.tpv_button_add);
        // The click reads `video` when it fires, not when the listener is set, so it sends the
        // most recent validated video.
        mButton.setOnClickListener(ev -> onVideoClick(video));
        validationIcon = (AppCompatImageView) view.findViewById(R.id.tpv_validation_icon);

        // The Vimeo help box gets a title, one image and two messages placed above and below it;
        // the YouTube box gets only a title and one text message.
        info.setOnClickListener(ev -> {
            InfoFragment infoFragment;
            if (videoSourceType == XTVideo.VideoSourceType.Vimeo) {
                String vimeoTitle = getString(R.string.vimeo).toUpperCase();

                List<Integer> idImages = new ArrayList<>();
                idImages.add(R.drawable.img_vimeo_infobox);

                List<CharSequence> messages = new ArrayList<>();
                messages.add(getResources().getText(R.string.insert_vimeo_info_box_message_above_image));
                messages.add(getResources().getText(R.string.insert_vimeo_info_box_message_below_image));
                infoFragment = InfoFragment.newInstance(vimeoTitle, null, idImages, messages, null);
            } else {
                infoFragment = InfoFragment.newInstance(getString(R.string.youtube).toUpperCase(), getText(R.string.insert_youtube_info_box_message), null, null);
            }
            Utils utils = new Utils();
            utils.showInfo(infoFragment, this);
        });

        // Sets the logo, description and input top margin for each source; only Vimeo shows the
        // extra description view.
        switch (videoSourceType) {
            case Vimeo:
                image.setImageDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.ic_vimeo, VelveTorApplication.getAppContext().getTheme()));
                description.setText(getString(R.string.vc_insert_vimeo_description));
                inputContainerParams.topMargin = (int) mResources.getDimension(R.dimen.vimeo_top_margin_input);
                view.findViewById(R.id.tpv_description_extra).setVisibility(View.VISIBLE);
                break;
            case Youtube:
                image.setImageDrawable(ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.ic_youtube, VelveTorApplication.getAppContext().getTheme()));
                description.setText(getString(R.string.vc_insert_youtube_description));
                inputContainerParams.topMargin = (int) mResources.getDimension(R.dimen.youtube_top_margin_input);
                break;
        }
        // Assigns the params back so the changed top margin takes effect on the next layout.
        inputContainer.setLayoutParams(inputContainerParams);
        EditText input = view.findViewById(R.id.tpv_input);
        input.setHint(videoSourceType == XTVideo.VideoSourceType.Youtube ?
                getString(R.string.vc_insert_youtube_field_placeholder) :
                getString(R.string.vc_insert_vimeo_field_placeholder));

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action starts validation; returning false leaves the event to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    validationVideoInput(input.getText().toString());
                }
                return false;
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Math.abs(prevInput.length() - s.length()) > 2 && s.length() > 6 && prevInput.length() < s.length()) {
                    validationVideoInput(s.toString());
                }
                // Updated after every change, including ones that did not trigger validation, so
                // the next comparison is against the latest text.
                prevInput = s.toString();

            }
        });
        view.findViewById(R.id.tpv_click_interceptor).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs only on the first touch while the input has focus; a touch inside the
                // input's on-screen rectangle is ignored so editing can go on.
                if (event.getAction() == MotionEvent.ACTION_DOWN && input.isFocused()) {
                    Rect viewRect = new Rect();
                    input.getGlobalVisibleRect(viewRect);

                    if (!viewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        input.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // Avoids a second identical request when the user just dismisses the
                        // keyboard after a paste has already been validated.
                        if (!input.getText().toString().equals(lastCheckedVideoID)) {
                            validationVideoInput(input.getText().toString());
                        }
                    }

                }
                // Returning false lets the touch continue to the views underneath.
                return false;
            }
        });
        playerContainer = view.findViewById(R.id.player_container);
    }

    /**
     * Falls back to the application context when the fragment is detached, so the result handlers
     * always get a non-null context. A non-empty input shows the container and loading animation,
     * then starts validation. An empty or null input hides the container and disables the button.
     */
    private void validationVideoInput(@Nullable String videoId) {
        Context context;
        if (getContext() == null) {
            context = VelveTorApplication.getAppContext();
        } else {
            context = getContext();
        }
        if (videoId != null && !videoId.isEmpty()) {
            playerContainer.setVisibility(View.VISIBLE);
            showLoading(context);
            hideKeyboard();
            switch (videoSourceType) {
                case Vimeo:
                    // Vimeo validation runs on a new thread, so its early rejections call back off
                    // the main thread; `processResponse` moves them back.
                    new Thread(() -> {
                        validateVimeoVideo(videoId, (found, isHttps) -> processResponse(found, isHttps, context, videoId));
                    }).start();
                    break;
                case Youtube:
                    // YouTube validation never reports the https flag, so a failed YouTube check
                    // always shows the "not valid" message.
                    new YoutubeAPI(videoId, (found) -> processResponse(found, false, context, videoId));
                    break;
                default:
                    break;
            }
        } else {
            // `enableButton` with a context shows the failure icon, and the line after hides it
            // again, so an empty input leaves no icon.
            playerContainer.setVisibility(View.GONE);
            enableButton(context, false);
            validationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Posts to the main looper because callers may run on the worker thread. It records the input
     * as checked before the views change, so a later tap outside with the same text does nothing.
     */
    private void processResponse(boolean found, boolean isHttps, Context context, String videoId) {
        new Handler(Looper.getMainLooper()).post(() -> {

            this.lastCheckedVideoID = videoId;
            enableButton(context, found);
            if (found) {
                showPlayer(context, videoId);
            } else {
                showNoResult(context, isHttps);
            }
        });
    }

    /**
     * Passes a null context so the validation icon is not changed while loading. The aspect ratio
     * is set in a posted task because the container was just made visible and may not have a
     * measured width yet.
     */
    private void showLoading(Context context) {
        enableButton(null, false);
        ((View) playerVideo).setVisibility(View.GONE);
        animationView.setVisibility(View.VISIBLE);
        animationView.playAnimation();
        textView.setVisibility(View.GONE);
        playerContainer.post(() -> {
            setPlayerAspectRatio(playerContainer, 16, 9);
            playerContainer.setBackgroundColor(context.getResources().getColor(R.color.black));
        });
    }

    /**
     * Builds a new `XTVideo` from the raw input and the current static type, then binds it to the
     * player with this fragment's lifecycle. Tapping the player cover opens it full screen in a
     * child dialog.
     */
    private void showPlayer(Context context, String videoId) {
        this.video = new XTVideo(videoId, ThirdPartVideoWizard.videoSourceType);
        playerVideo.setVideo(this.video);
        playerVideo.setLifecycle(getLifecycle());
        playerVideo.setOnClickCoverListener((player) -> VideoFullScreenDialog.newInstance(player).show(getChildFragmentManager(), VideoFullScreenDialog.class.getName()));
        ((View) playerVideo).setVisibility(View.VISIBLE);
        animationView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        playerContainer.post(() -> {
            playerContainer.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            setPlayerAspectRatio(playerContainer, 16, 9);
        });
    }

    private void showNoResult(Context context, boolean isHttps) {
        // The second flag is true only when the Vimeo link failed the https check, which selects
        // the "not secure" message; every other failure shows "not valid".
        String message = isHttps ? context.getString(R.string.vc_resource_is_not_secure_message) : context.getString(R.string.vc_resource_is_not_valid_message);
        textView.setText(message);
        Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
            ((View) playerVideo).setVisibility(View.GONE);
            animationView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            playerContainer.post(() -> {
                setPlayerAspectRatio(playerContainer, 16, 9);
                playerContainer.setBackgroundColor(context.getResources().getColor(R.color.black));
            });
        });
    }

    /**
     * Sets the height from the current width, using integer division. For example, width 1080 with
     * 16:9 gives 1080 * 9 / 16 = 607. A width of 0 before layout gives height 0, which is why
     * callers post this to run after layout.
     */
    private void setPlayerAspectRatio(ViewGroup player, int width, int height) {
        ViewGroup.LayoutParams params = player.getLayoutParams();
        params.height = (player.getWidth() * height) / width;
        player.setLayoutParams(params);
    }

    /**
     * The validation icon changes only when a context is given: success when enabled, failure when
     * not. The button is always set enabled or disabled, with alpha 1 or 0.5.
     */
    private void enableButton(@Nullable final Context context, boolean enable) {
        if (context != null) {
            final Drawable icon = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), enable ? R.drawable.ic_validation_success : R.drawable.ic_validation_failure, VelveTorApplication.getAppContext().getTheme());
            Client.getInstance().getLastActivityDisplayed().runOnUiThread(() -> {
                validationIcon.setVisibility(View.VISIBLE);
                validationIcon.setImageDrawable(icon);
            });
        }
        final float alpha = enable ? 1.f : 0.5f;
        mButton.setEnabled(enable);
        mButton.setAlpha(alpha);
    }

    /**
     * Fire this when you get a confirmed video connected to the third part supplier
     *
     * @param video {@link XTVideo}
     */
    @Override
    public void onVideoClick(XTVideo video) {
        // Inside `SellActivity`, passes the video to the stored callback and pops the parent
        // manager's back stack to id 0 without the inclusive flag.
        if (activity instanceof SellActivity) {
            mCallback.onVideoClick(video);
            getParentFragmentManager().popBackStack(0, 0);
        } else {
            // Any host other than `SellActivity` is treated as `MainActivity`; its active root
            // fragment owns the child stack that contains the sell screen.
            RootFragment rootFragment = ((MainActivity) getActivity()).getActive();


            List<Fragment> childFragments = ((MainActivity) activity).getActive().getChildFragmentManager().getFragments();
            // Looks for the last `SellFragment` among all children but the final one, and defaults
            // to 1 when none is found. For example, with children [A, SellFragment, B, this] the
            // loop checks indexes 0 to 2 and picks 1.
            int index = 1;
            for (int j = 0; j < childFragments.size() - 1; j++) {
                if (childFragments.get(j) instanceof SellFragment) {
                    index = j;
                }
            }

            // The callback runs before the pop, while the sell screen is still on the stack.
            mCallback.onVideoClick(video);
            // Pops the root's child back stack down to the SellFragment's entry.
            popBackStackTo(rootFragment.getChildFragmentManager(), childFragments, index);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static type is cleared here; a recreated instance reads it back from its arguments
        // when it creates its view.
        ThirdPartVideoWizard.videoSourceType = null;
    }

    /**
     * Reports whether the video can be used, plus a second flag that is true only for the
     * non-https rejection.
     */
    private interface VimeoCallback {
        void onVimeoRequestResult(boolean videoExist, boolean videoIsHttps);
    }

    /**
     * Rejects in order of cost: URL syntax, https scheme, a `vimeo.com` authority, a last path
     * segment, and digits in that segment. Only then does it probe the media and make network
     * calls. Each rejection reports false, and all but the scheme check report a second flag of
     * false.
     */
    private void validateVimeoVideo(String linkVideo, @NonNull final VimeoCallback callBack) {
        if (!URLUtil.isValidUrl(linkVideo)) {
            callBack.onVimeoRequestResult(false, false);
            return;
        }
        Uri uri = Uri.parse(linkVideo);
        if (!Uri.parse(linkVideo).getScheme().equals("https")) {
            callBack.onVimeoRequestResult(false, true);
            return;
        }
        if (!uri.getAuthority().contains("vimeo.com")) {
            callBack.onVimeoRequestResult(false, false);
            return;
        }
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment == null) {
            callBack.onVimeoRequestResult(false, false);
            return;
        }
        // Collects every run of digits in the last segment but uses only the first. For example,
        // the segment `76979871` gives id 76979871.
        Matcher matcher = Pattern.compile("(\\d+)").matcher(lastSegment);
        List<String> groups = new ArrayList<>();
        while (matcher.find()) {
            groups.add(matcher.group());
        }

        if (!groups.isEmpty()) {
            final int idVideo = Integer.parseInt(groups.get(0));
            try {
                // Any exception while building a media source for the link counts as not found,
                // before any request is sent.
                XTExoPlayer.getMediaSource(getContext(), linkVideo);
            } catch (Exception e) {
                callBack.onVimeoRequestResult(false, false);
                return;
            }
            // The API base URL and access token come from the application metadata; the base URL
            // is joined directly with `videos/`, so it has to end with a slash.
            final String apiUrl = VelveTorApplication.getApplicationMetadata().getString("VIMEO_API_URL");
            final String token = VelveTorApplication.getApplicationMetadata().getString("VIMEO_ACCESS_TOKEN");
            RequestQueue requestQueue = Client.getInstance().getRequestQueue();
            //must get Content-Type from the response header
            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, linkVideo,
                    response -> {
                        // Second request, sent only after the first succeeds: looks up the numeric
                        // id through the API's `videos/{id}` endpoint.
                        String videoApiUrl = apiUrl + "videos/" + idVideo;
                        JsonObjectRequest jsonObjectRequest =
                                new JsonObjectRequest(Request.Method.GET, videoApiUrl,
                                        new JSONObject(),
                                        videoResponse -> {
                                            try {
                                                // A live stream counts as not found, and any other
                                                // video counts as found.
                                                boolean streaming = false;
                                                // Each level is checked with `optJSONObject` first,
                                                // so missing `embed`, `badges` or `live` objects
                                                // leave `streaming` false. A `live` object without a
                                                // boolean `streaming` value throws `JSONException`
                                                // and is reported as not found.
                                                if (videoResponse.optJSONObject("embed") != null) {
                                                    JSONObject embed = videoResponse.getJSONObject("embed");
                                                    if (embed.optJSONObject("badges") != null) {
                                                        JSONObject badges = embed.getJSONObject("badges");
                                                        if (badges.optJSONObject("live") != null) {
                                                            JSONObject live = badges.getJSONObject("live");
                                                            streaming = live.getBoolean("streaming");
                                                        }
                                                    }
                                                }
                                                callBack.onVimeoRequestResult(!streaming, false);
                                            } catch (JSONException e) {
                                                callBack.onVimeoRequestResult(false, false);
                                                e.printStackTrace();
                                            }
                                        },
                                        error -> {
                                            callBack.onVimeoRequestResult(false, false);
                                            Log.e(TAG, error.getMessage(), error);
                                        })
                                {
                                    @Override
                                    public Map<String, String> getHeaders() {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("Content-Type", "application/json");
                                        // Sends the metadata token with a `basic` authorization
                                        // scheme on the API request.
                                        params.put("Authorization", "basic " + token);
                                        return params;
                                    }
                                };
                        requestQueue.add(jsonObjectRequest);

                    },
                    error -> {
                        // A failure of the first request, including the content-type rejection
                        // from `parseNetworkResponse`, reports not found and skips the API call.
                        error.printStackTrace();
                        callBack.onVimeoRequestResult(false, false);
                    }
            );
            requestQueue.add(stringRequest);
        } else {
            callBack.onVimeoRequestResult(false, false);
        }
    }


    /**
     * String request that fails unless the response declares a video content type, so the link
     * must serve media directly.
     */
    private class CustomStringRequest extends StringRequest {
        private final String CONTENT_TYPE = "Content-Type";

        public CustomStringRequest(int method, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        /**
         * With no method given, Volley's `StringRequest` uses GET.
         */
        public CustomStringRequest(String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The headers are copied into a JSONObject, with the content type key matched in any
            // case and stored as "Content-Type".
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                headers.put(CONTENT_TYPE.equalsIgnoreCase(entry.getKey()) ? CONTENT_TYPE : entry.getKey(), entry.getValue());
            }
            JSONObject json = new JSONObject(headers);
            // A response without any content type header is turned into an error and goes to the
            // error listener.
            if (!json.has(CONTENT_TYPE)) {
                return Response.error(new VolleyError(new IllegalArgumentException()));
            }
            try {
                String headerContent = json.getString(CONTENT_TYPE);
                // Matches on the substring `video/`. For example, `video/mp4` passes, while
                // `text/html; charset=utf-8` is rejected.
                if (!headerContent.contains("video/")) {
                    return Response.error(new VolleyError(new IllegalArgumentException()));
                }
            } catch (JSONException e) {
                return Response.error(new VolleyError(e));
            }
            // Only after the header checks pass does the default parsing decode the body into a
            // string for the listener.
            return super.parseNetworkResponse(response);
        }
    }

    /**
     * Does nothing when no view in the activity has focus, because there is then no window token
     * to hide the keyboard from.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
