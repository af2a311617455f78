package support;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

/** Builds the SessionConfiguration that CameraDevice.createCaptureSession takes from API 28 on. */
public abstract class SessionConfigs {
    /**
     * @param sessionType SessionConfiguration.SESSION_REGULAR or SESSION_HIGH_SPEED
     * @param outputs     the surfaces the session draws into
     * @param executor    where the state callback runs
     * @param callback    told when the session is configured or fails
     */
    public static SessionConfiguration create(int sessionType, List<OutputConfiguration> outputs,
            Executor executor, CameraCaptureSession.StateCallback callback) {
        return new SessionConfiguration(sessionType, outputs, executor, callback);
    }
}
