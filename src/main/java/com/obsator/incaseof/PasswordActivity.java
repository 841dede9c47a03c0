/*
 * Shows a password prompt for one plan download and hands the request back to the activity that
 * started this one for a result. A PublicationRequest arrives as a serializable extra, and its
 * title fills the heading. Every exit path returns that same object under the "PublicationRequest"
 * key. The use-password button and the keyboard's Done action store the typed text in it and
 * return RESULT_OK. Cancel, the back arrow and the system back key return it unchanged with
 * RESULT_CANCELED.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obsator.incaseofcrisis.R;

public class PasswordActivity extends Activity {

	private Button btnUsePassword;
	private EditText txtPassword;
	private TextView txtPlanName;
	private Button btnCancel;
	private ImageButton btnBack;
	private TextView txtView1;
	private TextView txtView3;
	/**
	 * Read from the launching intent at the end of onCreate; the listeners read it only when they
	 * fire, which is after onCreate has finished.
	 */
	private PublicationRequest pubReq;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_password);
		
		btnUsePassword = (Button)findViewById(R.id.btnUsePassword);
		txtPassword = (EditText)findViewById(R.id.editTextPassword);
		txtPlanName = (TextView)findViewById(R.id.textViewAddPlanName);
		btnCancel = (Button)findViewById(R.id.btnCancelDownload);
		btnBack = (ImageButton)findViewById(R.id.backToPlans);
		txtView1 = (TextView)findViewById(R.id.textView1);
		txtView3 = (TextView)findViewById(R.id.textView3);

		// Loaded from the app's assets on each creation and applied to every text view and button
		// except the password field.
		Typeface Lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		txtPlanName.setTypeface(Lato);
		txtView1.setTypeface(Lato);
		txtView3.setTypeface(Lato);
		btnUsePassword.setTypeface(Lato);
		btnCancel.setTypeface(Lato);

		btnUsePassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				String passStr = txtPassword.getText().toString();
				// The entered text, which may be empty, is written into the request itself, so the
				// caller gets the password together with the rest of the plan details.
				pubReq.setPassword(passStr);
				resultIntent.putExtra("PublicationRequest", pubReq);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		txtPassword.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the Done action submits. handled stays false in every case, so the editor
		        // action is reported as not consumed even after the activity finishes.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
	                Intent resultIntent = new Intent();
	                String passStr = txtPassword.getText().toString();
	                pubReq.setPassword(passStr);
	                resultIntent.putExtra("PublicationRequest", pubReq);
	                setResult(RESULT_OK, resultIntent);
	                finish();
		        }
		        return handled;
		    }
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				// The request is returned on cancel too, so the caller receives the same object on
				// both outcomes; any password set earlier is left as it was.
				resultIntent.putExtra("PublicationRequest", pubReq);
				setResult(RESULT_CANCELED, resultIntent);
				finish();				
			}			
		});
		
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("PublicationRequest", pubReq);
				setResult(RESULT_CANCELED, resultIntent);
				finish();				
			}
		});
        
        // Read after the listeners are wired; the heading shows the request's PubTitle field.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pubReq = (PublicationRequest) extras.getSerializable("PublicationRequest");
            txtPlanName.setText(pubReq.getPubTitle());
        }
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour so the result is set before finishing, in the same
		// way as the cancel button.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("PublicationRequest", pubReq);
		setResult(RESULT_CANCELED, resultIntent);
		finish();
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_password, menu);
		return true;
	}

}
