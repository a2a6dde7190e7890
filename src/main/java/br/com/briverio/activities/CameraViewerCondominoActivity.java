/*
 * Supplies the camera viewer's configuration source from RemoteServices.getCameras().
 */
package br.com.briverio.activities;

import app.camera.CameraViewerActivity;
import ekey.api.RemoteServices;

public class CameraViewerCondominoActivity extends CameraViewerActivity {

	@Override
	protected String getConfigSource() {
		return new RemoteServices(this).getCameras();
	}
}
