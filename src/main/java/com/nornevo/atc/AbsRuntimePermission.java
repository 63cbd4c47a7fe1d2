package com.nornevo.atc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the phone for the permissions a screen needs and calls onPermissionsGranted once all of
 * them are granted; a refusal shows the screen's message and opens nothing.
 */
public abstract class AbsRuntimePermission extends Activity
{
	private int messageResId;

	public abstract void onPermissionsGranted(int requestCode);

	public void requestAppPermissions(String[] permissions, int messageResId, int requestCode)
	{
		this.messageResId = messageResId;
		List<String> missing = new ArrayList<>();
		for (String permission : permissions)
		{
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (missing.isEmpty())
			onPermissionsGranted(requestCode);
		else
			requestPermissions(missing.toArray(new String[0]), requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// an interrupted request comes back with no results and counts as refused
		boolean granted = grantResults.length > 0;
		for (int result : grantResults)
			granted &= result == PackageManager.PERMISSION_GRANTED;
		if (granted)
			onPermissionsGranted(requestCode);
		else
			Toast.makeText(this, getString(messageResId), Toast.LENGTH_LONG).show();
	}
}
