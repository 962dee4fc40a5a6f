package stub.device;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's camcorder on the Robolectric host, which has no camera: a shadow of
 * MediaRecorder (declared in src/test/resources/robolectric.properties) keeping Robolectric's own
 * recorder states and settings, whose stop() leaves at the path given to setOutputFile the clip a
 * camera would have recorded: the machine's ffmpeg (Debian's package, as the trimmer stand-in runs)
 * writes an MP4 of a test picture for as long as the recording ran on the device's clock (at most
 * the maximum duration set), at the video size and frame rate set (else the camera's preview size
 * and 30 frames a second), with a silent sound track when an audio source was set. stop() in any
 * other state throws, as a phone's recorder does. The camera itself is Robolectric's ShadowCamera
 * (its parameters give the preview size).
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {

    private long startedAt;
    private boolean withSound;

    @Override
    @Implementation
    protected void setAudioSource(int source) {
        super.setAudioSource(source);
        withSound = true;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in state " + getState());
        super.stop();
        if (getOutputPath() == null) return;
        long millis = SystemClock.uptimeMillis() - startedAt;
        if (getMaxDuration() > 0) millis = Math.min(millis, getMaxDuration());
        int width = getVideoWidth(), height = getVideoHeight();
        Camera camera = getCamera();
        if (width <= 0 && camera != null) {
            Camera.Size preview = camera.getParameters().getPreviewSize();
            width = preview.width;
            height = preview.height;
        }
        int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        String seconds = String.valueOf(millis / 1000.0);
        List<String> ffmpeg = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=" + rate));
        if (withSound) ffmpeg.addAll(List.of("-f", "lavfi", "-i", "anullsrc", "-shortest"));
        ffmpeg.addAll(List.of("-pix_fmt", "yuv420p", "-f", "mp4", getOutputPath()));
        try {
            Process run = new ProcessBuilder(ffmpeg).redirectErrorStream(true).start();
            String log = new String(run.getInputStream().readAllBytes());
            if (run.waitFor() != 0) throw new RuntimeException("stop failed: ffmpeg could not write " + getOutputPath() + ": " + log);
        } catch (IOException e) {
            throw new RuntimeException("stop failed: ffmpeg could not run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
