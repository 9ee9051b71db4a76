/*
 * Teaches the native detector new images under a label the user types, and saves them to a local
 * dataset file. onCreate opens a label prompt that only its buttons can close: an empty entry
 * prompts again and cancel closes the activity. The Add button raises a one-shot flag that the
 * next preview frame consumes, learning that frame under the label, and it also records that there
 * is unsaved work. Closing or pressing back then asks whether to save. Saving, or pressing Update,
 * writes the learned data to dataset_local.bin in the app's external downloads directory and
 * finishes. The camera is opened in onResume and released in onPause.
 */
package com.ralnodex.visualscandemo.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnodex.visualscan.NativeVisualScan;
import com.ralnodex.visualscandemo.R;
import com.ralnodex.visualscandemo.VisualScanAnalytics;
import com.ralnodex.visualscandemo.VisualScanApplication;

import java.util.List;

public class CameraLearnActivity extends Activity implements Camera.PreviewCallback, Camera.AutoFocusCallback, View.OnClickListener, View.OnTouchListener {
	private Preview mPreview;
	private int orientationMode;
	private Camera mCamera;
	private Camera.Size sizeFrame;

	private Button btnClose;
	private Button btnAdd;
    /**
     * Set once Add has been pressed and never cleared, so inputSave asks about saving instead of
     * exiting directly.
     */
    private boolean btnAddClicked;
	private Button btnUpdate;
	
	/**
	 * Label accepted in the prompt; null until the user confirms a non-empty value, and passed to
	 * detectorLearn with each learned frame.
	 */
	private String label;
	/**
	 * One-shot request set by Add and cleared by onPreviewFrame; several presses before the next
	 * frame still learn only one frame.
	 */
	private boolean learnFrame;
	private VisualScanApplication VisualScanApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_learn);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        VisualScanApp=(VisualScanApplication)getApplication();
	
		mPreview=(Preview)findViewById(R.id.camera_preview);		
		mPreview.setOnTouchListener(this);
		mPreview.setOnClickListener(this);
		
		label=null;
		sizeFrame=null;
		orientationMode=1;

		btnClose=(Button)findViewById(R.id.camera_close);
		btnClose.setOnClickListener(this);
		btnAdd=(Button)findViewById(R.id.camera_add);
		btnAdd.setOnClickListener(this);
		btnAddClicked=false;
		btnUpdate=(Button)findViewById(R.id.camera_update);
		btnUpdate.setOnClickListener(this);

		inputLabelId();
		VisualScanAnalytics.trackAppAction("startedCameraLearn");
	}

	/** Opens the camera and starts receiving preview frames */
	@Override
	protected void onResume() {
		super.onResume();

		prepareCamera();
		// Cleared after the camera reopens so that an Add pressed just before a pause is not
		// applied to frames after resume.
		learnFrame=false;
		
		// Hide and show the preview again
		mPreview.setVisibility(View.INVISIBLE);
		mPreview.setVisibility(View.VISIBLE);		
		if(mCamera!=null) mCamera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {		
		releaseCamera();

		super.onPause();
	}

	/** Returns the Camera instance */
	public Camera getCameraInstance() {
		Camera camera=null;
		
	    try {
	    	camera=Camera.open(); // Attempt to get a Camera instance
	    	Camera.Parameters params=camera.getParameters();
            List<Camera.Size> sizesPreview=params.getSupportedPreviewSizes();
            // Preview chooses the frame size from the supported sizes with 320 by 240 as the
            // target, and the learning conversion uses that width and height.
            sizeFrame=mPreview.getBestCameraSize(sizesPreview, 320, 240);
	    	camera.setParameters(params);
		} 
	    catch (Exception e) {
	    	// A failure shows a toast and returns whatever camera was assigned before it, which is
	    	// null when opening itself failed.
	    	Toast.makeText(getApplicationContext(), getString(R.string.camera_error_open), Toast.LENGTH_SHORT).show();
		}
	    
	    return camera;
	}

	/** Prepare Camera for SurfaceView */	
	protected void prepareCamera() {
		mCamera=getCameraInstance();
		if(mCamera!=null) mCamera.setPreviewCallback(this);
		mPreview.setCamera(mCamera, sizeFrame, orientationMode);
	}
	
	/** Stop the preview and release the Camera */
	protected void releaseCamera() {
		if(mCamera!=null) {
			// The Preview is detached and the frame callback cleared before stop and release, so
			// no frame reaches onPreviewFrame after release.
			mPreview.setCamera(null, null, 0);
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera=null;
		}
	}

	/** Called when autofocus completes */
	public void onAutoFocus(boolean success, Camera camera) {		
	}	

	public void onClick(View v) {
		if(v==btnClose) { // Close button
			inputSave();
		}	
		else if(v==btnAdd) { // Add button
            // This only flags the request; learning happens in onPreviewFrame when the next frame
            // arrives.
            learnFrame=true;
            btnAddClicked=true;
		}
		else if(v==btnUpdate) { // Update button
			updateDataset();
		}
	}

    /**
     * Back goes through inputSave so that learned frames are not dropped without the save prompt.
     */
    @Override
    public void onBackPressed() {
        inputSave();
    }

	/** Called when the touch event was triggered on certain View */
	public boolean onTouch(View v, MotionEvent event) {
		if(v==mPreview && mCamera!=null) {
			mCamera.autoFocus(this);
		}
		
		return false;
	}

	/** Called when a new preview frame is ready */
	public synchronized void onPreviewFrame(byte[] data, Camera camera) {
		if(learnFrame) {
			// Cleared before processing so that only this frame is learned for the current
			// request.
			learnFrame=false;
			NativeVisualScan.convertYUV420sp2GRAY(data, sizeFrame.width, sizeFrame.height, mPreview.mFrameGray);
			// Rewinding sets the gray buffer's position back to zero so the native learner reads
			// the frame from the start.
			mPreview.mFrameGray.rewind();
			
            NativeVisualScan.detectorLearn(mPreview.mFrameGray, sizeFrame.width, sizeFrame.height, sizeFrame.width, sizeFrame.height, label);

			// Show an add confirmation
			Toast.makeText(this, getString(R.string.camera_learn_label_add), Toast.LENGTH_SHORT).show();

			// Provide haptic feedback
	    	Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
	    	vibrator.vibrate(500);

            // The ARGB copy of the same frame is made only for the analytics upload that follows.
            NativeVisualScan.convertYUV420sp2ARGB(data, sizeFrame.width, sizeFrame.height, mPreview.mFrameARGB);
            mPreview.mFrameARGB.rewind();

            VisualScanAnalytics.trackAppAction("executedLearntImage");
            VisualScanAnalytics.trackAppLearntImage(VisualScanApp.username, label, mPreview.mFrameARGB, sizeFrame.width, sizeFrame.height);
		}		
	}	

	public void inputLabelId() {
		final AlertDialog.Builder inputLabel = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		inputLabel.setView(input);

		inputLabel.setCancelable(true);		
		inputLabel.setTitle(getString(R.string.camera_learn_label_title));
		inputLabel.setPositiveButton(R.string.camera_learn_label_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Surrounding whitespace is trimmed, so an entry of only spaces counts as empty.
				String labelId=input.getText().toString().trim();

				if(labelId.length()>0) {
					label=labelId;
				} else {					
					Toast.makeText(getApplicationContext(), getString(R.string.camera_learn_label_error), Toast.LENGTH_SHORT).show();
					// An empty label shows an error and opens a fresh prompt, repeating until a
					// label is accepted or cancel closes the activity.
					inputLabelId();
				}
			}
		});
	
		inputLabel.setNegativeButton(R.string.camera_learn_label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				// With no label there is nothing to learn under, so cancelling also leaves the
				// activity.
				finish();
			}
		});			

		// This overrides the earlier setCancelable(true), so back or an outside touch cannot
		// dismiss the prompt and only its two buttons close it.
		inputLabel.setCancelable(false);
		inputLabel.show();
	}

	public void inputSave() {
		// If Add was never pressed there is nothing to save, so the activity ends at once with
		// RESULT_CANCELED.
		if(!btnAddClicked) {
			// Exit
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			// Ask whether to save
			AlertDialog.Builder inputLabel=new AlertDialog.Builder(this);
			inputLabel.setIcon(android.R.drawable.ic_dialog_alert);
			inputLabel.setTitle(getString(R.string.camera_learn_save_title));		
			inputLabel.setMessage(getString(R.string.camera_learn_save_message));
	        inputLabel.setCancelable(true);		
			// Yes saves through updateDataset, which also finishes the activity; No discards and
			// exits with RESULT_CANCELED.
			inputLabel.setPositiveButton(R.string.camera_learn_save_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateDataset();
				}
			});
		
			inputLabel.setNegativeButton(R.string.camera_learn_save_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});			

			inputLabel.show();			
		}
	}

	public void updateDataset() {
		String path=getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
		// The file name is joined to the app's external downloads directory with a slash, giving
		// that directory followed by /dataset_local.bin.
		String filepath=String.format("%s/%s", path, "dataset_local.bin");

        // The full path goes to the native detector together with the learned data; the activity
        // then always finishes, whether it came here from Update or from the save prompt.
        NativeVisualScan.detectorAddLearnedDataset(filepath);

		Toast.makeText(this, getString(R.string.camera_learn_label_updated), Toast.LENGTH_SHORT).show();
		finish();
	}
}
