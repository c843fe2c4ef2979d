/*
 * Asks for READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE and closes once both are granted. The grant
 * button calls requestPermissionsIfNeeded, which shows a rationale dialog for one permission when
 * Android says one is due, and otherwise requests both together. onRequestPermissionsResult sorts
 * replies by request code: 15 for the pair, 16 for phone state alone and 17 for storage alone.
 * Back presses are ignored, so the finish calls in the result handler are how the screen closes.
 */
package com.pelnovio.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.pelnovio.app.R;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NewPermissionActivity extends Activity {
    private Button grantButton;
    /**
     * Counts permission results; once it passes 10, finish is called.
     */
    int requestCount = 0;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        grantButton = findViewById(R.id.permission_grant_button);
        grantButton.setOnClickListener(new View.OnClickListener(){

        	@Override
        	public void onClick(View p1)
        	{
        		requestPermissionsIfNeeded();
        		
        	}
        });
    }
    private void requestPermissionsIfNeeded() {
    	// When both permissions are already granted, nothing happens and the screen stays open.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
    	|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    	
    	{
    		// The phone-state rationale takes priority; the storage rationale appears only when
    		// phone state needs none.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
    			Log.d(this.getClass().getSimpleName(),"shouldShowRequestPermissionRationale on READ_PHONE_STATE");
    			new AlertDialog.Builder(this).setTitle(R.string.permission_phone_title).setMessage(R.string.permission_phone_rationale).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										
									ActivityCompat.requestPermissions(NewPermissionActivity.this, 
				 							new String[]{Manifest.permission.READ_PHONE_STATE}, 16);
									}
								}).setCancelable(true).show();
    		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			Log.d(this.getClass().getSimpleName(),"shouldShowRequestPermissionRationale on WRITE_EXTERNAL_STORAGE");
    			new AlertDialog.Builder(this).setTitle(R.string.permission_storage_title).setMessage(R.string.permission_storage_rationale).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										
										ActivityCompat.requestPermissions(NewPermissionActivity.this, 
				 							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
									}
								}).setCancelable(true).show();
    		}else{

				// Code 15 asks for both permissions in a single system prompt.
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
			
    		}	
    	}
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		requestCount++;
		// finish is called here, but the switch below still handles this result.
		if(requestCount > 10) finish();
	 	switch (requestCode) {
	 		case 15:
				Log.d(this.getClass().getSimpleName(),"grantResults result: " + Arrays.toString(grantResults));
	 			// Any denial in the pair restarts the request: grantResults [0, -1] finds the -1
	 			// in the second slot. An empty array skips the loop and finishes.
	 			for (int loop : grantResults)
					if (loop == PackageManager.PERMISSION_DENIED) {
						Log.d(this.getClass().getSimpleName(), "A Permission was denied");
						requestPermissionsIfNeeded();
						return;
					}
				finish();
				break;
			case 16:
				// A grant closes the screen only if the other permission is held too; otherwise
				// the screen waits for another button press.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(this.getClass().getSimpleName(), "READ_PHONE_STATE_PERMISSION Permission granted");
					if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
						finish();
					}
				} else {
					Log.d(this.getClass().getSimpleName(), "READ_PHONE_STATE_PERMISSION Permission denied");
				}
				break;
			case 17:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(this.getClass().getSimpleName(), "WRITE_EXTERNAL_STORAGE_PERMISSION Permission granted");
					if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
						finish();
					}
				} else {
					Log.d(this.getClass().getSimpleName(), "WRITE_EXTERNAL_STORAGE_PERMISSION Permission denied");
				}
				break;
	 	}
 	}
    /**
     * Left empty, so Back cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
