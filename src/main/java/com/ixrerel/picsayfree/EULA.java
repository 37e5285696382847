/*
 * Builds the license screen in code: a scrolling text above two equal buttons. The result is
 * preset to cancelled so that every way out of the screen, except the accept button, reports a
 * refusal.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the end-user license agreement with accept and decline. Accept returns RESULT_OK,
 * decline (or back) RESULT_CANCELED; MainApp.onSetupResult acts on the result.
 */
public class EULA extends Activity implements View.OnClickListener {
	Button accept;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that back, or the activity ending any other way, reports a refusal.
		setResult(RESULT_CANCELED);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		TextView text = new TextView(this);
		text.setText(R.string.eula_text);
		scroll.addView(text);
		// Height 0 with weight 1 lets the scrolling text fill all space the button row leaves.
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));

		LinearLayout buttons = new LinearLayout(this);
		accept = new Button(this);
		accept.setText(R.string.eula_accept);
		accept.setOnClickListener(this);
		// Width 0 with weight 1 on both buttons splits the row equally.
		buttons.addView(accept, new LinearLayout.LayoutParams(0, -2, 1.0f));
		Button decline = new Button(this);
		decline.setText(R.string.eula_decline);
		decline.setOnClickListener(this);
		buttons.addView(decline, new LinearLayout.LayoutParams(0, -2, 1.0f));
		root.addView(buttons);
		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		// The click is matched against the accept button by reference; every other button
		// declines.
		setResult(v == accept ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
