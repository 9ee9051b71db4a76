/*
 * Lists datasets from the Parse "Datasets" class in a grid and lets the user scan, learn into,
 * upload, download or delete dataset files. onCreate builds a query for rows whose user field
 * equals either entry of usernames. getDatasetList runs that query in the background, appends an
 * unsaved row for the on-device file dataset_local.bin, feeds the grid and then prunes downloaded
 * files no longer listed. Taps and context-menu picks branch on three states reported by
 * ParseUtils: local, downloaded, or cloud-only. Background callbacks return to the UI thread
 * through RefreshUI and ToastUI, and upload and delete share the progressDialog field.
 */
package com.ralnodex.visualscandemo.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.ralnodex.visualscandemo.AboutActivity;
import com.ralnodex.visualscandemo.R;
import com.ralnodex.visualscandemo.VisualScanAnalytics;
import com.ralnodex.visualscandemo.VisualScanApplication;
import com.ralnodex.visualscandemo.camera.CameraActivity;
import com.ralnodex.visualscandemo.camera.CameraLearnActivity;
import com.ralnodex.visualscandemo.utils.AnalyticsUtils;
import com.ralnodex.visualscandemo.utils.DownloadFileUtils;
import com.ralnodex.visualscandemo.utils.ParseUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the click listener for all three buttons and as the grid's item listener, so onClick
 * must tell the buttons apart itself.
 */
public class ShowListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Holds the current username, which filters the query, is stored as owner on upload and is
	 * checked before a cloud delete.
	 */
	private VisualScanApplication VisualScanApp;

	protected Button btnSynchro;
	protected AnimationDrawable animSynchro;
	protected Button btnAbout;
	protected Button btnCamera;

	/**
	 * Created on the first successful query and reused afterwards; the context-menu handlers index
	 * into whatever list was last passed to setData.
	 */
	private GridAdapter gridAdapter;
	private GridView gridView;
	/**
	 * Upload and delete both assign this field, and their callbacks dismiss whichever dialog the
	 * field refers to when they run.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Built once in onCreate; every refresh cancels and reruns this same query object.
	 */
	protected ParseQuery queryDataset;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_list);

		VisualScanApp = (VisualScanApplication)getApplication();

		/****************************************************************
		 * Get UI elements
		 ****************************************************************/
		btnSynchro = (Button)findViewById(R.id.synchronize_button);
		btnSynchro.setOnClickListener(this);

		gridView = (GridView)findViewById(R.id.gridview_items);
		gridView.setOnItemClickListener(this);
		gridView.setDrawSelectorOnTop(true);
		registerForContextMenu(gridView);

		btnAbout = (Button)findViewById(R.id.about_button);
		btnAbout.setOnClickListener(this);
		// The About and camera buttons stay disabled until getDatasetList enables them after its
		// first successful query.
		btnAbout.setEnabled(false);

		btnCamera = (Button)findViewById(R.id.camera_button);
		btnCamera.setOnClickListener(this);
		btnCamera.setEnabled(false);

		/****************************************************************
		 * Query for a list of dataset
		 ****************************************************************/
    	String[] usernames = { "", VisualScanApp.username };

		// Only the first 30 matching rows, starting at offset 0, are fetched on each run.
		queryDataset = new ParseQuery("Datasets");
		queryDataset.whereContainedIn("user", Arrays.asList(usernames));
		queryDataset.setSkip(0);
		queryDataset.setLimit(30); // pagination

		/****************************************************************
		 * Get the dataset list
		 ****************************************************************/		
		getDatasetList();

		/****************************************************************
		 * Create a dataset local if one does not exist
		 ****************************************************************/
		createDatasetLocal();
		
		/****************************************************************
		 * Initialize analytics
		 ****************************************************************/
		initializeAnalytics();
	}

	/****************************************************************
	 * Initialize Analytics
	 ****************************************************************/
	public void initializeAnalytics()
	{
		// The Config lookup runs only when trackAppInitialize reports success. It fetches one row
		// by a fixed object id and passes its analytics flag to trackAppEnabled. If the fetch
		// fails, trackAppEnabled is not called.
		VisualScanAnalytics.trackAppInitialize(VisualScanApp.username, new AnalyticsUtils.OnDoneCallback() 
		{
		    @Override
		    public void done(boolean doneOk)
		    {
		    	if (doneOk)
		    	{
					ParseQuery query = new ParseQuery("Config");
	
					// Use the asynchronous method
					query.getInBackground("JB7Ao9aLpo", new GetCallback() 
					{
					    @Override
					    public void done(ParseObject object, ParseException e) 
					    {
					        if (e == null) 
					        {
					            // Object was found, do something with the object
					        	boolean analytics = object.getBoolean("analytics");
					        	VisualScanAnalytics.trackAppEnabled(analytics);
					        }
					    }
					});
		    	}
		    }
		});
	}

	/****************************************************************
	 * Handle UI events
	 ****************************************************************/
	public void onClick(View v)
	{		
		// Each button is matched by reference against the field assigned in onCreate.
		if (v == btnSynchro)
		{
			getDatasetList();
		}
		else if (v == btnAbout)
		{
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);

			// Replaces the default activity transition with a fade; it is called right after
			// startActivity.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);			
		}
		else if (v == btnCamera) 
		{
			// Collects the absolute path of every entry in the download directory, so the camera
			// receives all of them at once. For example, two files there give a two-item list.
			String path = DownloadFileUtils.getPathname(getApplicationContext());
        	File dirFile = new File(path);
        	File[] files = dirFile.listFiles();

        	ArrayList<String> listDataset = new ArrayList<String>();

        	for (File file : files) 
        	{        		
        	    listDataset.add(file.getAbsolutePath());
        	}

            Intent intent = new Intent(this, CameraActivity.class);
            // "camera_datasets" is the same extra key that startDatasetScan uses.
            intent.putStringArrayListExtra("camera_datasets", listDataset);
            startActivity(intent);

			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			
			return;
        }
	}

	/****************************************************************
	 * Handle item click event
	 ****************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final GridAdapter adapter = (GridAdapter)parent.getAdapter();
		// The position indexes the adapter's current list, whose last entry is the appended local
		// row.
		final ParseObject dataset = adapter.getDatasetList().get(position);

		// A local row opens a dialog offering scan or learn, a downloaded row starts scanning
		// directly, and any other row starts a download.
		if (ParseUtils.isLocal(dataset))
		{
			final ActionDialog actionDialog = new ActionDialog(this);
			
			actionDialog.title = dataset.getString("title");
			
			actionDialog.setDatasetScanButton(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Each dialog button closes the dialog before launching the next activity.
					actionDialog.cancel();
					startDatasetScan(dataset);
				}
			});
			
			actionDialog.setDatasetAddButton(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					actionDialog.cancel();
					startDatasetAdd();
				}
			});
			
			actionDialog.show();
		}
		else if (ParseUtils.isDownloaded(this, dataset))
		{
			startDatasetScan(dataset);
		}
		else
		{
			downloadDataset(dataset);
		}
	}
	
	public void startDatasetScan(ParseObject dataset)
	{
		String filepath;

		// The local dataset has a fixed name in the app's external downloads directory. A cloud
		// dataset's path is derived from its ParseFile URL by DownloadFileUtils.
		if (ParseUtils.isLocal(dataset))
		{
    		String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();

    		// Full path of the file
    		filepath = String.format("%s/%s", path, "dataset_local.bin");
		}
		else
		{
			ParseFile file = (ParseFile)dataset.get("data");

			filepath = DownloadFileUtils.getPathFilename(getApplicationContext(), file.getUrl());
		}

		// Unlike the camera button, this passes a single path, so only the chosen dataset is
		// scanned.
		ArrayList<String> listDataset = new ArrayList<String>();
		listDataset.add(filepath);
        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
        intent.putStringArrayListExtra("camera_datasets", listDataset);
        startActivity(intent);

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public void startDatasetAdd()
	{
		Intent intent = new Intent(getApplicationContext(), CameraLearnActivity.class);
		startActivity(intent);

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
	}

	/****************************************************************
	 * Handle Context-selected (long press) event
	 ****************************************************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	// The menu is built from the same three-state branch as onItemClick. Entries are told
    	// apart later only by their title text, so onContextItemSelected must compare against
    	// these same string resources.
    	final ParseObject dataset = gridAdapter.getDatasetList().get(info.position);

    	menu.setHeaderTitle(dataset.getString("title"));

		if (ParseUtils.isLocal(dataset))
		{
	        menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.showlist_item_learn);
	        menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.showlist_item_clean);
	        menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.showlist_item_upload);
		}
		else if (ParseUtils.isDownloaded(this, dataset))
		{
	        menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.showlist_item_delete);
		}
		else
		{
	        menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.showlist_item_download);
		}
	}

	/****************************************************************
	 * Handle Context-selected (long press) event
	 ****************************************************************/
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	final ParseObject dataset = gridAdapter.getDatasetList().get(info.position);

    	// Matches the selected entry by its title string against the resources used in
    	// onCreateContextMenu.
    	if (item.getTitle().toString().equals(getString(R.string.showlist_item_learn)))
    	{
    		startDatasetAdd();
        }
    	else if (item.getTitle().toString().equals(getString(R.string.showlist_item_clean)))
    	{
        	cleanDatasetLocal();
        }
    	else if (item.getTitle().toString().equals(getString(R.string.showlist_item_upload)))
    	{
  	        // Uploading requires a non-empty username because the new row stores it as owner;
  	        // without one, only a toast is shown.
  	        if (VisualScanApp.username.length() > 0)
  	        {
  	        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
  	        	final EditText input = new EditText(this);

  	        	dialog.setView(input);

  	        	dialog.setCancelable(true);

  	        	dialog.setTitle(getString(R.string.showlist_dataset_title));

  	        	dialog.setPositiveButton(R.string.showlist_dataset_upload, new DialogInterface.OnClickListener() 
  	        	{
  	        		public void onClick(DialogInterface dialog, int whichButton)
  	        		{

  	        			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

  	        			// Closes the soft keyboard using the input field's window token before
  	        			// reading the title.
  	        			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

  	        			// The title is trimmed and passed on as is, with no check for empty text.
  	        			String title = input.getText().toString().trim(); 

  	        			uploadDataset(title);
  	        		}
  	        	});

  	        	dialog.setNegativeButton(R.string.showlist_dataset_cancel, new DialogInterface.OnClickListener() 
  	        	{
  	        		public void onClick(DialogInterface dialog, int whichButton)
  	        		{
  	        			dialog.cancel();
  	        		}
  	        	});

  	        	dialog.show();
  	        }
			else
  	        {
  	        	ToastUI(getString(R.string.showlist_dataset_upload_username));
  	        }
        }
    	else if (item.getTitle().toString().equals(getString(R.string.showlist_item_download)))
    	{
    		// Download and delete report the item as handled; learn, clean and upload fall through
    		// and return false.
    		return downloadDataset(dataset);
    	}
    	else if (item.getTitle().toString().equals(getString(R.string.showlist_item_delete)))
    	{
    		return deleteDataset(dataset);
    	}

    	return false;
	}

	/****************************************************************
	 * Refresh UI (Called from background thread)
	 ****************************************************************/
	public void RefreshUI()
	{
		// Posts to the UI thread because getDatasetList touches views, and it is called from Parse
		// callbacks and from the delete thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
			    getDatasetList();
			}
		});
	}

	/****************************************************************
	 * Toast UI (Called from background thread)
	 ****************************************************************/
	public void ToastUI(final String message)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
			    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/****************************************************************
	 * Fill the GridView with a dataset
	 ****************************************************************/
	public synchronized void getDatasetList()
	{
		// queryDataset is null only until onCreate assigns it.
		if (queryDataset != null)
		{
    		// Start synchro animation
    		btnSynchro.setBackgroundResource(R.drawable.synchronize_animation);
            // The button background is swapped to the animation drawable and read back so it can
            // be started. The callback stops it whether or not the query succeeded.
            animSynchro = (AnimationDrawable)btnSynchro.getBackground();
            animSynchro.start();

            // Query for dataset list
			queryDataset.cancel();

			// NETWORK_ELSE_CACHE tries the network first and uses cached results if that fails.
			queryDataset.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
			// Newest rows by createdAt come first, so the appended local row always ends up last.
			queryDataset.addDescendingOrder("createdAt");

			queryDataset.findInBackground(new FindCallback() 
			{
				public void done(List<ParseObject> datasetList, ParseException e) 
				{
					if (e == null) 
					{
						// This row is built in memory, never saved, and has no "data" field, so
						// deleteUnlinkedDataset adds no cloud filename for it.
						ParseObject dataset = new ParseObject("Datasets");
                		dataset.put("user", VisualScanApp.username);
                		dataset.put("title", "VisualScan Test");
                		dataset.put("filename", "dataset_local.bin");

						datasetList.add(dataset);
						
						if (gridAdapter == null)
						{
							gridAdapter = new GridAdapter(ShowListActivity.this);
						}

						gridAdapter.setData(datasetList);
						gridView.setAdapter(gridAdapter);
						
						// Runs after each successful refresh, so a downloaded file whose row no
						// longer comes back is removed from disk.
						deleteUnlinkedDataset(datasetList);

						btnAbout.setEnabled(true);
						btnCamera.setEnabled(true);
					}

					// Stop synchro animation
					animSynchro.stop();
					btnSynchro.setBackgroundResource(R.drawable.synchronize_button_inactive);
				}
			});
		}
	}

	/****************************************************************
	 * Create a local dataset if one does not exist
	 ****************************************************************/
	public void createDatasetLocal()
	{
		// Writes a file only when dataset_local.bin is missing; an existing local dataset is left
		// untouched.
		String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
		String filepath = String.format("%s/%s", path, "dataset_local.bin");

		File file = new File(filepath);

		if (!file.exists())
		{
			cleanDatasetLocal();
		}
	}

	/****************************************************************
	 * Clean the default dataset
	 ****************************************************************/
	public void cleanDatasetLocal()
	{
		// Overwrites dataset_local.bin with one four-byte big-endian zero int from writeInt(0). An
		// IOException returns without any message.
		String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
		String filepath = String.format("%s/%s", path, "dataset_local.bin");

		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(filepath);

			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(0);
			dos.flush();
			dos.close();
		} 
		catch (IOException ex)
		{
			return;
		}
	}

	/****************************************************************
	 * Download dataset from cloud
	 ****************************************************************/
	public boolean downloadDataset(ParseObject dataset)
	{
		// The dialog is given the file URL, the target directory and the title.
		String title = dataset.getString("title");

		ParseFile file = (ParseFile)dataset.get("data");
		String url = file.getUrl();
		String path = DownloadFileUtils.getPathname(getApplicationContext());

		DownloadDialog downloadDlg = new DownloadDialog(this);

		downloadDlg.url = url;
		downloadDlg.path = path;
		downloadDlg.title = title;

		downloadDlg.show(new DownloadDialog.OnDoneCallback()
		{
			@Override
			public void done(boolean error, boolean cancelled)
			{
				// Only the error flag decides whether to refresh, so a cancelled download without
				// an error still refreshes the list.
				if (!error) RefreshUI();
			}
		});

		return true;
	}

	/****************************************************************
	 * Upload dataset to cloud
	 ****************************************************************/
	public boolean uploadDataset(final String title)
	{
		// Upload runs in three steps: save the file, save a row pointing at it, then move the
		// local file aside. Each failure path dismisses the dialog and shows the same error toast.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.showlist_dataset_uploading));

		final String path = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();

		// Full path of the file
		final String filepath = String.format("%s/%s", path, "dataset_local.bin");
		final ParseFile fileParse = ParseUtils.createParseFile(filepath);

		fileParse.saveInBackground(new SaveCallback() 
		{
			@Override
			public void done(ParseException e) 
			{
				if (e == null)
				{
					// Built only after the save, because the file's URL is known only then. Its
					// filename comes from that URL, placed in the same directory as the local
					// file.
					final String filepathCloud = String.format("%s/%s", path, DownloadFileUtils.getFilename(fileParse.getUrl()));
					
					ParseObject dataset = new ParseObject("Datasets");
					dataset.put("user", VisualScanApp.username);
					dataset.put("data", fileParse);
					// The row's filename field is always "dataset_cloud.bin", whatever name the
					// file gets on disk.
					dataset.put("filename", "dataset_cloud.bin");
					dataset.put("title", title);

					dataset.saveInBackground(new SaveCallback() 
					{
							public void done(ParseException e) 
							{
								if (e == null) 
								{
									File fileSrc = new File(filepath);
									File fileDst = new File(filepathCloud);
	
									// Moves the uploaded bytes to the cloud filename.
									// createDatasetLocal then finds dataset_local.bin missing and
									// writes a fresh empty one, so the next learning session
									// starts from zero.
									fileSrc.renameTo(fileDst);
									
									createDatasetLocal();

									if (progressDialog.isShowing()) progressDialog.dismiss();

									RefreshUI();
	
									ToastUI(getString(R.string.showlist_dataset_upload_ok));
								} 
								else 
								{
									if (progressDialog.isShowing()) progressDialog.dismiss();

									ToastUI(getString(R.string.showlist_dataset_upload_error));
								}
							}
						});
				} 
				else 
				{
					if (progressDialog.isShowing()) progressDialog.dismiss();

					ToastUI(getString(R.string.showlist_dataset_upload_error));
				}
			}
		});

		return true;
	}

	/****************************************************************
	 * Delete dataset
	 ****************************************************************/
	public boolean deleteDataset(final ParseObject dataset)
	{
		// The downloaded file's path is derived from its URL before the thread starts.
		ParseFile file = (ParseFile)dataset.get("data");

		final String url = file.getUrl();

		final String filepath = DownloadFileUtils.getPathFilename(this, url);

		// The dialog is shown on the UI thread and later dismissed from the thread or the delete
		// callback.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.showlist_dataset_deleting));

		// The file deletion and ownership check run off the UI thread. RefreshUI and ToastUI hand
		// results back to it.
		Thread thread = new Thread()
    	{
    		public void run()
    		{
    			File file_dataset = new File(filepath);

    			file_dataset.delete();
    			
    			String username = dataset.getString("user");

    	        // The cloud row is deleted only when the username is non-empty and equals the
    	        // row's user. Otherwise only the local copy is removed and the list refreshed.
    	        if (VisualScanApp.username.length() > 0 && VisualScanApp.username.compareTo(username) == 0)
    	        {	    			
    	    		dataset.deleteInBackground(new DeleteCallback() 
    	    		{
    	    			public void done(ParseException e) 
    	    			{
    	    			  	if (e == null)
    	    			  	{
    	    			  		if (progressDialog.isShowing()) progressDialog.dismiss();

    			  	            RefreshUI();
    	    			  	}			
    	    			  	else
    	    			  	{
    	    			  		if (progressDialog.isShowing()) progressDialog.dismiss();

    	    			  		// On a failed cloud delete the list is not refreshed, but the
    	    			  		// local file has already been removed.
    	    			  		ToastUI(getString(R.string.showlist_dataset_delete_error));
    	    			  	}
    	    			}
    	    		});
    	        }
    	        else
    	        {
    	    		if (progressDialog.isShowing()) progressDialog.dismiss();

		            RefreshUI();
    	        }
    		}
    	};

    	thread.start();

		return true;
	}

	/****************************************************************
	 * Delete unlinked dataset
	 ****************************************************************/
	public void deleteUnlinkedDataset(List<ParseObject> datasetList)
	{
		// Cloud and local files are compared by bare filename, taken from the ParseFile URL or the
		// local path.
		ArrayList<String> listDatasetCloud = new ArrayList<String>();

        for (ParseObject object : datasetList)
        {              	
        	ParseFile file = (ParseFile)object.get("data");            	

        	if (file != null)
        	{
        		String filename = DownloadFileUtils.getFilename(file.getUrl());

        		listDatasetCloud.add(filename);
        	}
        }

		String path = DownloadFileUtils.getPathname(getApplicationContext());

    	File dirFile = new File(path);
    	File[] files = dirFile.listFiles();

        ArrayList<String> listDatasetLocal = new ArrayList<String>();

    	for (File file : files) 
    	{
    	    // dataset_local.bin is excluded here, so pruning never deletes the local dataset.
    	    if (file.getName().compareTo("dataset_local.bin") != 0)
    	    {
                listDatasetLocal.add(file.getAbsolutePath());    	    	
    	    }
    	}
    	
    	for (String filepath : listDatasetLocal)
    	{
    		String filename = DownloadFileUtils.getFilename(filepath);

    		// For example, with cloud names a.bin and b.bin and files a.bin and c.bin on disk,
    		// only c.bin is deleted.
    		if (!listDatasetCloud.contains(filename))
    		{
    			File file = new File(filepath);
    			file.delete();
    		}
    	}
	}
	
}
