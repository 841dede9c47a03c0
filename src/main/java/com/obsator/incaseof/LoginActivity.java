/*
 * A login landing screen that only routes elsewhere. The login, create and continue buttons
 * replace this screen with the account, create-account or main screen. The privacy and terms
 * buttons open WebViewActivity on top of this screen, passing urlLoad, titleLoad and postData
 * extras. All labels get the Lato font from assets before the listeners are attached.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsator.incaseofcrisis.R;

public class LoginActivity extends Activity {
	/**
	 * View references, filled by findViewById in onCreate; they are null before setContentView
	 * runs.
	 */
	Button btnLogin,btnCreate,btnContinue,btnPrivacy,btnTerms;
	ImageView imageView1;
	TextView textView1,agreeToTerms;
	private String custom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("LoginActivity", "onCreate");
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		//get screen objects with IDs
		btnLogin  = (Button)findViewById(R.id.btnLogin);    	
        btnCreate = (Button)findViewById(R.id.btnCreate);
        btnContinue = (Button)findViewById(R.id.btnContinue);
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		btnPrivacy = (Button)findViewById(R.id.btnPrivacy);
		btnTerms = (Button)findViewById(R.id.btnTerms);
		textView1 = (TextView)findViewById(R.id.textView1);
		agreeToTerms  = (TextView)findViewById(R.id.agreeToTerms);
		//asset fonts
		Typeface Lato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		btnLogin.setTypeface(Lato);
		btnCreate.setTypeface(Lato);
		btnContinue.setTypeface(Lato);
		btnPrivacy.setTypeface(Lato);
		btnTerms.setTypeface(Lato);
		textView1.setTypeface(Lato);
		agreeToTerms.setTypeface(Lato);
		//handle button activities
		btnLogin.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
		  		//goto next screen
	          Log.v("LoginActivity", "Continuing to AppAccount");
		      Intent intent = new Intent(LoginActivity.this, AccountActivity.class);
		      startActivity(intent);
		      // finish() removes this screen from the back stack, so Back from the next screen
		      // does not return here.
		      finish();
		  }
		});
		
		btnCreate.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
          Log.v("LoginActivity", "Creating a new account");
		  //goto next screen
		  Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
		  startActivity(intent);
		  finish();
		  }
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
	          Log.v("LoginActivity", "Contining without login");
			  // Sets the static MainActivity.noPlansYet flag to false before the main screen
			  // starts.
			  MainActivity.noPlansYet = false;
			  //goto next screen
			  Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			  startActivity(intent);
			  finish();
		  }
		});
		
		
		btnPrivacy.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
		          Log.v("LoginActivity", "Opening Privacy Policy");		    	
			      Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
			      // The address comes from a string resource, so it can change without code
			      // changes.
			      String gotoURL = LoginActivity.this.getString(R.string.privacyLink);
			      intent.putExtra("urlLoad",  gotoURL);
			      intent.putExtra("titleLoad", "Privacy Policy");
			      // postData is sent as the literal "none"; this screen is not finished, so Back
			      // returns to it.
			      intent.putExtra("postData",  "none");
			      startActivity(intent);
			  }
		});
		btnTerms.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {		    	
		          Log.v("LoginActivity", "Opening Terms & Conditions");		    	
			      Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
			      String gotoURL = LoginActivity.this.getString(R.string.termsLink);
			      intent.putExtra("urlLoad",  gotoURL);
			      intent.putExtra("titleLoad", "Terms & Conditions");
			      intent.putExtra("postData",  "none");
			      startActivity(intent);
			  }
		});
	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning true makes the inflated login menu show.
		return true;
	}
}
