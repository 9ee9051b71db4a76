/*
 * Drives one camera preview on this surface. getBestCameraSize picks a supported size, and
 * setCamera applies it, allocates grey and colour frame buffers to match, starts the preview and
 * loads the files in listDataset into the recogniser. listDataset must therefore be filled before
 * setCamera, and each call replaces both public buffers. Passing null only detaches the display
 * and leaves releasing the camera to its owner.
 */
package com.ralnodex.visualscandemo.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.ralnodex.visualscan.NativeVisualScan;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the camera preview and holds the frame buffers and the dataset files that the camera
 * screens recognise against.
 */
public class Preview extends SurfaceView {
	/** Dataset files loaded into the recogniser when a camera is set. */
	public ArrayList<String> listDataset = new ArrayList<String>();
	/** Grey frame, one byte a pixel. */
	public ByteBuffer mFrameGray;
	/** Colour frame, four bytes a pixel. */
	public ByteBuffer mFrameARGB;

	private Camera mCamera;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Returns the supported size nearest the one asked */
	public Camera.Size getBestCameraSize(List<Camera.Size> sizes, int width, int height) {
		Camera.Size best = null;
		int bestDistance = Integer.MAX_VALUE;

		for (Camera.Size size : sizes) {
			// Distance is the sum of the width and height gaps. Asking for 640×480 among 800×600
			// (280) and 640×360 (120) picks 640×360. On a tie the earlier size stays, and an empty
			// list returns null.
			int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
			if (distance < bestDistance) {
				best = size;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** Starts the preview of the given camera at the given size; null lets go of the camera held */
	public void setCamera(Camera camera, Camera.Size size, int orientationMode) {
		if (camera == null) {
			if (mCamera != null) {
				try {
					mCamera.setPreviewDisplay(null);
				} catch (IOException e) {
					// The camera is released by its owner anyway.
				}
			}
			mCamera = null;
			return;
		}
		mCamera = camera;

		// One byte a pixel for grey and four for colour: 640×480 gives 307,200 and 1,228,800
		// bytes.
		mFrameGray = ByteBuffer.allocateDirect(size.width * size.height);
		mFrameARGB = ByteBuffer.allocateDirect(size.width * size.height * 4);

		// Every frame must have the size the buffers and the conversions are made for.
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(size.width, size.height);
		camera.setParameters(params);

		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			// Frames still arrive through the preview callback without a display.
		}
		if (orientationMode == 1) {
			camera.setDisplayOrientation(90);
		}
		camera.startPreview();

		NativeVisualScan.detectorLoadDatasets(listDataset);
	}
}
