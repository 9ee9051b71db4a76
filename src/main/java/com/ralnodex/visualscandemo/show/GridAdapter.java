/*
 * Builds grid cells from a list of ParseObject datasets. Each cell's background color and icon
 * come from GridItemUtils for that dataset, and its text is the dataset's "title" field, shortened
 * when long. The list arrives through the second constructor or setData. getCount reads its size,
 * so the list must be set before the grid asks for items.
 */
package com.ralnodex.visualscandemo.show;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.ralnodex.visualscandemo.R;
import com.ralnodex.visualscandemo.utils.GridItemUtils;

import java.util.List;

/**
 * Defining grid items and their designs.
 */
public class GridAdapter extends BaseAdapter {
	private List<ParseObject>	listDataset;
	private Context	            context;

	public GridAdapter(Context context){
		this.context = context;
	}

	public GridAdapter(Context context, List<ParseObject> listDataset){
		this.context = context;
		setData(listDataset);
	}

	public void setData(List<ParseObject> listDataset) {
		this.listDataset = listDataset;
	}


	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		View gridView;

		// A new item is inflated only when no recycled view is offered.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridView = inflater.inflate(R.layout.grid_item, null);
		} else {
			gridView = convertView;
		}


		// Recycled views are fully rebound here, so no color, icon or title from a previous item
		// remains.
		ParseObject dataset =  listDataset.get(position);
		gridView.setBackgroundResource(GridItemUtils.getColorResource(context, dataset));
		ImageView   image   = (ImageView)   gridView.findViewById(R.id.item_image);
		image.setBackgroundResource(GridItemUtils.getIconResource(context, dataset));

		TextView textViewTitle = (TextView)gridView.findViewById(R.id.grid_item_title);
	
		String  title = dataset.getString("title");
		
		// A 40-character title becomes its first 35 characters plus "...", 38 in all; titles of 35
		// or fewer are shown unchanged.
		if(title.length() > 35){
			title = title.substring(0, 35);
			title = title + "...";
		}
		
		textViewTitle.setText(title);
		
		return gridView;
	}

	public int getCount() {
		return listDataset.size();
	}

	/**
	 * Items and ids are not exposed through the adapter; callers get the objects from
	 * getDatasetList.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns the list reference held by the adapter, the one last passed to setData.
	 */
	public List<ParseObject> getDatasetList() {
		return listDataset;
	}

}
