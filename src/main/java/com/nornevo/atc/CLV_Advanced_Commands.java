/*
 * Adapts a list of Command objects to list rows: each row shows the command name on an alternating
 * background and carries the command's fields as view tags keyed by resource ids, so code holding
 * only the row view can read them back. A row view passed in for reuse keeps its old state, so the
 * background and every tag are written again on each call.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CLV_Advanced_Commands extends BaseAdapter {
	
	/**
	 * Held by reference and not copied, so getCount and getView always see the caller's current
	 * list.
	 */
	List<Command> items;
	LayoutInflater inflater;
	private ATCApplication mainApp;
	Context ctx;
	
	public CLV_Advanced_Commands(Activity context, List<Command> items) {
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainApp = (ATCApplication)context.getApplication();
		ctx = context;
	}

	@Override
	public int getCount() {
		// This count limits the positions passed to getView, so every position indexes into items.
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
		final Command item = items.get(position);
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.item_advanced_command, (ViewGroup)parent.findViewById(R.id.rlCommands) );
		}
		
		// Even positions get White and odd ones get EditTextBG_ATC, so rows 0, 2 and 4 are white
		// and rows 1 and 3 are shaded. The color is set on every call because a reused view keeps
		// the color of the row it last showed.
		if(position%2 == 0)
			convertView.findViewById(R.id.rlItemAdvancedCommand).setBackgroundColor(convertView.getResources().getColor(R.color.White));
		else
			convertView.findViewById(R.id.rlItemAdvancedCommand).setBackgroundColor(convertView.getResources().getColor(R.color.EditTextBG_ATC));
		
		TextView tvItemAdvancedCommandName = (TextView) convertView.findViewById(R.id.tvItemAdvancedCommandName);
		tvItemAdvancedCommandName.setText(item.commandName);
		
		// Because each tag is keyed by a resource id, several values can sit on one view at once.
		// Each tag is overwritten with the current item's value.
		convertView.setTag(R.id.COMMAND_NAME, item.commandName);
		convertView.setTag(R.id.COMMAND_INDEX, item.commandIndex);
		convertView.setTag(R.id.COMMAND_INIT, item.commandInit);
		convertView.setTag(R.id.COMMAND_VALIDATE_TYPE, item.validateType);
		// The list index is stored as text, so 3 is stored as "3", and readers of this tag get a
		// String.
		convertView.setTag(R.id.COMMAND_LIST_INDEX, String.valueOf(item.indexOfListOfCommands));
		
		// parameter tags are optional; failures here are ignored
		try
		{
			convertView.setTag(R.id.COMMAND_PARAM_1, item.commandCodeParam1);
			convertView.setTag(R.id.COMMAND_PARAM_1_NAME, item.commandNameParam1);
			convertView.setTag(R.id.COMMAND_PARAM_2, item.commandCodeParam2);
			convertView.setTag(R.id.COMMAND_PARAM_2_NAME, item.commandNameParam2);
		}
		catch(Exception ex)
		{
		}
		
		return convertView;
	}
	
}
