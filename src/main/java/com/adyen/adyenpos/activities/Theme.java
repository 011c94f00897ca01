/*
 * Lets the user set the app's theme colour and header logo. The colour comes from the text field
 * or from a colour dialog that saves at once; it is checked with Color.parseColor and stored as
 * both primary and secondary colour through ThemePreferences. A picked gallery image is scaled to
 * fit a 360 by 90 dp box and written as a PNG to the private file "logo". reset deletes that file
 * and restores ThemePreferences.DEFAULT_COLOR.
 */
package com.adyen.adyenpos.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.adyen.adyenpos.generic.ThemePreferences;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import yuku.ambilwarna.AmbilWarnaDialog;

public class Theme extends SherlockActivity {
	/**
	 * Request code that onActivityResult matches for the gallery pick.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final String tag = "adyen-ui-"
			+ Theme.class.getSimpleName();
	private Bitmap customImage;
	private Button buttonPickColor = null;
	private TextView tv = null;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		buttonPickColor = (Button) findViewById(R.id.buttonPickColor);
		tv = (TextView) findViewById(R.id.themecolor);
		ThemePreferences themePreferences = new ThemePreferences(this);
		buttonPickColor.setBackgroundColor(themePreferences.getPrimaryColor());
		// Integer.toHexString gives the ARGB value as hex without a leading zero, so 0xff3366cc
		// shows as #ff3366cc.
		tv.setText("#" + Integer.toHexString(themePreferences.getPrimaryColor()));
	}

	@Override
	protected void onResume() {
		com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());
		super.onResume();

	}

	public void saveThemeColor(View v) {

		// Empty text stores nothing. Otherwise the text must parse with Color.parseColor, which
		// accepts forms such as #RRGGBB and #AARRGGBB; if it does not, a toast reports it and
		// nothing is saved.
		if (!Text.isEmptyOrNull(tv.getText().toString())) {
			try{
				Color.parseColor(tv.getText().toString());
			} catch (IllegalArgumentException exc) {
				Toast.makeText(this, "Invalid Color" +tv.getText().toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			ThemePreferences themePreferences = new ThemePreferences(this);
			themePreferences.setPrimaryColor(Color.parseColor(tv.getText().toString()));
			// Primary and secondary are both set to the same colour.
			themePreferences.setSecondaryColor(Color.parseColor(tv.getText().toString()));
			buttonPickColor = (Button) findViewById(R.id.buttonPickColor);
			buttonPickColor.setBackgroundColor(Color.parseColor(tv.getText().toString()));
		}

		Toast.makeText(this, "Custom Color Saved", Toast.LENGTH_SHORT).show();

	}
	

	public void chooseBitmap(View v) {
		// Opens a picker for any image type; the result comes back through onActivityResult under
		// SELECT_PHOTO.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	public void reset(View v) {
		// Deletes the stored logo file, then restores the default colours and redraws the action
		// bar.
		this.deleteFile("logo");
		ThemePreferences themePreferences = new ThemePreferences(this);
		themePreferences.setPrimaryColor(ThemePreferences.DEFAULT_COLOR);
		themePreferences.setSecondaryColor(ThemePreferences.DEFAULT_COLOR);
		buttonPickColor = (Button) findViewById(R.id.buttonPickColor);
		buttonPickColor.setBackgroundColor(ThemePreferences.DEFAULT_COLOR);
		tv.setText("#ff3d892d");
		com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());
	}
	
	
	public void chooseColor(View v) {
		// The colour picker starts from the stored primary colour.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(v.getContext(), new ThemePreferences(this).getPrimaryColor(),
				new AmbilWarnaDialog.OnAmbilWarnaListener() {           
			@Override                     
			public void onOk(AmbilWarnaDialog dialog, int color) {
				tv.setText("#" + Integer.toHexString(color));
				// OK writes the picked colour as hex text and saves it at once; the view argument
				// is unused, so null is passed.
				saveThemeColor(null);
			}
			               
			@Override                     
			public void onCancel(AmbilWarnaDialog dialog) {
				          
			}
		});
		dialog.show();
		
		
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				InputStream imageStream;
				try {
					imageStream = getContentResolver().openInputStream(
							selectedImage);
					// A stream that cannot be decoded gives null, which is logged and ends
					// handling without saving anything.
					Bitmap logo = BitmapFactory.decodeStream(imageStream);
					imageStream.close();
					if (logo == null) {
						Log.w(tag, "Could not decode selected image");
						return;
					}

					/*
					 * now, we need to resize the image to fit our desired
					 * widthXheight
					 */
					int width = logo.getWidth();
					int height = logo.getHeight();

					// The box is 360 by 90 dp converted to pixels, so at density 2 it is 720 by
					// 180.
					float mMaxWidth = 360.0f
							* getResources().getDisplayMetrics().density;
					float mMaxHeight = 90.0f
							* getResources().getDisplayMetrics().density;

					float scaleWidth = mMaxWidth;
					float scaleHeight = mMaxHeight;

					float ratio = (float) width / (float) height;
					// if we need to conform to y use y, calculate x
					if (mMaxWidth / mMaxHeight > ratio) {
						scaleWidth = width * (mMaxHeight / height);
					}
					// we need to conform to x use x, calculate y
					else {
						scaleHeight = height * (mMaxWidth / width);
					}

					customImage = Bitmap.createScaledBitmap(logo,
							(int) scaleWidth, (int) scaleHeight, false);

					// Overwrites the private file "logo"; the quality value 100 has no effect on
					// lossless PNG.
					FileOutputStream fout = openFileOutput("logo", MODE_PRIVATE);
					customImage.compress(Bitmap.CompressFormat.PNG, 100, fout);
					fout.flush();
					fout.close();

					Toast.makeText(
							this,
							"Custom Image Saved: " + customImage.getWidth()
									+ "w x " + customImage.getHeight() + "h",
							Toast.LENGTH_SHORT).show();
				} catch (FileNotFoundException e) {
					Log.w(tag, "", e);
				} catch (IOException e) {
					Log.w(tag, "", e);
				}

			}

		default:
			break;
		}
	}

}
