/*
 * Asks for permission to send SMS and read contacts at launch through the base class's
 * requestAppPermissions, and once they are granted, shows a toast and opens the login screen.
 */
package com.nornevo.atc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class MainnActivity extends AbsRuntimePermission
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainn);
		
		 String[] appPermissions = {
	                Manifest.permission.SEND_SMS,
	                Manifest.permission.READ_CONTACTS,
	        };

	        requestAppPermissions(appPermissions, R.string.msg,REQUEST_PERMISSION);
	}

	/**
	 * Request code passed with the permission request made in onCreate.
	 */
	private static final int REQUEST_PERMISSION = 10;
	@Override
	public void onPermissionsGranted(int requestCode)
	{
	        Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_LONG).show();
	        Intent onPermissionsGrantedIntent = new Intent(MainnActivity.this, LoginActivity.class);
	        onPermissionsGrantedIntent.putExtra("MainnActivity", "LoginActivity");
	        startActivityForResult(onPermissionsGrantedIntent, 1);


		}
	}
