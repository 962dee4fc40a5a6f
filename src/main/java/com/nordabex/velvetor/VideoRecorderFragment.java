/*
 * Records a clip of up to ten seconds from the back camera into a SurfaceView preview, shows the
 * elapsed seconds, and passes the chosen clip to a static VideoClickCallback. onResume and each
 * record tap call reset, which reopens the camera and restarts the preview; startRecording
 * configures a MediaRecorder on that camera and starts the timer Runnable; stopRecording, called
 * on tap, on timeout or in onStop, ends the clip and shows Confirm and Cancel. Confirm either
 * sends the DCIM file straight to the callback or, when FFmpeg is supported, opens the trimmer on
 * a cached temporary file. The trimmer's result then comes back through the launcher registered in
 * onAttach. mCamera, mRecorder, isRecording and the timer fields are shared by all these paths.
 */
package com.nordabex.velvetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torlevel.vd_trimmer.utils.CompressOption;
import com.torlevel.vd_trimmer.utils.TrimVideo;
import com.torlevel.vd_trimmer.utils.TrimmerUtils;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.PrivateAuthActivity;
import com.nordabex.velvetor.model.XTVideo;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.xtvideo.FullScreenVideoWizardFragment;
import com.nordabex.velvetor.xtvideo.VideoChoiceWizard;
import com.nordabex.velvetor.xtvideo.VideoClickCallback;
import com.nordabex.velvetor.xtvideo.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nl.bravobit.ffmpeg.FFmpeg;

public class VideoRecorderFragment extends FullScreenVideoWizardFragment implements SurfaceHolder.Callback, OrientationManager.OrientationListener, MediaRecorder.OnInfoListener {
    private final String TAG = VideoRecorderFragment.class.getSimpleName();
    private VideoChoiceWizard parent;
    private final int IDEAL_VIDEO_PROFILE_W = 1280;
    private final int IDEAL_VIDEO_PROFILE_H = 720;
    /**
     * Milliseconds (10000 = 10 s); the timer Runnable and MediaRecorder.setMaxDuration both use it
     * as the recording limit.
     */
    private final int MAX_VIDEO_DURATION = 10000;
    /**
     * Static, so every instance shares the callback passed to the latest newInstance call; both
     * the direct confirm path and the trimmer result deliver through it.
     */
    private static VideoClickCallback mCallback;

    private AppCompatTextView tvCancel, tvConfirm, tvTimer;
    private AppCompatImageView btnRecord;
    private MediaRecorder mRecorder;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera mCamera;
    private OrientationManager orientationManager;
    private String video_path;
    private PrivateAuthActivity privateAuthActivity;

    // Video Trimmer
    ActivityResultLauncher<Intent> intentActivityResultLauncher;
    /**
     * Read once per instance; it picks the recorder output (cache temp file or DCIM path), whether
     * stopRecording rescans the gallery, and which confirm branch runs.
     */
    private final boolean isFFmpegSupported = FFmpeg.getInstance(VelveTorApplication.getAppContext())
            .isSupported();

    private Handler timerHandler = new Handler();
    /**
     * startTime is the uptime when the clip started, timeInMillis the time since then,
     * timeSwapBuff the time carried over from earlier stopTimer calls, and updateTime their sum as
     * shown on screen.
     */
    private long startTime = 0L, timeInMillis = 0L, timeSwapBuff = 0L, updateTime = 0L;
    /**
     * Runs on the main-thread Handler and reposts itself until the limit is reached, so the label
     * keeps refreshing while the clip records.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {

            timeInMillis = SystemClock.uptimeMillis() - startTime;

            if (timeInMillis < MAX_VIDEO_DURATION) {
                updateTime = timeSwapBuff + timeInMillis;

                // Example: updateTime 7450 gives secs 7, which is padded to "07" and shown as
                // "00:00:07".
                int secs = (int) (updateTime / 1000);
                int mins = secs / 60;
                secs %= 60;
                int milliseconds = (int) (updateTime % 1000);

                String secondsString;
                if (secs < 10) {
                    secondsString = "0" + secs;
                } else {
                    secondsString = String.valueOf(secs);
                }

                tvTimer.setText("00:00:" + secondsString);

                // A zero delay puts the Runnable back on the queue for the next turn of the
                // message loop, which keeps the label live without a fixed tick.
                timerHandler.postDelayed(this, 0);
            }
            else {
                // 10 seconds of recording reached
                // Update layout variables for the user UX and stop the recording
                tvTimer.setText("00:00:10");
                // Stopping here cancels the Runnable through stopTimer, so no further reposts
                // happen.
                stopRecording();
            }
        }
    };
    /**
     * Decides whether a tap on the record button starts or stops; it is set only after start()
     * succeeds and is cleared first thing in stopRecording.
     */
    private boolean isRecording = false;
    
    public VideoRecorderFragment() {

    }

    /**
     * The Bundle stays empty; the callback is kept in the static field, not in the arguments.
     */
    public static VideoRecorderFragment newInstance(VideoClickCallback callback) {
        VideoRecorderFragment fragment = new VideoRecorderFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        mCallback = callback;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered in onAttach so the launcher already exists when Confirm starts the trimmer.
        // Only RESULT_OK with non-null data is handled: the trimmed file is rescanned into the
        // gallery and wrapped as an XTVideo for the callback; a cancel does nothing.
        intentActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri resultUri = Uri.parse(TrimVideo.getTrimmedVideoPath(data));

                            VideoUtils.syncSystemVideoGallery(resultUri.getPath());
                            mCallback.onVideoClick(VideoUtils.makeXTVideo(resultUri));
                        }
                    }
                });
    }

    public void setParent(VideoChoiceWizard parent) { this.parent = parent; }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While detached, getActivity() is null, so the last displayed activity from Client
        // supplies the context for loading the slide animation.
        Activity activity;
        if (getActivity() == null) {
            activity = Client.getInstance().getLastActivityDisplayed();
        }
        else {
            activity = getActivity();
        }
        if (enter)
            return AnimationUtils.loadAnimation(activity, R.anim.slide_x_in);
        else
            return AnimationUtils.loadAnimation(activity, R.anim.slide_x_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // The same fallback applies here; the cast needs the host to be a PrivateAuthActivity,
        // which later shows toasts and sends the gallery broadcast.
        if (getActivity() == null) {
            privateAuthActivity = (PrivateAuthActivity) Client.getInstance().getLastActivityDisplayed();
        } else {
            privateAuthActivity = (PrivateAuthActivity) getActivity();
        }

        // Enabled here and disabled in onDestroyView; startRecording reads its current orientation
        // to set the video's orientation hint.
        orientationManager = new OrientationManager(privateAuthActivity, SensorManager.SENSOR_DELAY_NORMAL, this);
        orientationManager.enable();

        return inflater.inflate(R.layout.video_record_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any clip and frees the camera while the fragment is off screen; onResume calls
        // reset, which opens the camera again.
        stopRecording();
        if (mCamera != null) {
            mCamera.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (orientationManager != null) {
            orientationManager.disable();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hides Confirm and Cancel, zeroes the timer and reopens the camera each time the fragment
        // returns.
        reset();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvCancel = view.findViewById(R.id.video_record_fragment_textview_cancel);
        tvConfirm = view.findViewById(R.id.video_record_fragment_textview_confirm);
        tvTimer = view.findViewById(R.id.video_record_fragment_textview_timer);
        btnRecord = view.findViewById(R.id.video_record_fragment_image_record);
        setTimerTopMarginWithCutouts(tvTimer);

        surfaceView = view.findViewById(R.id.video_record_fragment_surfaceview);
        // Opened at once so surfaceCreated has a camera to configure; onResume follows and reset
        // replaces it with a fresh one.
        mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        surfaceHolder = surfaceView.getHolder();
        // Registering the callback makes surfaceCreated apply the orientation and start the
        // preview once the surface exists.
        surfaceHolder.addCallback(this);

        // Cancel discards the clip and returns to the idle state. When FFmpeg is supported the
        // clip was written to the cache file instead, so the file at video_path may not exist,
        // which the exists() check covers.
        tvCancel.setOnClickListener(v -> {
            // Ignore clicks while the button is hidden
            if (tvCancel.getVisibility() == View.GONE) {
                return;
            }

            if (video_path != null) {
                File file = new File(video_path);
                if (file.exists()) file.delete();
            }
            reset();
        });

        tvConfirm.setOnClickListener(v -> {

            // Without FFmpeg the clip at video_path is already final and goes to the callback
            // unchanged.
            if (!isFFmpegSupported) {
                // Confirm the video for uploading and send back to the fragment receiver
                XTVideo xtVideo = new XTVideo();
                xtVideo.setSource(video_path);
                xtVideo.setSourceType(XTVideo.VideoSourceType.Cloudinary);

                mCallback.onVideoClick(xtVideo);
                return;
            }

            // FFmpeg is supported, so the temporary video is passed to the trimmer
            Uri temporaryVideoSource = Uri.parse(VelveTorApplication.getAppContext().getCacheDir().getPath() + "/videoTemp.mp4");
            // If no size can be read, the 720 x 720 defaults below are used instead.
            int[] videoWidthHeight = TrimmerUtils.getVideoWidthHeight(Client.getInstance().getLastActivityDisplayed(), temporaryVideoSource);

            // Define initial video sizes
            int width = 720;
            int height = 720;

            // Get the video sizes from the recorded video
            if (videoWidthHeight != null && videoWidthHeight.length == 2) {

                width = videoWidthHeight[0]; // width of the video
                height = videoWidthHeight[1]; // height of the video
            }

            // Whether the video must be scaled down to a lower HD resolution
            boolean isResolutionHD = false;

            // Clips above the lower HD resolution get target sizes from VideoUtils and a compress
            // option; the rest only get an accurate cut, with no compression.
            if (!VideoUtils.hasLowerHDResolution(width, height)) {

                // Update new Video Sizes
                int[] resolutionLowerHD = VideoUtils.getResolutionLowerHD(width, height);
                width = resolutionLowerHD[0];
                height = resolutionLowerHD[1];

                isResolutionHD = true;
            }

            TrimVideo.ActivityBuilder activityBuilder = TrimVideo.activity(temporaryVideoSource.toString());
            if (isResolutionHD) {
                activityBuilder.setCompressOption(new CompressOption(30, "1M", width, height));

            }
            else {
                // Just choose the video and do not perform any compression
                activityBuilder.setAccurateCut(true);
            }

            activityBuilder.start(this, intentActivityResultLauncher);

            // Confirm stays disabled after the trimmer starts so a second tap cannot launch it
            // again; enableButton is public for turning it back on.
            enableButton(false);
        });

        // Before each new clip, reset gives a fresh camera and zeroed timer. An IOException from
        // prepare() releases the recorder and leaves isRecording false.
        btnRecord.setOnClickListener(v -> {
            if (!isRecording) {
                try {
                    reset();
                    startRecording();

                } catch (IOException e) {
                    mRecorder.release();
                    e.printStackTrace();
                }
            }
            else {
                stopRecording();
            }
        });
    }

    /**
     * On API 28 and later the timer is placed 20 px below the bottom of the first cutout rect; for
     * example, a cutout ending at 80 px gives a top margin of 100 px. With no cutout the layout
     * margin is kept.
     */
    private void setTimerTopMarginWithCutouts(AppCompatTextView tvTimer) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.P) {
            // DISPLAY CUTOUTS
            DisplayCutout displayCutout = Client.getInstance().getLastActivityDisplayed().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            // Fullscreen without any cutouts
            if (displayCutout == null) {
                return;
            }

            List<Rect> r = displayCutout.getBoundingRects();

            // Bounds of the first cutout
            Rect cutout = r.get(0);

            // Change the Layout Parameters of the timer
            ViewGroup.MarginLayoutParams tvTimerLayoutParams = (ViewGroup.MarginLayoutParams) tvTimer.getLayoutParams();
            tvTimerLayoutParams.setMargins(tvTimerLayoutParams.leftMargin, cutout.bottom + 20, tvTimerLayoutParams.rightMargin, tvTimerLayoutParams.bottomMargin);
            tvTimer.setLayoutParams(tvTimerLayoutParams);
        }
    }

    /**
     * The order follows the MediaRecorder state machine: sources first, then profile or format and
     * encoders, then preview, output and limits, then prepare() and start(). The free-space check
     * runs before any file or recorder is created, and a low-space toast returns early with
     * nothing set up.
     */
    private void startRecording() throws IOException {

        if (!canRegisterVideo()) {
            Toast.makeText(privateAuthActivity, R.string.not_enough_memory_available, Toast.LENGTH_LONG).show();
            return;
        }

        if (mCamera == null) {
            mCamera = Camera.open();
        }

        File videoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Gives a path such as DCIM/Velvetor/VelvetorVideo_<millis>.mp4; the leading slash is why
        // video_path is built by plain string joining.
        String videoName = "/VelvetorVideo_" + System.currentTimeMillis() + ".mp4";

        File sdCardDirectory = new File(videoDirectory.getAbsolutePath() + "/Velvetor");

        if (!sdCardDirectory.exists()) { // create directory to save files

            sdCardDirectory.mkdirs();
        }

        File videoFile = new File(sdCardDirectory, videoName);

        video_path = sdCardDirectory + videoName;

        mRecorder = new MediaRecorder();

        // The profile is read from camera parameters while the camera is locked to this process;
        // unlock() must come next so MediaRecorder can take the camera through setCamera.
        mCamera.lock();
        Integer mediaRecorderProfile = getMediaRecorderProfile(mRecorder);
        mCamera.unlock();

        mRecorder.setCamera(mCamera);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

        // With no matching profile, the container and encoders are set one by one; otherwise
        // setProfile sets them together, along with the size and bitrates.
        if (mediaRecorderProfile == null) {
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } else {
            mRecorder.setProfile(CamcorderProfile.get(mediaRecorderProfile));
        }

        mRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        // With FFmpeg the clip goes to the shared cache file for the trimmer to process; without
        // it, it goes straight to the DCIM file.
        mRecorder.setOutputFile(isFFmpegSupported ?
                VelveTorApplication.getAppContext().getCacheDir().getPath() + "/videoTemp.mp4" : video_path);
        mRecorder.setMaxDuration(MAX_VIDEO_DURATION);

        // The hint is stored in the MP4 so players rotate the clip to match how the device was
        // held; 90 degrees is used when no orientation is known.
        if (orientationManager != null && orientationManager.getScreenOrientation() != null) {
            switch (orientationManager.getScreenOrientation()) {
                case PORTRAIT:
                    mRecorder.setOrientationHint(90);
                    break;
                case REVERSED_LANDSCAPE:
                    mRecorder.setOrientationHint(180);
                    break;
                case REVERSED_PORTRAIT:
                    mRecorder.setOrientationHint(270);
                    break;
                case LANDSCAPE:
                    mRecorder.setOrientationHint(0);
                    break;
            }
        }
        else {
            mRecorder.setOrientationHint(90);
        }

        mRecorder.prepare();
        mRecorder.start();

        // The timer starts only after start() returns, so the label follows the actual recording.
        startTimer();

        isRecording = true;

        // The square drawable marks the button as "stop" while recording.
        Drawable drawable = ResourcesCompat.getDrawable(
                VelveTorApplication.getAppContext().getResources(),
                R.drawable.ic_red_square_white_outline,
                VelveTorApplication.getAppContext().getTheme());

        btnRecord.setBackground(drawable);
    }


    /**
     * Clearing isRecording first means the next tap starts a new clip even if stopping fails. This
     * method does nothing until a recorder has been created.
     */
    private void stopRecording() {
        isRecording = false;
        if (mRecorder != null) {

            Drawable drawable = ResourcesCompat.getDrawable(
                    VelveTorApplication.getAppContext().getResources(),
                    R.drawable.ic_red_circle_white_outline,
                    VelveTorApplication.getAppContext().getTheme());

            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded,
                // for example when it is called right after start(); the catch below handles that
                // case.
                mRecorder.stop();
                stopTimer();

                mRecorder.release();
                mCamera.release();

                // The FFmpeg path rescans the gallery later, in the trimmer result handler, for
                // the trimmed file.
                if (!isFFmpegSupported) {
                    refreshGallery(new File(video_path));
                }

                tvConfirm.setVisibility(View.VISIBLE);
                tvCancel.setVisibility(View.VISIBLE);

                btnRecord.setBackground(drawable);
            } catch (RuntimeException e) {
                // A failed stop under one second resets the UI for a new attempt; longer failures
                // are only logged.
                if (timeInMillis < 1000) {
                    stopTimer();
                    reset();
                    btnRecord.setBackground(drawable);
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface only becomes usable here, so the preview cannot start earlier.
        setupSurfaceHolder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Any RuntimeException, for example from a camera already released in onStop, is only
            // logged.
            mCamera.stopPreview();
            mCamera.release();
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * uptimeMillis does not count deep sleep, so the elapsed time tracks the foreground recording.
     */
    private void startTimer(){
        startTime = SystemClock.uptimeMillis();
        timerHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Adds the last segment into timeSwapBuff; for example, stopping at 4200 ms leaves
     * timeSwapBuff at 4200 until reset zeroes it.
     */
    private void stopTimer(){
        timeSwapBuff += timeInMillis;
        timerHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Called from onResume and before each recording, so every clip starts from 00:00:00 with a
     * freshly opened back camera and a running preview.
     */
    private void reset(){
        tvConfirm.setVisibility(View.GONE);
        tvCancel.setVisibility(View.GONE);
        tvTimer.setText("00:00:00");
        updateTime = 0L;
        timeSwapBuff = 0L;
        timeInMillis = 0L;
        startTime = 0L;

        releaseCamera();
        mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        setupSurfaceHolder();
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    /**
     * Orientation comes from the resource configuration: anything other than landscape gets a
     * 90-degree display orientation and rotation, landscape gets 0. An IOException while attaching
     * the preview is only logged.
     */
    private void setupSurfaceHolder(){
        Camera.Parameters parameters = mCamera.getParameters();

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // PORTRAIT
            parameters.set("orientation", "portrait");
            mCamera.setDisplayOrientation(90);
            parameters.setRotation(90);
        } else {
            // LANDSCAPE
            parameters.set("orientation", "landscape");
            mCamera.setDisplayOrientation(0);
            parameters.setRotation(0);
        }
        mCamera.setParameters(parameters);

        try {
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the widest and narrowest sizes (height breaks ties) and an exact 1280x720 match.
     * Example: {1920x1080, 1280x720, 640x480} gives QUALITY_720P; {800x600, 640x480} gives
     * QUALITY_HIGH; {1920x1080, 1280x960} matches no rule and returns null. A null return makes
     * startRecording set the encoders by hand.
     */
    private Integer getMediaRecorderProfile(MediaRecorder mRecorder) {
        List<Camera.Size> videoSizes = null;

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            videoSizes = parameters.getSupportedVideoSizes();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // getSupportedVideoSizes can return null, and reading the parameters can throw; both cases
        // fall back to manual encoder setup.
        if (videoSizes == null){
            return null;
        }

        // The first and last entries are only starting points; the loop below finds the real
        // extremes whatever the list order.
        Camera.Size sizeMax = videoSizes.get(0);
        Camera.Size sizeMin = videoSizes.get(videoSizes.size() -1);
        Camera.Size sizeHD = null;

        for (Camera.Size size : videoSizes) {
            if (size.width > sizeMax.width)
                sizeMax = size;
            else if (size.width == sizeMax.width && size.height > sizeMax.height)
                sizeMax = size;

            if (size.width < sizeMin.width)
                sizeMin = size;
            else if (size.width == sizeMin.width && size.height < sizeMin.height)
                sizeMin = size;

            if (size.width == IDEAL_VIDEO_PROFILE_W && size.height == IDEAL_VIDEO_PROFILE_H)
                sizeHD = size;
        }

        if (sizeHD != null) {
            return CamcorderProfile.QUALITY_720P;
        }
        else if (sizeMax.width < IDEAL_VIDEO_PROFILE_W) {
            return CamcorderProfile.QUALITY_HIGH;

        }
        else if (sizeMax.width > IDEAL_VIDEO_PROFILE_W && sizeMin.width > IDEAL_VIDEO_PROFILE_W) {
            return CamcorderProfile.QUALITY_LOW;
        }

        return null;
    }

    /**
     * Asks the media scanner to index the new file so it appears in gallery apps.
     */
    private void refreshGallery(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        privateAuthActivity.sendBroadcast(intent);
    }

    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
        }
    }

    /**
     * Setting the field to null lets startRecording's null check reopen a camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * No case does anything; orientation only matters through the manager's current value, which
     * startRecording reads.
     */
    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        switch (screenOrientation) {
            case PORTRAIT: {

                break;
            }
            case REVERSED_LANDSCAPE: {

                break;
            }
            case REVERSED_PORTRAIT: {

                break;
            }
        }
    }

    /**
     * Treats the recorder's max-duration notice like the ten-second timer and stops the clip.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // max video duration reached
            stopRecording();
        }
    }

    /**
     * Measures free space in MiB on the DCIM volume. Example: 4096-byte blocks times 10000 free
     * blocks is 40,960,000 bytes, or 39 MiB, which is enough; exactly 30 MiB is refused.
     */
    public boolean canRegisterVideo() {

        File dirMemory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        StatFs stat = new StatFs(dirMemory.getPath());

        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        long megAvailable = bytesAvailable / 1024 / 1024;

        // Do not register any video if the user has 30MB or less available
        int MEMORY_THRESHOLD = 30;
        return megAvailable > MEMORY_THRESHOLD;
    }

    /**
     * Only the Confirm button is affected.
     */
    public void enableButton(boolean canEnableButton) {
        tvConfirm.setEnabled(canEnableButton);
    }
}
