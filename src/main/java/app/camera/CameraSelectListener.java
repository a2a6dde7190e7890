/*
 * Callback that a camera row's icon click uses to report that camera's map.
 */
package app.camera;

import java.util.Map;

public interface CameraSelectListener {
   void onCameraSelected(Map camera);
}
