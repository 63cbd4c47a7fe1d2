/*
 * Shows contacts in a popup list, one row per ItemContacts with photo, name and phone number. A
 * positive contactPhoto value is passed to ATCApplication.queryContactImage to get a bitmap.
 * Otherwise the image is hidden but still takes its space. The phone number is also stored as the
 * row's tag, so code holding the row view can read it.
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

public class CLV_Popup_Contacts extends BaseAdapter {
	
	List<ItemContacts> items;
	LayoutInflater inflater;
	private ATCApplication mainApp;
	Context ctx;
	
	public CLV_Popup_Contacts(Activity context, List<ItemContacts> items) {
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
		
		final ItemContacts item = items.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.item_contact, (ViewGroup)parent.findViewById(R.id.rlPopup) );
		}
		
		ImageView imgItemContact = (ImageView) convertView.findViewById(R.id.imgItemContact);
		TextView tvItemContactName = (TextView) convertView.findViewById(R.id.tvItemContactName);
		TextView tvItemContactPhoneNumber = (TextView) convertView.findViewById(R.id.tvItemContactPhoneNumber);

		// A contactPhoto of 0 or below means there is no photo: 0 hides the image, while 15 loads
		// the bitmap for 15.
		if(item.contactPhoto > 0)
        {
			// The image is made visible again because a reused row may have been hidden by the
			// else branch.
			imgItemContact.setVisibility(View.VISIBLE);
			imgItemContact.setImageBitmap(ATCApplication.queryContactImage(ctx, item.contactPhoto));
        }
        else
        {
        	// INVISIBLE, unlike GONE, keeps the image's space, so names line up whether or not a
        	// photo exists. Clearing the drawable also drops the previous contact's bitmap from a
        	// reused row.
        	imgItemContact.setVisibility(View.INVISIBLE);
        	imgItemContact.setImageDrawable(null);
        }
		
		// The tag holds the same text as the phone number label.
		convertView.setTag(R.id.CONTACT_PHONE_NUMBER, item.contactPhone);
		tvItemContactName.setText(item.contactName);
		tvItemContactPhoneNumber.setText(item.contactPhone);
		
		return convertView;
	}
	
}
