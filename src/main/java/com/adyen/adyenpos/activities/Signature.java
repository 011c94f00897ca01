/*
 * Shows a signature pad together with the amount and up to two name lines taken from the launching
 * intent. When OK is pressed it returns the drawn signature as JPEG bytes under EXTRA_IMAGEDATA
 * with RESULT_OK. A local broadcast with the SIGNATURE_TIMEOUT action ends the screen with
 * RESULT_CANCELED instead. Its receiver is registered in onCreate and removed in onDestroy. The
 * signature view is looked up in onResume, so the Clear and OK handlers depend on onResume having
 * run first.
 */
package com.adyen.adyenpos.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.adyen.adyenpos.generic.ThemePreferences;
import com.adyen.adyenpos.signature.SignatureView;
import com.adyen.adyenpos.util.POSDataUtil;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.io.ByteArrayOutputStream;

/*
 * Signature capture screen
 * Returns the signature image data on OK, or is cancelled when the signature times out
 */
public class Signature extends Activity
{
	// extras for communication with intent
	public final static String AMOUNT_EXTRA 					= "amount";
	/**
	 * When this extra is non-empty, its amount is shown in place of the one from AMOUNT_EXTRA.
	 */
	public final static String UPDATED_AMOUNT_EXTRA 	= "updatedAmount";
	public final static String CURRENCY_EXTRA 				= "currency";
	/**
	 * A name1 longer than 100 characters is treated as Base64 image data and shown as an inline
	 * picture above name2 rather than as text.
	 */
	public final static String NAME1_EXTRA 						= "name1";
	public final static String NAME2_EXTRA 						= "name2";

	// resulting imagedata (jpeg). Sent back.
	public static final String EXTRA_IMAGEDATA = "imagedata";
	
	// when this intent is received, the activity is aborted with result code RESULT_CANCELED
	public final static String SIGNATURE_TIMEOUT = "signature-timeout";

	//Used for debugging
	private final static String tag = "adyen-ui-" + Signature.class.getSimpleName();

	// vars
	private SignatureView 	mView;
	private TextView 				signatureAmount;
	private TextView 				signatureName;

	private String 					amount;
	private String 					updatedAmount;
	private String 					currency;

	private String 					name1;
	private String 					name2;
	
	/**
	 * Decodes the img source as Base64 bitmap bytes and returns null when the bytes are not a
	 * decodable bitmap. The image is fixed at 118 by 40 density-independent pixels, so at density
	 * 2.0 its bounds are 236 by 80 pixels.
	 */
	private Html.ImageGetter imageGetter = new Html.ImageGetter()
	{
		@Override
		public Drawable getDrawable(String source)
		{
			Drawable ret = null;
			byte[] data  = Base64.decode(source, 0);
			Bitmap bmp   = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null)
			{
				ret = new BitmapDrawable(bmp);
				float scale = Signature.this.getResources().getDisplayMetrics().density;
				ret.setBounds(0, 0, (int)(118 * scale), (int)(40 * scale));
			}
			return ret;
		}
	};

	// react to the click on the Clear button. Clear
	public void ClearClicked(View v)
	{
		mView.clear();
	}

	private void doSaveSendImage()
	{
		// The cached bitmap is copied with createBitmap before caching is switched off, because
		// disabling the cache destroys the cached bitmap.
		mView.setDrawingCacheEnabled(true);
		mView.buildDrawingCache();
		Bitmap bm = Bitmap.createBitmap(mView.getDrawingCache());
		mView.setDrawingCacheEnabled(false);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Scales to a width of 400 pixels and keeps the aspect ratio. For example, a 1200x300
		// capture gives a ratio of 1/3 and a 400x100 bitmap.
		float ratio = 400f / bm.getWidth();
		Log.d("QUALITY", "" + ratio);
		bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() * ratio), (int)(bm.getHeight() * ratio), true);

		// lower the JPEG quality until the image is small enough
		int quality = 100;
		// Qualities 100, 90, and so on down to 10 are tried in turn. The loop stops at the first
		// encoding of at most 7500 bytes (50 * 150), or after the quality-10 attempt, whose output
		// is kept even if it is larger. The logged quality has already been lowered by 10.
		do
		{
			baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 10;
			
			Log.d("QUALITY", "quality: " + quality + ". size: " + baos.size());
		} while (baos.size() > (50 * 150) && quality > 0);

		byte[] imagedata = baos.toByteArray();

		Intent intent = new Intent();
		intent.putExtra(EXTRA_IMAGEDATA, imagedata);

		setResult(RESULT_OK, intent);

		finish();
	}

	// react to the click on the Ok button. Store image, generate data and send it back
	public void OkClicked(View v)
	{
		doSaveSendImage();
	}

	private BroadcastReceiver signatureTimeoutMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The result code must be set before finish so the caller receives RESULT_CANCELED.
			Signature.this.setResult(RESULT_CANCELED);
			finish();	
		}
	};


	@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get extras (passed in) for setting up screen
		Intent intent = getIntent();
		if (intent != null)
		{
			// Each amount is set only when its extra is non-empty. If both stay null, neither the
			// amount text nor the name text is set.
			if (!Text.isEmptyOrNull(intent.getStringExtra(AMOUNT_EXTRA)))
			{
				amount = POSDataUtil.toDisplayAmount(intent.getStringExtra(AMOUNT_EXTRA));
			}
			if (!Text.isEmptyOrNull(intent.getStringExtra(UPDATED_AMOUNT_EXTRA)))
			{
				updatedAmount = POSDataUtil.toDisplayAmount(intent.getStringExtra(UPDATED_AMOUNT_EXTRA));
			}
			currency        = POSDataUtil.currencyToSymbol(intent.getStringExtra(CURRENCY_EXTRA));
			name1         = intent.getStringExtra(NAME1_EXTRA);
			name2         = intent.getStringExtra(NAME2_EXTRA);
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signature);

		StateListDrawable sd = (StateListDrawable) this.getResources().getDrawable(R.drawable.knopbg);

		// set button theme
		GradientDrawable gd = (GradientDrawable) this.getResources().getDrawable(R.drawable.knopbg_normal);
		gd.setColor(new ThemePreferences(this).getPrimaryColor());
		// Adds a pressed-state entry filled with the theme's primary colour to the button's state
		// list.
		sd.addState (new int [] {android.R.attr.state_pressed}, gd);
		// setBackground exists only from Jelly Bean on, so older versions use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
		    findViewById(R.id.oksignature).setBackgroundDrawable(sd);
		}
		else 
		{
			findViewById(R.id.oksignature).setBackground(sd);
		}

		// find-hook views
		signatureAmount = (TextView) findViewById(R.id.signatureamount);
		signatureName   = (TextView) findViewById(R.id.signaturename1);

		// set view texts
		if (amount != null || updatedAmount != null)
		{
			// The currency symbol is followed by the updated amount when there is one, otherwise
			// by the original amount.
			signatureAmount.setText(String.format("%s %s", currency, updatedAmount != null ? updatedAmount : amount));
			
			if(name1 != null && name1.length() > 100)
			{
				try
				{
					// name1 becomes the src of an img tag, which imageGetter resolves while the
					// HTML is parsed. Any exception falls back to plain text lines.
					Spanned spanned = Html.fromHtml(String.format("<img src=\"%s\"/><BR/>%s", name1, name2), imageGetter, null);
					signatureName.setText(spanned);
				}
				catch(Exception ex)
				{
					Log.e(tag, "", ex);
					signatureName.setText(String.format("%s\n%s", Text.isEmptyOrNull(name1) ? "" : name1, Text.isEmptyOrNull(name2) ? "" : name2));
				}
			}
			else
			{
				signatureName.setText(String.format("%s\n%s", Text.isEmptyOrNull(name1) ? "" : name1, Text.isEmptyOrNull(name2) ? "" : name2));
			}
		}

		// for receiving signal that signature is timed out. abort the activity, returning an INT saying aborted.
		LocalBroadcastManager.getInstance(this).registerReceiver(signatureTimeoutMessageReceiver, new IntentFilter(SIGNATURE_TIMEOUT));
	}

	@Override
	protected
	void onResume()
	{
		super.onResume();
		
		// Looked up on every resume. ClearClicked and OkClicked use this reference.
		mView = (SignatureView) findViewById(R.id.signature);
		mView.requestFocus();
	}

	@Override
	protected
	void onDestroy()
	{
		// Matches the registration in onCreate, so a later timeout broadcast no longer reaches
		// this destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signatureTimeoutMessageReceiver);
		super.onDestroy();
	}
}
