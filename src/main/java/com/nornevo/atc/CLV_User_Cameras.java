/*
 * Lists the user's cameras, one row per Camera, with its image, its name and a checked or
 * unchecked mark. The mark comes from mainApp.getUserSelectedCameras(), looked up with the camera
 * id in String form, so each draw shows the current selection. The camera id is tagged on the row,
 * on the check image and on the remote-support image, so code given any of those three views can
 * read which camera it belongs to.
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

public class CLV_User_Cameras extends BaseAdapter {
	
	List<Camera> items;
	LayoutInflater inflater;
	private ATCApplication mainApp;
	Context ctx;
	
	public CLV_User_Cameras(Activity context, List<Camera> items) {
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
		
		final Camera item = items.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.item_user_camera, (ViewGroup)parent.findViewById(R.id.rlMain) );
		}
		
		ImageView imgItemUserCamera = (ImageView) convertView.findViewById(R.id.imgItemUserCamera);
		TextView tvItemUserCameraName = (TextView) convertView.findViewById(R.id.tvItemUserCameraName);
		ImageView imgItemUserSelected = (ImageView) convertView.findViewById(R.id.imgItemUserSelected);
		// This adapter only tags this image and sets no picture or visibility on it.
		ImageView imgItemUserRemoteSupport = (ImageView) convertView.findViewById(R.id.imgItemUserRemoteSupport);
		
		try
		{
			// A name with no matching drawable throws here; the error is logged, the image cleared
			// and the rest of the row is still set.
			imgItemUserCamera.setImageDrawable(convertView.getResources().getDrawable(convertView.getResources().getIdentifier(item.cameraImage, "drawable", mainApp.getPackageName())));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			imgItemUserCamera.setImageDrawable(null);
		}
		
		tvItemUserCameraName.setText(item.cameraName);
		
		// checked mark if the camera is among the user's selected cameras
		if(mainApp.getUserSelectedCameras().contains(String.valueOf(item.cameraID)))
		{
			// Both branches set a drawable, so a reused row never keeps another camera's check
			// state.
			imgItemUserSelected.setImageDrawable(convertView.getResources().getDrawable(R.drawable.check_v));
		}
		else
		{
			imgItemUserSelected.setImageDrawable(convertView.getResources().getDrawable(R.drawable.check_no_v));
		}
		
		convertView.setTag(R.id.CAMERA_ID, String.valueOf(item.cameraID));
		// The same id string goes on all three views, so any of them leads back to the same
		// camera.
		imgItemUserSelected.setTag(R.id.CAMERA_ID, String.valueOf(item.cameraID));
		imgItemUserRemoteSupport.setTag(R.id.CAMERA_ID, String.valueOf(item.cameraID));
		
		return convertView;
	}
	
}
