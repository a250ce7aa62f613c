package info.codecheck.android.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The live picture of a camera (the old Camera API): starts the preview when its surface is ready
 * and stops it when the surface goes. The JPEG quality applies to the next picture taken.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera camera;

	public CameraPreview(Activity activity, Camera camera) {
		super(activity);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	public void setJpegQuality(int quality) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setJpegQuality(quality);
		camera.setParameters(parameters);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			// A released camera shows no picture.
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			camera.stopPreview();
		} catch (RuntimeException e) {
			// already released
		}
	}
}
