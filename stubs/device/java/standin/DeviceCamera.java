// Stand-in for the phone's cameras under Robolectric: a back camera (id 0, sensor at 90 degrees)
// and a front camera (id 1, at 270), whose parameters list colour effects, zoom and 4:3 sizes
// as a phone's do (Robolectric's own camera lists none of these), and refuse values they don't list.
package standin;

import android.hardware.Camera;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private int displayOrientation;

    public static void install() {
        ShadowCamera.clearCameraInfo();
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /**
     * The display orientation belongs to the open camera, not to its sensor's CameraInfo.
     */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Like a phone's camera, refuses a focus mode or colour effect that its parameters don't list.
     */
    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        // Only the focus mode and colour effect are checked here; a phone's camera also refuses a
        // preview size, picture size or zoom that its parameters don't list.
        if (!listed(parameters.getSupportedFocusModes(), parameters.getFocusMode())
                || !listed(parameters.getSupportedColorEffects(), parameters.getColorEffect())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    private static boolean listed(List<String> values, String value) {
        return value == null || values != null && values.contains(value);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("effect-values") == null) {
            parameters.set("effect-values", "none,mono,negative,solarize,sepia,aqua");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "60");
            parameters.set("zoom", "0");
            parameters.set("preview-size-values", "1920x1080,1440x1080,640x480");
            parameters.set("picture-size-values", "4000x3000,1920x1080");
        }
        return parameters;
    }
}
