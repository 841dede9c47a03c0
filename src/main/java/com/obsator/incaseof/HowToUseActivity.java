/*
 * Walks the user through a series of how-to screens held in a ViewFlipper. Each tap on the flipper
 * shows the next screen, and the get-started button closes the activity, returning to whatever
 * launched it.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.obsator.incaseofcrisis.R;

public class HowToUseActivity extends Activity {

	public ViewFlipper flipHowTo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_use);
		
		flipHowTo = (ViewFlipper) findViewById(R.id.viewFlipper1);
		
		flipHowTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ViewFlipper wraps from the last child back to the first, so tapping keeps
				// cycling through the screens.
				flipHowTo.showNext();
			}
		});
		
		// get started button
		ImageButton btnDone = (ImageButton)findViewById(R.id.imgbtnGetStarted);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close this activity
				finish();
			}
		});
	}
	
}
