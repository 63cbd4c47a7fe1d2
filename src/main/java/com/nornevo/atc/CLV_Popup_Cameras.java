/*
 * Fills popup list rows from a list of Camera objects, showing each camera's image and model. The
 * image is found by using cameraImage as a drawable name in the application's package. Each row is
 * tagged with the camera id as a String.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CLV_Popup_Cameras extends BaseAdapter {
	
	List<Camera> items;
	LayoutInflater inflater;
	private ATCApplication mainApp;
	Context ctx;
	
	public CLV_Popup_Cameras(Activity context, List<Camera> items) {
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainApp = (ATCApplication)context.getApplication();
		ctx = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
 	public boolean isEnabled(int position){
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Positions run from 0 to getCount() minus 1.
		final Camera item = items.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.item_popup_camera, (ViewGroup)parent.findViewById(R.id.rlPopup) );
		}
		
		ImageView imgItemPopupCamera = (ImageView) convertView.findViewById(R.id.imgItemPopupCamera);
		TextView tvItemPopupCameraModel = (TextView) convertView.findViewById(R.id.tvItemPopupCameraModel);
		
		// An image name with no matching drawable makes getIdentifier return 0, and getDrawable
		// then throws; the error is logged, the image cleared and the row is still filled.
		try
		{
			// getIdentifier turns the name into a resource id within mainApp's package, and that
			// id is then loaded through the row's Resources.
			imgItemPopupCamera.setImageDrawable(convertView.getResources().getDrawable(convertView.getResources().getIdentifier(item.cameraImage, "drawable", mainApp.getPackageName())));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Clearing the image matters on a reused row, which would otherwise keep the previous
			// camera's picture.
			imgItemPopupCamera.setImageDrawable(null);
		}
		
		tvItemPopupCameraModel.setText(item.cameraModel);
		
		// The id is turned into text, so 7 becomes "7". This matches the String form used for the
		// selected-camera check in the user camera list.
		convertView.setTag(R.id.CAMERA_ID, String.valueOf(item.cameraID));
		
		return convertView;
	}
	
}
