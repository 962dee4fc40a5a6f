/*
 * Offers four ways to get a video: recording with the camera, picking from the device library, or
 * handing off to a YouTube or Vimeo sub-wizard. Recording and library picks are gated by runtime
 * permission requests whose results come back through onRequestPermissionsResult. A library pick
 * returns in onActivityResult and, when FFmpeg is supported, goes through the trimmer activity
 * (compressed when above the HD limit), whose result arrives in the launcher registered in
 * onAttach. Every finished video ends in onVideoClick, which hands it to the static callback and
 * pops the back stack.
 */
package com.nordabex.velvetor.xtvideo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torlevel.vd_trimmer.utils.CompressOption;
import com.torlevel.vd_trimmer.utils.TrimVideo;
import com.torlevel.vd_trimmer.utils.TrimmerUtils;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.VideoRecorderFragment;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.RootFragment;
import com.nordabex.velvetor.lib.XTPicassoEngine;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.sell.SellActivity;
import com.nordabex.velvetor.ui.sell.SellFragment;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.List;

import nl.bravobit.ffmpeg.FFmpeg;

public class VideoChoiceWizard extends VideoWizardFragment implements VideoClickCallback {

    private View btnRecordVideo;
    private View btnChooseFromLibrary;
    private View btnYoutube;
    private View btnVimeo;

    private MyVideosFragment parent;
    private Context context;
    /**
     * Static, so it is shared by every instance and replaced by each newInstance call; the YouTube
     * and Vimeo sub-wizards and onVideoClick all deliver through it.
     */
    private static VideoClickCallback mCallback;
    private Activity activity;
    /**
     * Registered in onAttach, because the Activity Result API needs registration before the
     * fragment is started; trimmer launches in onActivityResult go through it.
     */
    ActivityResultLauncher<Intent> intentActivityResultLauncher;

    private final String TAG = "VideoChoiceWizard";

    /**
     * Stores the callback in the static field rather than on the new instance.
     */
    public static VideoChoiceWizard newInstance(VideoClickCallback callback) {
        mCallback = callback;
        return new VideoChoiceWizard();
    }

    public void setParent(MyVideosFragment parent){
        this.parent = parent;
    }

    /**
     * Slides the wizard in when entering and out when leaving.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return AnimationUtils.loadAnimation(activity, R.anim.slide_x_in);
        } else {
            return AnimationUtils.loadAnimation(activity, R.anim.slide_x_out);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_choice_wizard, container, false);
        // Falls back to the application context and the last displayed activity when the view or
        // fragment does not provide them.
        context = view.getContext() == null ? VelveTorApplication.getAppContext() : view.getContext();
        activity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();

        // The close button behaves like a back press on the host activity.
        view.findViewById(R.id.close_button).setOnClickListener(v -> activity.onBackPressed());

        btnRecordVideo = view.findViewById(R.id.record_video_container);
        btnRecordVideo.setOnClickListener(v -> {
            // Without any camera the user gets a toast and no permission is requested.
            if (!VelveTorApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                Toast.makeText(context, context.getString(R.string.video_recorder_missing_camera), Toast.LENGTH_LONG).show();
                return;
            }
            checkPermissionsForRecordVideo();
        });

        btnChooseFromLibrary = view.findViewById(R.id.library_video_container);
        btnChooseFromLibrary.setOnClickListener(v -> {
            // Disabled while the permission prompt or picker is open; onRequestPermissionsResult
            // and onActivityResult turn it back on.
            enableButton(false);
            if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                chooseFromLibrary();
            }else{
                // Request code 870 is matched in onRequestPermissionsResult to open the picker
                // once storage access is granted.
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 870);
            }
        });

        btnYoutube = view.findViewById(R.id.youtube_video_container);
        btnYoutube.setOnClickListener(v -> {
            // The sub-wizard passes its video straight to the static callback, so this fragment's
            // onVideoClick and its back-stack pop are not involved.
            ThirdPartVideoWizard youtubeWizard = ThirdPartVideoWizard.newInstance(XTVideo.VideoSourceType.Youtube, new VideoClickCallback() {
                @Override
                public void onVideoClick(XTVideo video) {
                    mCallback.onVideoClick(video);
                }
            });

            // Any host that is not a MainActivity is treated as a SellActivity.
            if (activity instanceof MainActivity){
                ((MainActivity)activity).getActive().pushFragment(youtubeWizard, true);
            } else{
                ((SellActivity)activity).pushFragment(youtubeWizard);
            }
        });

        btnVimeo = view.findViewById(R.id.vimeo_video_container);
        btnVimeo.setOnClickListener(v -> {
            ThirdPartVideoWizard vimeoWizard = ThirdPartVideoWizard.newInstance(XTVideo.VideoSourceType.Vimeo, new VideoClickCallback() {
                @Override
                public void onVideoClick(XTVideo video) {
                    mCallback.onVideoClick(video);
                }
            });

            if (activity instanceof MainActivity){
                ((MainActivity)activity).getActive().pushFragment(vimeoWizard, true);
            } else{
                ((SellActivity)activity).pushFragment(vimeoWizard);
            }
        });

        return view;
    }

    /**
     * Requests only the permissions still missing: with the camera granted but audio and storage
     * not, the request under code 1170 holds two entries; with none missing the recorder opens at
     * once.
     */
    private void checkPermissionsForRecordVideo(){
        List<String> neededPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, CAMERA) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(CAMERA);
        }
        if (ContextCompat.checkSelfPermission(context, RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(WRITE_EXTERNAL_STORAGE);
        }

        if (!neededPermissions.isEmpty()){
            String[] permissionsArray = new String[neededPermissions.size()];
            requestPermissions(neededPermissions.toArray(permissionsArray), 1170);
        }else{
            openVideoRecorder();
        }
    }

    private void openVideoRecorder(){
        // Passing this fragment as the callback makes a recorded video arrive in onVideoClick
        // here.
        VideoRecorderFragment videoRecorderFragment = VideoRecorderFragment.newInstance(this);
        videoRecorderFragment.setParent(this);

        if (activity instanceof  MainActivity){
            ((MainActivity)activity).getActive().pushFragment(videoRecorderFragment, true);
        }else{
            ((SellActivity)activity).pushFragment(videoRecorderFragment);
        }
    }

    /**
     * Video-only, single-selection picker started from this fragment, so its result returns to
     * onActivityResult under code 116.
     */
    private void chooseFromLibrary() {
        Matisse.from(this)
                .choose(MimeType.of(MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.AVI))
                .showSingleMediaType(true)
                .maxSelectable(1)
                .imageEngine(new XTPicassoEngine())
                .addFilter(new XTVideoMatisseFilters())
                .theme(R.style.XTMatisseTheme)
                .forResult(116);
    }

    private void enableButton(boolean b) {
        btnChooseFromLibrary.setEnabled(b);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-enabled for every permission result, granted or not.
        enableButton(true);

        int result;
        // An interrupted permission request delivers empty results, and then nothing is opened.
        if (grantResults.length > 0) {
            switch (requestCode){
                // library access
                case 870:
                    // Only storage was requested under 870, so the first result decides.
                    result = grantResults[0];
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        chooseFromLibrary();
                    }
                    break;
                // video recorder
                case 1170:
                    // Every requested permission must be granted; a single denial keeps the
                    // recorder closed.
                    int permissionsGranted = 1;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = 0;
                            break;
                        }
                    }
                    if (permissionsGranted == 1) {
                        openVideoRecorder();
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        intentActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled trims or results without data are ignored; otherwise the trimmed
                    // file is added to the media store and sent to onVideoClick.
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null){
                            Uri uri = Uri.parse(TrimVideo.getTrimmedVideoPath(result.getData()));
                            VideoUtils.syncSystemVideoGallery(uri.getPath());
                            onVideoClick(VideoUtils.makeXTVideo(uri));
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        enableButton(true);

        if (requestCode == 116 && resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> selected = Matisse.obtainResult(data);
            // maxSelectable(1) limits the pick to one video, but each returned uri is handled the
            // same way.
            for (Uri uri : selected){
                if (FFmpeg.getInstance(VelveTorApplication.getAppContext()).isSupported()){
                    // When the size cannot be read, 720x720 is assumed, which passes the HD check
                    // and avoids compression.
                    int videoWidth = 720;
                    int videoHeight = 720;
                    int[] resolution = TrimmerUtils.getVideoWidthHeight(Client.getInstance().getLastActivityDisplayed(), uri);
                    if (resolution != null){
                        if (resolution.length == 2){
                            videoWidth = resolution[0];
                            videoHeight = resolution[1];
                        }
                    }

                    boolean needCompression = false;
                    // 1920x1080 fails the check and is scaled to 1280x720 with compression;
                    // 1280x720 passes and only gets an accurate cut.
                    if (!VideoUtils.hasLowerHDResolution(videoWidth, videoHeight)){
                        needCompression = true;
                        int[] finalResolution = VideoUtils.getResolutionLowerHD(videoWidth, videoHeight);
                        videoWidth = finalResolution[0];
                        videoHeight = finalResolution[1];
                    }

                    TrimVideo.ActivityBuilder action = TrimVideo.activity(uri.toString());
                    if (needCompression){
                        CompressOption option = new CompressOption(30, "1M", videoWidth, videoHeight);
                        action.setCompressOption(option);
                    }else{
                        action.setAccurateCut(true);
                    }
                    // Starting through the launcher sends the trimmed result to the callback
                    // registered in onAttach.
                    action
                            .start(this, intentActivityResultLauncher);
                }else{
                    // Without FFmpeg the picked uri is used as is, untrimmed, with the Cloudinary
                    // source type.
                    onVideoClick(new XTVideo(uri.toString(), XTVideo.VideoSourceType.Cloudinary));
                }
            }
        }
    }

    @Override
    public void onVideoClick(XTVideo video) {
        RootFragment activeRoot;

        if (activity instanceof SellActivity){
            mCallback.onVideoClick(video);
            // Pops the parent manager's back stack to the entry whose id is 0, keeping that entry.
            getParentFragmentManager().popBackStack(0,0);
        } else{
            activeRoot = ((MainActivity)getActivity()).getActive();
            List<Fragment> fragments =  ((MainActivity)activity).getActive().getChildFragmentManager().getFragments();
            // Takes the index of the last SellFragment among the active root's child fragments,
            // skipping the topmost one, or 1 if there is none. Its back-stack entry is the one
            // popped back to.
            int popTo = 1;
            // For example, with [list, map, SellFragment, MyVideos, wizard], i runs from 0 to 3
            // and popTo ends at 2.
            for (int i = 0; i < fragments.size() - 1; i++){
                if (fragments.get(i) instanceof SellFragment){
                    popTo = i;
                }
            }

            mCallback.onVideoClick(video);
            popBackStackTo(activeRoot.getChildFragmentManager(), fragments, popTo);
        }
    }
}
