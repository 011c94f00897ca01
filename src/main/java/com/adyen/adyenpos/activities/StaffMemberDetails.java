/*
 * Edits or creates one staff member: name, numeric PIN, photo and the mke, refund and admin
 * permission checkboxes. The pin and name from the launching intent are looked up in the library.
 * A found member fills the form and gets a working delete button; otherwise the form starts blank
 * for a new member. Saving reads the form into a StaffMember, marks missing or invalid fields with
 * EditText errors, then adds or updates through the library and returns RESULT_OK. Deleting
 * removes the member and also returns RESULT_OK. Photos come from the camera or gallery through
 * activity results and are read back from the ImageView's drawing cache when saving.
 */
package com.adyen.adyenpos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.util.SharedPrefsUtil;
import com.adyen.adyenpos.util.StringUtils;
import com.adyen.adyenpos.util.Theme;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.StaffMember;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

import java.io.ByteArrayOutputStream;

public class StaffMemberDetails extends SherlockFragmentActivity {

	private final static String tag = "adyen-ui-" + StaffMemberDetails.class.getSimpleName();
	
	private AdyenLibraryInterface lib = null;
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int IMAGE_PICKER_SELECT = 2;
	/**
	 * Stored in the member's permission fields: 1 means allowed and 0 means denied.
	 * fillViewFromObject checks only for 1.
	 */
	private static final int ACTION_ALLOWED = 1;
	private static final int ACTION_DENIED = 0;

	ImageView staffMemberPhoto;
	private Bitmap bmp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
		{
			lib = LibraryReal.getLib();
		}
		catch (NotYetRegisteredException ex)
		{
			Log.e(tag, "", ex);
		}
		
		setContentView(R.layout.activity_staff_member);

		Theme.makeCustomActionBar(getSupportActionBar());
		
		staffMemberPhoto = (ImageView) findViewById(R.id.staff_management_member_photo);

		// Without extras, pin 0 and an empty name are passed to the lookup, which puts the screen
		// in new-member mode when no match is found.
		long memberPin = 0;
		String memberName = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			memberPin = extras.getLong("staffMemberPin");
			memberName = extras.getString("staffMemberName");
		}
				
		initialiseView(memberPin, memberName);

	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (bmp != null && !bmp.isRecycled())
		{
			bmp.recycle();
			bmp = null;
		}
	}
	
	private void initialiseView(final long memberPin, final String memberName) {
		
		StaffMember member = null;
		
		try {
			// A StaffMemberNotFoundException leaves member null, which means a new member is being
			// added.
			member = lib.retrieveStaffMember(memberPin, memberName);
		} catch (StaffMemberNotFoundException e) {
			// no existing member: a new one is being added
		}
		
		staffMemberPhoto.setOnClickListener(new AddPhotoOnClickListener());
		
		TextView addStaffMemberPhoto = (TextView) findViewById(R.id.staff_management_add_change_photo);
		addStaffMemberPhoto.setOnClickListener(new AddPhotoOnClickListener());

		Button saveMember = (Button) findViewById(R.id.staff_management_member_save);
		saveMember.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				 saveOrUpdateMember(memberPin, memberName);
			}
		});
		
		final CheckBox allowAdmin = (CheckBox) findViewById(R.id.staff_management_admin_value);		
		final CheckBox allowMke = (CheckBox) findViewById(R.id.staff_management_mke_value);
		final CheckBox allowRefund = (CheckBox) findViewById(R.id.staff_management_refund_value);
		
		// Admin implies both other permissions. Checking it checks mke and refund, and unchecking
		// it clears both.
		allowAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					allowMke.setChecked(true);
					allowRefund.setChecked(true);
				}
				else {
					allowMke.setChecked(false);
					allowRefund.setChecked(false);
				}
			}
		});

		// Unchecking mke while admin is checked unchecks admin, and the admin listener then also
		// clears refund. So starting with all three checked, clearing mke leaves none checked. The
		// refund listener below behaves the same way.
		allowMke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked && allowAdmin.isChecked()) {
					allowAdmin.setChecked(false);
				}
			}
		});
		
		allowRefund.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked && allowAdmin.isChecked()) {
					allowAdmin.setChecked(false);
				}
			}
		});
		
		if (member != null) {
			fillViewFromObject(member);
		}
		else {
			ImageView memberPhotoView = (ImageView) findViewById(R.id.staff_management_member_photo);
			memberPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.user_blue_icon));
		}
	}
	
	/**
	 * The stored member is looked up again by the received key to choose between add and update.
	 * With no received key, the lookup uses pin 0 and an empty name.
	 */
	public void saveOrUpdateMember(long receivedMemberPin, String receivedMemberName) {
		
		StaffMember receivedMember = null;
		
		try {
			receivedMember = lib.retrieveStaffMember(receivedMemberPin, receivedMemberName);
		} catch (StaffMemberNotFoundException e) {
			// no existing member: it will be added
		}
		
		// Must run before the error check, because it sets the field errors that the check reads.
		StaffMember member = fillObjectFromView();
		
		EditText memberName = (EditText) findViewById(R.id.staff_management_name_value);
		EditText memberPin = (EditText) findViewById(R.id.staff_management_pin_value);
		
		// Saving goes ahead only when neither field carries error text, that is, when the name is
		// present and the PIN is present and numeric.
		if (!StringUtils.isNotBlank(memberName.getError()) && !StringUtils.isNotBlank(memberPin.getError())) {

			try {	
				
				if (receivedMember == null) {
					lib.addStaffMember(member);
				}
				else {
					// The old pin and name identify the stored record, so both can be changed in
					// the form.
					lib.updateStaffMember(member, receivedMember.getPin(), receivedMember.getName());
				}
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				
				finish();
				Log.i(tag, "Staff member added: " + member.getName());
			}
			
			catch (SQLiteConstraintException e) {
				Toast.makeText(this, getString(R.string.staff_management_member_duplicate_pin_warning), Toast.LENGTH_LONG).show();
				Log.e(tag, "Duplicate combination: PIN and Name", e);
			}
		}
		else {
			Toast.makeText(this, getString(R.string.staff_management_member_empty_fields_warning), Toast.LENGTH_LONG).show();
		}
	}

	public void cancel(View v) {
		finish();
	}
	
	private StaffMember fillObjectFromView() {
		
		StaffMember member = new StaffMember();
		
		ImageView memberPhotoView = (ImageView) findViewById(R.id.staff_management_member_photo);
		// A photo is stored only when the view yields a cache bitmap. The photo-setting paths
		// enable the drawing cache; the default-icon paths do not.
		Bitmap bmp = memberPhotoView.getDrawingCache();
		if (bmp != null) {		
				member.setPicture(convertImageToByteArray(bmp));
				Log.i(tag, "Image saved!");
		}
		
		EditText memberName = (EditText) findViewById(R.id.staff_management_name_value);
		if (StringUtils.isNotBlank(memberName.getText().toString())) {
			member.setName(memberName.getText().toString());
		}
		else {
			memberName.setError("Name is required!");
			memberName.setHint("please enter the name");
		}
		
		EditText memberPin = (EditText) findViewById(R.id.staff_management_pin_value);
		
		if (StringUtils.isNotBlank(memberPin.getText().toString())) {
			try {
				// Input such as "12a", or a number beyond the range of long, throws
				// NumberFormatException. The field is then flagged and the pin is left unset.
				member.setPin(Long.valueOf(memberPin.getText().toString()));
			}
			catch (NumberFormatException e) {
				memberPin.setError("Pin is not a valid number!");
			}
		}
		else {
			memberPin.setError("Pin is required!");
			memberPin.setHint("please enter the pin");
		}
		
		CheckBox allowMke = (CheckBox) findViewById(R.id.staff_management_mke_value);
		if (allowMke.isChecked()) {
			member.setMke(ACTION_ALLOWED);
		}
		else {
			member.setMke(ACTION_DENIED);
		}
		
		CheckBox allowRefund = (CheckBox) findViewById(R.id.staff_management_refund_value);
		if (allowRefund.isChecked()) {
			member.setRefund(ACTION_ALLOWED);
		}
		else {
			member.setRefund(ACTION_DENIED);
		}
		
		CheckBox allowAdmin = (CheckBox) findViewById(R.id.staff_management_admin_value);
		if (allowAdmin.isChecked()) {
			member.setAdmin(ACTION_ALLOWED);
		}
		else {
			member.setAdmin(ACTION_DENIED);
		}
		
		return member;
	}

	private byte[] convertImageToByteArray(Bitmap imageBmp) {
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		imageBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
	
	private class AddPhotoOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			selectImage();
		}
	}
	
	private void selectImage() {

		// onClick compares these labels by text, so any change to a label must also change the
		// comparisons below.
		final CharSequence[] items = {
				"Take Photo",
				"Choose from Library",
				"Cancel"
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Photo");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {
					//cameraIntent
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Starts the camera only when some installed activity can handle the capture
					// intent; otherwise the tap does nothing.
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) 
					{
						startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
					}
				} else if (items[item].equals("Choose from Library")) {
					//galleryIntent
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, IMAGE_PICKER_SELECT);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled camera or gallery pick leaves the current
		// photo unchanged.
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			switch (requestCode) {
				case REQUEST_IMAGE_CAPTURE:
					// The camera activity returns its bitmap in the "data" extra.
					Bitmap imageBitmap = (Bitmap) extras.get("data");
					staffMemberPhoto.setDrawingCacheEnabled(true);
					staffMemberPhoto.setImageBitmap(imageBitmap);
					break;
					
				case IMAGE_PICKER_SELECT:
					// Returns null when the content query yields no cursor or no row. In that case
					// the photo view is cleared.
					Bitmap bmp = StaffMemberDetails.getBitmapFromCameraData(data, this);
					
					staffMemberPhoto.setDrawingCacheEnabled(true);
					staffMemberPhoto.setImageBitmap(bmp);
					break;
			}
		}
	}
	
	private void fillViewFromObject(final StaffMember member) {
		
		ImageView memberPhotoView = (ImageView) findViewById(R.id.staff_management_member_photo);
		if (member.getPicture() != null) {
			
			Bitmap memberPhoto = BitmapFactory.decodeByteArray(member.getPicture(), 0, member.getPicture().length);
			memberPhotoView.setDrawingCacheEnabled(true);
			memberPhotoView.setImageBitmap(memberPhoto);
		}
		else {
			memberPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.user_blue_icon));
		}
		
		EditText memberName = (EditText) findViewById(R.id.staff_management_name_value);
		memberName.setText(member.getName());
		
		EditText memberPin = (EditText) findViewById(R.id.staff_management_pin_value);
		memberPin.setText(String.valueOf(member.getPin()));
		
		CheckBox allowMke = (CheckBox) findViewById(R.id.staff_management_mke_value);
		// Checkboxes are only ever checked here, never cleared. Admin is set last, and its
		// listener also checks mke and refund.
		if (member.getMke() == ACTION_ALLOWED) {
			allowMke.setChecked(true);
		}

		CheckBox allowRefund = (CheckBox) findViewById(R.id.staff_management_refund_value);
		if (member.getRefund() == ACTION_ALLOWED) {
			allowRefund.setChecked(true);
		}
		
		CheckBox allowAdmin = (CheckBox) findViewById(R.id.staff_management_admin_value);
		if (member.getAdmin() == ACTION_ALLOWED) {
			allowAdmin.setChecked(true);
		}
		
		Button deleteMemberButton = (Button) findViewById(R.id.staff_management_member_delete);
		deleteMemberButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteMember(member);
			}
		});
	}
	
	public void deleteMember(StaffMember member) {
		
		// The stored active-user PIN is cleared when this is the only remaining member or its PIN
		// is the stored one. The stored PIN defaults to "0" when missing. For example, with a
		// stored PIN of "1234", deleting member 1234 removes the preference.
		if (lib.retrieveStaffMembers().size() == 1 || (member.getPin() == Long.valueOf(SharedPrefsUtil.getFromSharedPrefs(getApplicationContext(), "KEY_ACTIVE_USER_PIN", "0")).longValue())) {
			SharedPrefsUtil.removeFromSharedPrefs(getApplicationContext(), "KEY_ACTIVE_USER_PIN");
		}
		
		lib.removeStaffMember(member.getPin(), member.getName());
		
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		
		finish();
	}

	  public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
	        Uri selectedImage = data.getData();
	        // Asks the content provider for the file path column of the picked image.
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	        Cursor cursor =
	        		context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	 
	        if (cursor == null) {
	        	return null;
	        }
	        String picturePath;
	        try {
	        	if (!cursor.moveToFirst()) {
	        		return null;
	        	}
	 
	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        	picturePath = cursor.getString(columnIndex);
	        } finally {
	        	// The cursor is closed on every path out of the try block, including both early
	        	// returns of null.
	        	cursor.close();
	        }

	        // Decodes the full image from the file path the provider returned.
	        return BitmapFactory.decodeFile(picturePath);
	    }
	  
	  public void onBackgroundClick(View v)
	  {
		  // Hides the soft keyboard when the background is tapped.
		  InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		  inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
	  }
}
