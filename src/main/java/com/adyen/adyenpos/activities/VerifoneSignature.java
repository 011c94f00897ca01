/*
 * Shows a signature image passed in as bytes by the launching intent, or a receipt prompt when
 * none came, and lets the user accept or decline it. onCreate reads the extra before handleView
 * binds the views and picks the message. Accepting reads the image back from the same ImageView,
 * scales it, recompresses it as JPEG and returns it as the activity result. Declining asks for
 * confirmation, cancels the transaction through the library and finishes without setting a result.
 */
package com.adyen.adyenpos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.util.Theme;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.NotProcessingTransactionException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

import java.io.ByteArrayOutputStream;

public class VerifoneSignature extends SherlockFragmentActivity {
    /**
     * Intent extra key under which the caller passes the encoded signature image bytes.
     */
    public static final String SIGNATURE_FROM_TERMINAL = "terminalSignature";
    /**
     * Result extra key holding the compressed JPEG bytes returned on accept.
     */
    public static final String EXTRA_IMAGEDATA = "imagedata";
    private static final String tag = "adyen-ui-" + VerifoneSignature.class.getSimpleName();
    private AdyenLibraryInterface lib;
    /**
     * Stays null when the intent is missing or lacks the extra; handleView treats null and an
     * empty array alike.
     */
    private byte[] signatureFromTerminalData;
    private ImageView signatureFromTerminalView;
    private TextView confirmSignatureMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifone_signature);
        Theme.makeCustomActionBar(getSupportActionBar());

        Intent intent = getIntent();
        if (intent != null) {
            signatureFromTerminalData = intent.getByteArrayExtra(SIGNATURE_FROM_TERMINAL);
        }
        // Must run after setContentView and after the extra is read, since it looks up views and
        // branches on the data.
        handleView();
    }

    private void handleView() {
        try {
            // If this throws, the exception is only logged and the screen is still shown.
            lib = LibraryReal.getLib();
        } catch (NotYetRegisteredException e) {
            Log.e(tag, "App is not registered", e);
        }
        confirmSignatureMessage = (TextView) findViewById(R.id.activity_verifone_validate_text);
        signatureFromTerminalView = (ImageView) findViewById(R.id.activity_verifone_signature_from_terminal);
        // With image data, decode and show it. With none, hide the image view but keep its layout
        // space (INVISIBLE, not GONE) and show the receipt message instead.
        if (signatureFromTerminalData != null && signatureFromTerminalData.length > 0) {
            if (signatureFromTerminalData != null && signatureFromTerminalData.length > 0) {
                // decodeByteArray returns null for bytes it cannot decode, which leaves the view
                // without an image.
                Bitmap signatureFromTerminalBmp = BitmapFactory.decodeByteArray(signatureFromTerminalData, 0, signatureFromTerminalData.length);
                signatureFromTerminalView.setImageBitmap(signatureFromTerminalBmp);
            }
            confirmSignatureMessage.setText(getResources().getString(R.string.verifone_signature_validate_image_message));
        } else {
            signatureFromTerminalView.setVisibility(View.INVISIBLE);
            confirmSignatureMessage.setText(getResources().getString(R.string.verifone_signature_validate_receipt_message));
        }
    }

    public void declineSignatureClicked(View v) {
        // Keeps a reference to the activity so the dialog listener can finish it.
        final VerifoneSignature signature = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.cancel)
                .setMessage(R.string.cancel_transaction).
                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the user clicks Yes perform the following
                        try {
                            lib.cancelTransaction();
                        } catch (NotProcessingTransactionException e) {
                            Log.e(tag, "Transaction could not be processed", e);
                        } finally {
                            // Runs whether or not cancelling threw, so choosing Yes always closes
                            // the screen.
                            dialog.cancel();
                            ((Activity) signature).finish();
                        }
                    }
                }).setNegativeButton(android.R.string.no, null);
        AlertDialog declineSignatureDialog = builder.create();
        declineSignatureDialog.show();
    }

    public void acceptSignatureClicked(View v) {
        doSaveSendImage();
    }

    private void doSaveSendImage() {
        //get bitmap of signature image
        signatureFromTerminalView.setDrawingCacheEnabled(true);
        signatureFromTerminalView.buildDrawingCache();
        // Copies the drawing cache before disabling it, since disabling frees the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(signatureFromTerminalView.getDrawingCache());
        signatureFromTerminalView.setDrawingCacheEnabled(false);
        // resize bitmap
        float ratio = ((float) 400) / (float) bitmap.getWidth();
        Log.d("QUALITY", "" + ratio);
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);
        //compress bitmap until at most 7500 bytes
        int quality = 100;
        ByteArrayOutputStream stream = null;
        // Encodes at quality 100, 90, down to 10, replacing the stream each time. It stops at the
        // first size of 7500 bytes or less, or after the pass at quality 10 even if the output is
        // still larger.
        do {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            quality -= 10;
            Log.d("QUALITY", "quality: " + quality + ". size: " + stream.size());
        } while (stream.size() > 7500 && quality > 0);
        //save bitmap
        byte[] imagedata = stream.toByteArray();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_IMAGEDATA, imagedata);
        // This is the only place a result is set. A declined signature finishes without one, so
        // the caller receives RESULT_CANCELED.
        setResult(RESULT_OK, intent);
        finish();
    }


}
