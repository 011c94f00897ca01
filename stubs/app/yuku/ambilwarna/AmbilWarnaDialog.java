/*
 * Stand-in for the AmbilWarna colour-picker library (yuku.ambilwarna), which no package registry
 * serves. Written here from its one caller (activities/Theme): a dialog that starts at a colour,
 * lets the user change it and hands the chosen opaque colour to onOk, or calls onCancel.
 * It has only the members Theme uses, and builds its views in code, so it needs no resources.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour picker with a preview swatch, the colour as #rrggbb text and one slider per channel
 * (red, green, blue, each 0..255).
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onCancel(AmbilWarnaDialog dialog);

		void onOk(AmbilWarnaDialog dialog, int color);
	}

	private final AlertDialog dialog;
	private final OnAmbilWarnaListener listener;
	private final View preview;
	private final TextView hexText;
	private final SeekBar[] channels = new SeekBar[3];

	public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
		this.listener = listener;
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		preview = new View(context);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));
		hexText = new TextView(context);
		hexText.setPadding(0, padding / 2, 0, padding / 2);
		layout.addView(hexText);

		int[] start = { Color.red(color), Color.green(color), Color.blue(color) };
		String[] names = { "R", "G", "B" };
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < channels.length; i++) {
			TextView label = new TextView(context);
			label.setText(names[i]);
			layout.addView(label);
			channels[i] = new SeekBar(context);
			channels[i].setMax(255);
			channels[i].setProgress(start[i]);
			channels[i].setOnSeekBarChangeListener(update);
			layout.addView(channels[i]);
		}
		showColor();

		dialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (AmbilWarnaDialog.this.listener != null) {
							AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						cancelled();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						cancelled();
					}
				})
				.create();
	}

	public void show() {
		dialog.show();
	}

	/** The chosen colour, always opaque (alpha 0xff). */
	private int getColor() {
		return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
	}

	private void showColor() {
		int color = getColor();
		preview.setBackgroundColor(color);
		hexText.setText(String.format("#%06x", color & 0xffffff));
	}

	private void cancelled() {
		if (listener != null) {
			listener.onCancel(this);
		}
	}
}
