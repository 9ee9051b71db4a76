/*
 * Runs live image recognition on camera preview frames and shows a dialog for each recognized
 * label. onCreate wires up the Preview view, the close button and a LabelDialog, and adds the
 * "camera_datasets" intent list to the Preview's own list. onResume opens the camera through
 * prepareCamera and onPause releases it, so the camera is held only while the activity is in the
 * foreground. Each preview frame is converted to grayscale and passed to the native detector. A
 * non-empty result opens the dialog, which pauses detection until it closes, and the dialog's
 * buttons come back through onClick to start a web search or a shopping search for the label.
 */
package com.ralnodex.visualscandemo.camera;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodex.visualscan.NativeVisualScan;
import com.ralnodex.visualscandemo.R;
import com.ralnodex.visualscandemo.VisualScanAnalytics;
import com.ralnodex.visualscandemo.VisualScanApplication;
import com.ralnodex.visualscandemo.show.LabelDialog;

import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity implements Camera.PreviewCallback, Camera.AutoFocusCallback, View.OnClickListener, View.OnTouchListener {
	private Preview mPreview;
	private int orientationMode;
	private Camera mCamera;
	/**
	 * Frame size chosen in getCameraInstance; onPreviewFrame reads its width and height for every
	 * native call, and it stays null if the camera parameters could not be read.
	 */
	private Camera.Size sizeFrame;

	private Button btnClose;
	private TextView cameraTip;
	private LabelDialog labelDialog;
	private VisualScanApplication VisualScanApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ArrayList<String> listDataset;

		setContentView(R.layout.camera);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		listDataset=getIntent().getStringArrayListExtra("camera_datasets");

        VisualScanApp=(VisualScanApplication)getApplication();

		mPreview=(Preview)findViewById(R.id.camera_preview);		
		mPreview.setOnTouchListener(this);
		mPreview.setOnClickListener(this);
        // The dataset names from the launching intent are appended to the Preview's existing list
        // rather than replacing it.
        mPreview.listDataset.addAll(listDataset);
		sizeFrame=null;
		orientationMode=1;

		btnClose=(Button)findViewById(R.id.camera_close);
		btnClose.setOnClickListener(this);
	
		cameraTip=(TextView)findViewById(R.id.camera_tip);
		
		labelDialog=new LabelDialog(this);
		
		VisualScanAnalytics.trackAppAction("startedCamera");
	}

	/** Opens the camera and starts receiving preview frames */
	@Override
	protected void onResume() {
		super.onResume();
		prepareCamera();
		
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
            // Preview picks the frame size from the sizes the camera supports, with 320 by 240 as
            // the target; the result sizes every buffer conversion in onPreviewFrame.
            sizeFrame=mPreview.getBestCameraSize(sizesPreview, 320, 240);
	    	camera.setParameters(params);
		} 
	    catch (Exception e) {
	    	Toast.makeText(getApplicationContext(), getString(R.string.camera_error_open), Toast.LENGTH_SHORT).show();
	    }
	    
	    return camera;
	}

	/** Prepare Camera for SurfaceView */	
	protected void prepareCamera() {
		mCamera=getCameraInstance();
		if(mCamera!=null) mCamera.setPreviewCallback(this);
		// Preview gets the camera, the chosen frame size and the orientation mode together, and a
		// null camera is passed on as it is.
		mPreview.setCamera(mCamera, sizeFrame, orientationMode);
	}
	
	/** Stop the preview and release the Camera */
	protected void releaseCamera() {
		if(mCamera!=null) {
			// The Preview is detached and the frame callback cleared before stopping and
			// releasing, so no more frames reach onPreviewFrame for a released camera; nulling
			// mCamera makes a second call do nothing.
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

	/**
	 * The close button ends the activity with RESULT_CANCELED; other clicks count only while the
	 * label dialog is open, and each dialog button cancels the dialog before starting an activity
	 * for the label.
	 */
	public void onClick(View v) {
		if(v==btnClose) { // Close button
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(labelDialog.isShowing()) {
			if(v==labelDialog.btnDescription) { // Description button
				labelDialog.cancel();
				
				// Search on Web
				Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, labelDialog.label);
				startActivity(intent);				
			}
			else if(v==labelDialog.btnBuy) { // Buy button
				labelDialog.cancel();
				
				// Search on eBay
				Uri uri = Uri.parse("http://shop.mobileweb.ebay.com/searchresults?cmd=SREF&catid=0&kw="+Uri.encode(labelDialog.label));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);				
			}
		}		
	}

	/** Called when the touch event was triggered on certain View */
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the preview starts autofocus; returning false leaves the event unconsumed, so
		// the view's click handling still runs.
		if(v==mPreview && mCamera!=null) {
			mCamera.autoFocus(this);
		}
		
		return false;
	}	

	/** Called when a new preview frame is ready */
	public synchronized void onPreviewFrame(byte[] data, Camera camera) {
	    String labelId;

		// Detection is skipped while the label dialog is open, so one recognition is not reported
		// again on every frame that follows.
		if(!isShowingLabel()) {
			cameraTip.setText(getString(R.string.camera_str_scanning));

            NativeVisualScan.convertYUV420sp2GRAY(data, sizeFrame.width, sizeFrame.height, mPreview.mFrameGray);
            // Rewinding sets the shared gray buffer's position back to zero, both before the
            // detector reads it and afterwards for the next frame.
            mPreview.mFrameGray.rewind();

            labelId=NativeVisualScan.detectorRun(mPreview.mFrameGray, sizeFrame.width, sizeFrame.height, sizeFrame.width, sizeFrame.height);

            mPreview.mFrameGray.rewind();

			// An empty string from the detector means no match; only a match triggers the ARGB
			// conversion, which feeds just the analytics upload.
			if(labelId.length()>0) {
                showLabel(labelId);

                NativeVisualScan.convertYUV420sp2ARGB(data, sizeFrame.width, sizeFrame.height, mPreview.mFrameARGB);
                mPreview.mFrameARGB.rewind();

                VisualScanAnalytics.trackAppAction("executedRecognizedImage");
                VisualScanAnalytics.trackAppRecognizedImage(VisualScanApp.username, labelId, mPreview.mFrameARGB, sizeFrame.width, sizeFrame.height);
            }
		}		
	}

	/** Check whether a label is shown */
    public boolean isShowingLabel() {
    	return labelDialog.isShowing();
    }

    /** Show a label */
    public void showLabel(String label) {
    	// Show the detected label
    	cameraTip.setText(getString(R.string.content_void));
    	labelDialog.label=label;
    	// The activity is set as the listener, and its onClick compares the clicked view with the
    	// dialog's btnDescription and btnBuy.
    	labelDialog.listener=this;
    	labelDialog.show();

    	// Provide haptic feedback
    	Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
    	vibrator.vibrate(500);
	}
}
