/*
 * Shows a settings screen built from a bundled HTML asset in a WebView. It fills three marker
 * comments in that HTML with text chosen from the local database and the app lock state.
 * Custom-scheme links clicked on the page are intercepted to open other activities, compose emails
 * or log out. Toolbar buttons toggle the siren and torch through static state in ICOflashlight;
 * onPause releases them and onResume reapplies them. setWebView runs on create, on every resume
 * and after logout, so the page is rebuilt from current state each time, and leaving the screen
 * goes to LoginActivity when no account email is stored.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obsator.incaseofcrisis.R;
import com.cytenor.pinlock.AppLockManager;
import com.cytenor.pinlock.PasscodeManagePasswordActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * JavaScript is enabled for the settings page in onCreate; this annotation silences the lint
 * warning raised by that call.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SettingsActivity extends Activity {

    /**
     * Holds the generated settings HTML; setWebView loads it, and the WebViewClient set in
     * onCreate handles its link clicks.
     */
    private WebView webView;
    public ImageButton btnAlarm;
    public ImageButton btnFlashlight;
    public ImageButton btnBackToMain;
    /**
     * Waiting overlay that swaps with the WebView: shown when a page starts loading and hidden
     * when it finishes.
     */
    private RelativeLayout settingsWaitingLayout;
    /**
     * Taken from the launching intent's PubGUID extra. It stays empty when there are no extras,
     * and Bundle.getString gives null if the key is absent. It is used for the ownership lookup in
     * setWebView and passed on to PlanOwnershipActivity.
     */
    private String PubGUID = "";
    /**
     * Empty until getUUID fills it just before the incident link posts it.
     */
    private String stringDevice = "";
	/**
	 * String form of this app's PackageInfo; the fdude terms branch searches it with contains to
	 * pick a title.
	 */
	private String pckInfo = "";


    /**
     * Order matters here: the title feature must be requested before setContentView, and WebView
     * settings are applied before setWebView loads the first page.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        PackageManager pm = getApplicationContext().getPackageManager();
        try {
			// If the lookup fails, pckInfo stays empty, so the contains check in the fdude terms
			// branch takes its second title.
			pckInfo = pm.getPackageInfo(getPackageName(),0).toString();
			Log.v("Current App is ", pckInfo);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

        // findViewById returns null when the layout lacks the id, so the click handler is attached
        // only when the button exists.
        btnAlarm = (ImageButton) findViewById(R.id.btnMegaphone);
        if (btnAlarm != null) {
            btnAlarm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggles from the shared static flag; the icon is then chosen from
                    // sirenAlarmOn as read after setSirenAlarm returns.
                    ICOflashlight.setSirenAlarm(!ICOflashlight.sirenAlarmOn);

                    if (ICOflashlight.sirenAlarmOn) {
                        btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
                    } else {
                        btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
                    }
                }
            });
        }

        btnFlashlight = (ImageButton) findViewById(R.id.btnFlashlight);
        // Devices without torch mode hide the button and get no click handler.
        if (!ICOflashlight.hasTorchMode()) {
            btnFlashlight.setVisibility(View.GONE);
        } else if (btnFlashlight != null) {
            btnFlashlight.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
				public void onClick(View v) {
                    // Same toggle pattern as the alarm: invert isLightOn, then pick the icon from
                    // the flag's value after the call.
                    ICOflashlight.setCameraLight(!ICOflashlight.isLightOn);

                    if (ICOflashlight.isLightOn) {
                        btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
                    } else {
                        btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
                    }

                }
            });
        }

        btnBackToMain = (ImageButton) findViewById(R.id.btnBackToMain);
        if (btnBackToMain != null) {
            btnBackToMain.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					// With no stored account email the user goes to LoginActivity; otherwise the
					// normal back path runs.
					boolean authFlag = checkAccountSettings();
					if (!authFlag) {
						Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						// onBackPressed is this class's override, so it repeats the same account
						// check before going back.
						onBackPressed();
						finish();
					}
                }
            });
        }

        // Extras are absent when the screen is opened without any, and PubGUID then stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.PubGUID = extras.getString("PubGUID");
        }

        webView = (WebView) findViewById(R.id.webViewSettings);
        settingsWaitingLayout = (RelativeLayout) findViewById(R.id.settingswaitinglayout);

		// These two setters exist from API 16 on, so older devices skip them; they control what
		// scripts in file-scheme pages may reach.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}

		webView.getSettings().setJavaScriptEnabled(true);
        // Transparent so the activity's own background shows behind the HTML.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // First load of the page; the client below later handles link clicks and the loading
        // overlay.
        setWebView();

        // Each custom-scheme link in the settings HTML is matched by exact string equality. A
        // match starts an activity, composes an email or logs out, and returns true so the WebView
        // does not try to navigate. Any other URL falls through to the default handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Resources are read on every click, so the fallback values below are worked out
                // per link.
                Resources res = getResources();
                String supportEmail = res.getString(R.string.feedbackEmail);
                String appName = res.getString(R.string.icoAppLongName);
                String linkToDL = res.getString(R.string.downloadLink);
                String toEmail, icoApp;

                // An empty feedback address resource falls back to the fixed address; the result
                // is used by the icoc feedback and moreInfo links.
                if (supportEmail != null) {
                    toEmail = (supportEmail.length() > 0) ? supportEmail : "support@safeharbor.example";
                } else {
                    toEmail = "support@safeharbor.example";
                }
                // An empty app name falls back to a fixed name; the result is inserted into
                // feedback and moreInfo message text.
                if (appName != null) {
                    icoApp = (appName.length() > 0) ? appName : "SafeHarbor Plans";
                } else {
                    icoApp = "SafeHarbor Plans";
                }
                if (linkToDL != null && linkToDL.length() > 0) {}

                if (url.equals("icoc://about")) {
                    Intent intent = new Intent(SettingsActivity.this, InfoActivity.class);
                    startActivity(intent);
                    return true;
                }
                else if (url.equals("icoc://account")) {
                    // authFlag is added only when a settings email is stored. The adapter is
                    // closed before the activity starts.
                    Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
					InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(SettingsActivity.this);
					dbAdapter.open();
					String email = dbAdapter.getSettingsEmail();
					if (email != null) {
						intent.putExtra("authFlag", true);
					}
					dbAdapter.close();
                    startActivity(intent);
                    return true;
                }
                else if (url.equals("icoc://passcode")) {
                    // A PIN that is already set leads to a change request; otherwise the request
                    // enables the lock. Both use request code 111.
                    if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
                        final Intent i = new Intent(SettingsActivity.this, PasscodeManagePasswordActivity.class);
                        // Request code 111 is the one onActivityResult checks.
                        i.putExtra("type", CHANGE_PASSWORD);
                        // The data extra is the literal none in both passcode requests.
                        i.putExtra("data", "none");
                        startActivityForResult(i,111);
						return true;
                    } else {
                        final Intent i = new Intent(SettingsActivity.this, PasscodeManagePasswordActivity.class);
                        i.putExtra("type", ENABLE_PASSLOCK);
                        i.putExtra("data", "none");
                        startActivityForResult(i,111);
						return true;
					}
                }
				else if (url.equals("icoc://faq")) {
					Intent intent = new Intent(SettingsActivity.this, FAQActivity.class);
					startActivity(intent);
					return true;
				}
                else if (url.equals("icoc://feedback")) {
                    // Feedback to the resource-derived address, with the app name in the message
                    // body.
                    String tofield = toEmail;
                    String subject = "App Feedback";
					String message = "Please view the following feedback for the " + icoApp + " mobile app:";
					moreInfo(tofield, subject, message);
					return true;
                }
				else if (url.equals("cmaa://feedback")) {
					String tofield = "clubware@northwind.example";
					String subject = "App Feedback";
					String message = "Please view the following feedback for the Northwind Clubware mobile app:";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("sdude://feedback")) {
					String tofield = "support@campusware.example";
					String subject = "App Feedback";
					String message = "Please view the following feedback for the " + icoApp + " mobile app:";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("fdude://feedback")) {
					String tofield = "support@sitewise.example";
					String subject = "App Feedback";
					String message = "Please view the following feedback for the " + icoApp + " mobile app:";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("belfor://feedback")) {
					String tofield = "notify@restorix.example";
					String subject = "App Feedback";
					String message = "Please view the following feedback for the " + icoApp + " mobile app:";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("icoc://incident")) {
					// getUUID must run before postData is built, or stringDevice is still empty;
					// for an identifier abc the post body is VendorUUID=abc.
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					getUUID();
					// Host comes from the WEBHOST string resource, with the log path appended.
					String gotoURL = res.getString(R.string.WEBHOST) + "/AppBackend/IncidentReportLog/";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "Incident Reports Sent");
					intent.putExtra("postData", "VendorUUID=" + stringDevice);
					startActivity(intent);
					return true;
				}
				else if (url.equals("icoc://moreInfo")) {
					String tofield = toEmail;
					String subject = "More information about " + icoApp;
					String message = "I would like more information about the " + icoApp + " service.\n\n" +
							"My information is as follows:\n" +
							"Name:\n" +
							"Work email:\n" +
							"Best Phone to contact me:\n" +
							"Organization:\n" +
							"State:\n\n" +
							"I'm specifically interested in:\n\n" +
							"Many thanks for your assistance.\n~App User";
                    moreInfo(tofield, subject, message);
					return true;
                }
				else if (url.equals("cmaa://moreInfo")) {
					String tofield = "clubware@northwind.example";
					String subject = "More infomation about Northwind Clubware";
					String message = "I would like more information about the Northwind Clubware developed by SafeHarbor Plans service.\n\n" +
							"My information is as follows:\n" +
							"Name:\n" +
							"Work email:\n" +
							"Best Phone to contact me:\n" +
							"Organization:\n" +
							"State:\n\n" +
							"I'm specifically interested in:\n\n" +
							"Many thanks for your assistance.\n~App User";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("sdude://moreInfo")) {
					String tofield = "support@campusware.example";
					String subject = "More infomation about Campusware Responder";
					String message = "I would like more information about the Campusware Responder service.\n\n" +
							"My information is as follows:\n" +
							"Name:\n" +
							"Work email:\n" +
							"Best Phone to contact me:\n" +
							"Organization:\n" +
							"State:\n\n" +
							"I'm specifically interested in:\n\n" +
							"Many thanks for your assistance.\n~App User";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("fdude://moreInfo")) {
					String tofield = "support@sitewise.example";
					String subject = "More infomation about Sitewise Safety Center";
					String message = "I would like more information about the Sitewise Response Plan service.\n\n" +
							"My information is as follows:\n" +
							"Name:\n" +
							"Work email:\n" +
							"Best Phone to contact me:\n" +
							"Organization:\n" +
							"State:\n\n" +
							"I'm specifically interested in:\n\n" +
							"Many thanks for your assistance.\n~App User";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("belfor://moreInfo")) {
					String tofield = "notify@restorix.example";
					String subject = "More infomation about Restorix Notify";
					String message = "I would like more information about the Restorix Notify service.\n\n" +
							"My information is as follows:\n" +
							"Name:\n" +
							"Work email:\n" +
							"Best Phone to contact me:\n" +
							"Organization:\n" +
							"State:\n\n" +
							"I'm specifically interested in:\n\n" +
							"Many thanks for your assistance.\n~App User";
					moreInfo(tofield, subject, message);
					return true;
				}
				else if (url.equals("icoc://msg")) {
					// Builds a comma-separated list of every stored PubGUID. For rows A, B and C
					// the loop yields A,B,C, after the trailing comma is trimmed. With no rows
					// postData becomes PubGUID= with an empty value.
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(SettingsActivity.this);
					dbAdapter.open();
					Cursor csr = dbAdapter.fetchPubGUIDs();
					StringBuilder sb = new StringBuilder();
					// moveToFirst is checked as well as the count, so the do-while only reads from
					// a positioned cursor.
					if (csr.getCount() > 0) {
						if (csr.moveToFirst()) {
							do {
								sb.append( dbAdapter.dbGetString(csr, "PUBGUID") + "," );
							} while (csr.moveToNext());
						}
					}
					// Cursor and adapter are closed before the activity starts, since only the
					// built string is needed.
					csr.close();
					dbAdapter.close();
					if (sb.length() > 0) {
						// The length guard avoids setLength(-1), which would throw when no GUIDs
						// were appended.
						sb.setLength(sb.length() - 1);
					}
					String gotoURL = res.getString(R.string.WEBHOST) + "/AppBackend/PushMessageLog/";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "Push Messages Received");
					intent.putExtra("postData", "PubGUID=" + sb.toString());
					startActivity(intent);
					return true;
				}
				else if (url.equals("icoc://planOwn")) {
                    // Passes the PubGUID this screen received, which may be empty or null.
                    Intent intent = new Intent(SettingsActivity.this, PlanOwnershipActivity.class);
                    intent.putExtra("PubGUID", PubGUID);
                    startActivity(intent);
                    return true;
                }
				else if (url.equals("icoc://privacy")) {
                    // Static pages open in WebViewActivity with postData set to the literal none,
                    // as in every privacy and terms branch.
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					String gotoURL = "https://safeharbor.example/privacy";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "SafeHarbor Plans - Privacy Policy");
					intent.putExtra("postData", "none");
					startActivity(intent);
					return true;
				}
				else if (url.equals("sdude://privacy")) {
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					String gotoURL = "https://sitecampus.example/privacy";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "Campusware - Privacy Policy");
					intent.putExtra("postData", "none");
					startActivity(intent);
					return true;
				}
				else if (url.equals("fdude://privacy")) {
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					String gotoURL = "https://sitecampus.example/privacy";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "Sitewise - Privacy Policy");
					intent.putExtra("postData", "none");
					startActivity(intent);
					return true;
				}
				else if (url.equals("belfor://privacy")) {
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					String gotoURL = "https://www.restorix.example/en/gb/privacy-policy";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "Restorix Notify - Privacy Policy");
					intent.putExtra("postData", "none");
					startActivity(intent);
					return true;
				}
				else if (url.equals("icoc://terms")) {
                    Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					String gotoURL = "https://safeharbor.example/terms";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "SafeHarbor Plans - Terms of Use");
					intent.putExtra("postData", "none");
					startActivity(intent);
					return true;
				}
				else if (url.equals("sdude://terms")) {
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					String gotoURL = "https://sitecampus.example/terms";
					intent.putExtra("urlLoad", gotoURL);
					intent.putExtra("titleLoad", "Campusware - Terms of Use");
					intent.putExtra("postData", "none");
					startActivity(intent);
					return true;
				}
				else if (url.equals("fdude://terms")) {
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					String gotoURL = "https://sitecampus.example/terms";
					intent.putExtra("urlLoad", gotoURL);
					// pckInfo, captured in onCreate, decides the page title; the URL is the same
					// either way.
					if (pckInfo.contains("belforalert")) {
						intent.putExtra("titleLoad", "Restorix Notify - Terms of Use");
					} else {
						intent.putExtra("titleLoad", "Sitewise - Terms of Use");
					}
					intent.putExtra("postData", "none");
					startActivity(intent);
					return true;
				}
				else if (url.equals("icoc://logout")) {
                    // Clears the account, then rebuilds the page, so the Log off item and other
                    // state-dependent items are regenerated from the database.
                    logoutAccount();
					setWebView();
					return true;
                }
                // Unmatched URLs get the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //make the screen white/empty/blank
                view.setVisibility(View.INVISIBLE);
                //show a general waiting screen
                settingsWaitingLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reverses onPageStarted: the page is shown again and the overlay removed.
                view.setVisibility(View.VISIBLE);
                settingsWaitingLayout.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

        });

    }

    @Override
    public void onPause() {
        // Both devices are released while the screen is hidden; onResume reapplies them from
        // ICOflashlight.sirenAlarmOn and isLightOn.
        ICOflashlight.releaseCameraLight();
        ICOflashlight.releaseSirenAlarm();
        super.onPause();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onResume() {
        // Reapplies the saved siren and torch flags and refreshes the icons to match, since
        // onPause released both.
        super.onResume();
        if (btnAlarm != null) {
            // re-set the alarm
            ICOflashlight.setSirenAlarm(ICOflashlight.sirenAlarmOn);

            if (ICOflashlight.sirenAlarmOn) {
                btnAlarm.setBackgroundResource(R.drawable.megaphone_on);
            } else {
                btnAlarm.setBackgroundResource(R.drawable.megaphone_off);
            }

        }

        if (btnFlashlight != null) {
            // re-set the light
            if (ICOflashlight.hasTorchMode()) {
                ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
                if (ICOflashlight.isLightOn) {
                    btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
                } else {
                    btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
                }
            }else{
                btnFlashlight.setVisibility(View.GONE);
            }
        }

        // Rebuilds the page so the PIN label, ownership link and Log off item reflect changes made
        // in activities started from here, such as setting a PIN.
        setWebView();
    }

    /**
     * Only request 111 with RESULT_FIRST_USER acts: the user sees a toast, the account is logged
     * out and LoginActivity opens with authFlag true. Any other result is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // RESULT_FIRST_USER means the passcode check failed
        if (requestCode == 111 && resultCode == RESULT_FIRST_USER) {
            Toast.makeText(this,
                    "Passcode verify failed",
                    Toast.LENGTH_LONG).show();
			logoutAccount();
			Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
			intent.putExtra("authFlag", true);
			startActivity(intent);
        }

    }

    /**
     * Values for the type extra sent to PasscodeManagePasswordActivity from the passcode link.
     */
    static final int ENABLE_PASSLOCK = 0;
    static final int CHANGE_PASSWORD = 2;

    /**
     * Returns the CONTENTOWNERSHIP column of the first row matching the GUID, or null when no row
     * matches. It opens and closes its own adapter.
     */
    public String getContentOwnershipFromGUID(String PubGUID) {
        String retval = null;
        InCaseOfDbAdapter dbA = new InCaseOfDbAdapter(this);
        dbA.open();
        Cursor csr = dbA.fetchPubByPubGUID(PubGUID);
        if (csr.getCount() > 0)
            if (csr.moveToFirst()) {
                retval = dbA.dbGetString(csr, "CONTENTOWNERSHIP");
            }
        csr.close();
        dbA.close();
        return retval;
    }

    /**
     * The message/rfc822 type steers the chooser toward mail apps; the chooser title is the
     * subject, and the recipient goes in as a one-element array.
     */
    public void moreInfo(String tofield, String subject, String message) {
        //Open a compose email activity with an existing mail client
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // With this flag, the composer is cleared from the task if the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        String[] recipients = {tofield};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Returns nothing; the result is stored in stringDevice for the caller to read. Reading the
     * device ID needs the phone-state permission.
     */
    public void getUUID() {
        // device identifier: IMEI when available, otherwise ANDROID_ID
        final String deviceIdentifier;
        final TelephonyManager m_telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        final String IMEI = m_telephonyManager.getDeviceId();
        final String stringAndroidID = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        if ( IMEI != null ) {
            deviceIdentifier = String.valueOf(IMEI);
        } else {
            deviceIdentifier = stringAndroidID;
        }
        stringDevice = deviceIdentifier;
    }

    /**
     * Deletes the stored account settings and blanks the app banner in one adapter session.
     */
    public void logoutAccount() {
        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
        dbAdapter.open();
        dbAdapter.deleteAcctSettings();
        dbAdapter.updateAppBanner("");
        dbAdapter.close();
    }

	public String showLogoutButton() {
		String retval = "";
		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
		dbAdapter.open();
		String email = dbAdapter.getSettingsEmail();
		if (email != null && email.length() > 0) {
			retval = "<li data-icon='false'>" +
					"<a href='icoc://logout' id='link13'>" +
					"<img src='images/settings/logout.png' alt='Log off' class='ui-li-icon'>Log off" +
					"</a></li>";
		}
		dbAdapter.close();
		return retval;
	}

    /**
     * Loads settingsDetail.html and replaces the first occurrence of each of three marker
     * comments. The passcode marker gets the PIN label, the planOwn marker gets the ownership link
     * or nothing, and the logout marker gets the Log off item or nothing.
     */
    public void setWebView() {
        InputStream is;
        try {
            is = getAssets().open("settingsDetail.html");
            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The ownership link appears only when the current PubGUID has a non-empty
            // CONTENTOWNERSHIP value.
            String contentOwnership = getContentOwnershipFromGUID(PubGUID);

            String sbSet = "";
            if (contentOwnership != null && contentOwnership.length() > 0) {
                sbSet =
                        "<li><a href='icoc://planOwn' id='link3'>" +
                                "<img src='images/settings/plan_ownership.png' alt='Plan Ownership' class='ui-li-icon'>Plan Ownership" +
                                "</a></li>";
            }

            String sPin = "";
            if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
                sPin = "Change PIN";
            } else {
                sPin = "Set PIN";
            }

			String sbLogout = "";
			String logoutButton = showLogoutButton();
			if (logoutButton != null && logoutButton.length() > 0) {
				sbLogout = logoutButton;
			}

            // replaceFirst reads its first argument as a regex, and $ and backslash are special in
            // the replacement; the current markers and inserted strings contain neither.
            String sBuf = new String(buffer)
                    .replaceFirst("<!-- passcode -->",sPin)
					.replaceFirst("<!-- planOwn -->", sbSet)
					.replaceFirst("<!-- logout -->", sbLogout);

            // The asset base URL lets relative paths such as images/settings/logout.png resolve to
            // files in the assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", sBuf, "text/html", "UTF-8", null);

        } catch (IOException e) {
            // On a read failure nothing is loaded, and the WebView keeps whatever it showed
            // before.
            Log.v("DocTocActivity", "error: IOException:  " + e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * Any non-null email counts as an account, including an empty one, whereas showLogoutButton
     * also requires a non-empty value.
     */
    public boolean checkAccountSettings() {
        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
        dbAdapter.open();
        String email = dbAdapter.getSettingsEmail();
        dbAdapter.close();
        return (email != null);
    }

    /**
     * Same rule as the back button: no stored email sends the user to LoginActivity instead of the
     * previous screen.
     */
    @Override
    public void onBackPressed() {
		boolean authFlag = checkAccountSettings();
		if (!authFlag) {
			Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
			finish();
		}
    }

}
