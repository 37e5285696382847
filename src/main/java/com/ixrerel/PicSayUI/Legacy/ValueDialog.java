/*
 * Builds an AlertDialog that steps a float value with plus and minus buttons, clamps it to [min,
 * max] and shows it through a NumberFormat. Each change is reported at once to the listener, keyed
 * by titleId. Cancel reports the starting value back, while Set only closes the dialog. A long
 * press starts Handler-driven auto-repeat. The current value lives in a holder shared by the click
 * listener and the handler.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

import java.text.NumberFormat;

public class ValueDialog {
	public static interface OnValueChangeListener {
		void onValueChanged(int id, float value);
	}

	/**
	 * The inflated layout must provide text1, value, plus_btn and minus_btn, and format and
	 * changeListener are used without null checks.
	 */
	public static Dialog createValueDialog(Context context, final int titleId,
						final float value,
						final float min, final float max, final float step,
						final NumberFormat format, 
						final OnValueChangeListener changeListener) {
		AlertDialog.Builder builder = app.view.PlatformCompat.instance.createDialogBuilder(context, 0);
		
		LayoutInflater inflater = LayoutInflater.from(app.view.PlatformCompat.instance.getDialogContext(builder, context));
		View contentView = inflater.inflate(R.layout.dialog_value, null);

		TextView titleText = (TextView)contentView.findViewById(android.R.id.text1);
		titleText.setText(titleId);
		final TextView valueText = (TextView)contentView.findViewById(R.id.value);
		valueText.setText(format.format(value));

		builder.setView(contentView);
		// The anonymous listeners can only capture final locals, so the mutable value is kept in
		// this holder.
		final ValueHolder holder = new ValueHolder();
		holder.value = value;

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				final float oldValue = holder.value;
				float newValue;
				// Any view other than plus_btn counts as minus.
				float delta = (v.getId() == R.id.plus_btn) ? +step : -step;
				// With value 9.5, step 1 and max 10, one press gives 10. A further press leaves 10
				// and notifies nobody.
				newValue = Math.max(min, Math.min(oldValue+delta, max));
				if (oldValue != newValue) {
					holder.value = newValue;
					valueText.setText(format.format(newValue));
					changeListener.onValueChanged(titleId, newValue);
				}
			}
		};

		// repeats the click while the button stays pressed, speeding up to a 150 ms interval
		final Handler repeatingClickEmulator = new Handler() {
			@Override public void handleMessage(Message msg) {
				// Only messages tagged 0x3 are repeat steps.
				if ((msg != null) && (msg.what == 0x3)) {
					try {
						View v = (View)msg.obj;
						// Repeating stops once the button is released.
						if (v.isPressed()) {
							final float oldValue = holder.value;
							listener.onClick(v);
							// Repeating also stops when the value reaches a limit and no longer
							// changes.
							if (holder.value != oldValue) {
								int delay = msg.arg2;
								if (delay >= 0) {
									// Starting from 300, repeats follow after 275, 250, 225, 200,
									// 175 and 150 ms, then every 150 ms.
									delay -= 25;
									if (delay < 150) {
										delay = 150;
									}
									msg = obtainMessage(0x3, msg.arg1, delay);
									msg.obj = v;
									this.sendMessageDelayed(msg, delay);
								}
							}
						}
					} catch(Exception e) {
					}
				}
			}
		};

		final View.OnLongClickListener longClickEmulator = new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				// The first step runs at once, with a 300 ms delay seed. Returning true consumes
				// the long press, so no extra click fires on release.
				Message msg = repeatingClickEmulator.obtainMessage(0x3);
				msg.obj = v;
				msg.arg1 = (v.getId() == R.id.plus_btn) ? +1 : -1;
				msg.arg2 = 300;
				repeatingClickEmulator.sendMessageDelayed(msg, 0);
				return true;
			}
		};

		View button = contentView.findViewById(R.id.plus_btn);
		button.setOnClickListener(listener);
		button.setOnLongClickListener(longClickEmulator);
		button = contentView.findViewById(R.id.minus_btn);
		button.setOnClickListener(listener);
		button.setOnLongClickListener(longClickEmulator);

		// A null listener means Set just closes the dialog, keeping the value already reported.
		builder.setPositiveButton(R.string.set, null);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the starting value so the caller can undo live changes. Dismissing by a
				// touch outside does not run this, so the last stepped value stays.
				changeListener.onValueChanged(titleId, value);
			}
		});
		
		AlertDialog dialog = builder.create();
		try {
			// Keeps the content behind the dialog undimmed, and failure to get the window is
			// ignored.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} catch (Exception e) {
		}
		dialog.setCanceledOnTouchOutside(true);	
		return dialog;
	}

	private static class ValueHolder {
		public float value;
	}
}
