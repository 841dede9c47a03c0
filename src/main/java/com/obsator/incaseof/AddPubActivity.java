/*
 * Shows a backend web page listing publications and turns the one the user taps into a request
 * handed back to the activity that started it. onCreate posts the root organisation id plus the
 * GUID and version of every locally stored publication to the page, so the server sees what is
 * already installed. The WebView client intercepts every navigation and passes it to planSelected,
 * which parses icoc: links into a PublicationRequest, sets it as the RESULT_OK result and
 * finishes. Alongside, flashlight and siren buttons toggle the shared static state in
 * ICOflashlight, which onPause releases and onResume re-applies.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obsator.incaseofcrisis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AddPubActivity extends Activity {

    public ImageButton btnFlashlight;
    public ImageButton btnBackToMain;
    public ImageButton btnAlarm;
    private ImageButton infoBtn;
    private WebView webView;
    private RelativeLayout addPubWaitingLayout;

    @Override
    public void onPause() {
        ICOflashlight.releaseCameraLight();
        ICOflashlight.releaseSirenAlarm();
        super.onPause();
    }

    @Override
    public void onResume() {

        Log.v("AddPubActivity", "onResume");
        super.onResume();

        // The buttons are null-checked because findViewById returns null if the layout lacks them.
        if(btnAlarm != null ) {
            // Re-applies the stored siren state first, then picks the drawable from the same flag
            // so the icon matches the device state.
            ICOflashlight.setSirenAlarm(  ICOflashlight.sirenAlarmOn );
            if( ICOflashlight.sirenAlarmOn ) {
                btnAlarm.setBackgroundResource( R.drawable.megaphone_on );
            } else {
                btnAlarm.setBackgroundResource( R.drawable.megaphone_off );
            }
        }
        if (btnFlashlight != null) {
            // Without torch support the button is removed from the layout with GONE rather than
            // left in place without any effect.
            if ( ICOflashlight.hasTorchMode()) {
                ICOflashlight.setCameraLight(ICOflashlight.isLightOn);
                if (ICOflashlight.isLightOn) {
                    btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
                } else {
                    btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
                }
            } else {
                btnFlashlight.setVisibility( View.GONE );
            }
        } else {
            Log.v("AddPubActivity", "onResume forgot btnFlashlight");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("AddPubActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_add_pub);
        btnAlarm = (ImageButton) findViewById( R.id.btnMegaphone );
        if(btnAlarm != null) {
            btnAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the inverse of the current flag, then reads the flag back after the
                    // call, so the icon shows whatever state setSirenAlarm actually left.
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
        if (btnFlashlight != null) {
            btnFlashlight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle pattern as the siren: invert the flag, then choose the drawable
                    // from the flag's new value.
                    ICOflashlight.setCameraLight(!ICOflashlight.isLightOn);
                    if (ICOflashlight.isLightOn) {
                        btnFlashlight.setBackgroundResource(R.drawable.flashlight_on);
                    } else {
                        btnFlashlight.setBackgroundResource(R.drawable.flashlight_off);
                    }
                }
            });
        }

        // setup return to home screen button functionality
        btnBackToMain = (ImageButton) findViewById(R.id.backToMain);

        // No null check here, so the layout must contain backToMain. This starts MainActivity and
        // sets no result, unlike planSelected.
        btnBackToMain.setOnClickListener(new View.OnClickListener() {
            // return to home screen button functionality
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddPubActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        addPubWaitingLayout = (RelativeLayout) findViewById(R.id.addpubwaitinglayout);

        infoBtn = (ImageButton) findViewById(R.id.info_button);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent intent = new Intent(AddPubActivity.this, SettingsActivity.class);
            startActivity(intent);
        }});

        webView = (WebView) findViewById(R.id.webViewAddPub);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                planSelected( url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the page while it loads so a half-drawn page is never shown.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                view.setVisibility(View.VISIBLE);
                // The waiting layout is removed on the first finished page and nothing makes it
                // visible again.
                addPubWaitingLayout.setVisibility(View.GONE);
            }

        });


        webView.getSettings().setJavaScriptEnabled(true);
        // parseInt throws NumberFormatException if the rootOrgID resource isn't a plain integer.
        int rootOrgId = Integer.parseInt(getString(R.string.rootOrgID));
        String curPubsVers = curPubsAndVersions();
        final String url = getString(R.string.WEBHOST) + "/AppBackend/ExportOrgTreePub/";
        // Example: org id 7 and one stored publication give "OrgID=7&PubGUID=abc&Version=3". The
        // values are concatenated without URL encoding, and with no stored publications the body
        // is just "OrgID=7".
        final String postData = "OrgID=" + rootOrgId + curPubsVers;
        // The body is sent as bytes. UTF-8 is a standard charset Java always supports, so
        // getBytes' fallback branch isn't reached here.
        webView.postUrl(url,  getBytes(postData, "UTF-8"));
    }

    private String curPubsAndVersions() {
        // builds "&PubGUID=...&Version=..." for every stored publication
        StringBuilder sb = new StringBuilder();
        // Opens its own adapter, then closes the cursor and the adapter before returning, so
        // nothing stays open after onCreate.
        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
        dbAdapter.open();
        Cursor csr = dbAdapter.fetchAllPublications();
        // The count check guards the do/while: on an empty cursor moveToFirst fails and reading a
        // column would throw.
        if (csr.getCount() > 0) {
            csr.moveToFirst();
            do {
                sb.append("&PubGUID=");
                sb.append(dbAdapter.dbGetString(csr, "PUBGUID"));
                sb.append("&Version=");
                sb.append(dbAdapter.dbGetString(csr, "VERSION"));
            } while (csr.moveToNext());
        }
        csr.close();
        dbAdapter.close();
        return sb.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_add_pub, menu);
        return true;
    }

    /**
     * Example: "icoc:x?PubGUID=g1&PubTitle=My%20Plan" yields PubGUID "g1", PubTitle "My Plan" and
     * AuthType defaulting to "none". The caller only receives the result if it started this
     * activity for a result.
     */
    private void planSelected( String url) {

        // url should look like this:  icoc:...?PubGUID=<guid>&AuthType=<type>&PubTitle=<title>
        if(url.startsWith("icoc:")) {
                int questionOffset = url.indexOf("?");
                // A URL with no '?' (or one at index 0) is ignored and the activity stays open.
                if (questionOffset > 0) {

                    String[] var_val = url.substring(questionOffset + 1).split("&");
                    Map<String, String> varDict = new HashMap<String, String>();

                    for (int i = 0; i < var_val.length; i++) {
                        // Pairs with no value are skipped, because split drops the trailing empty
                        // string. Since split cuts at every '=', a '=' inside a value must arrive
                        // percent-encoded.
                        String[] vv = var_val[i].split("=");  // [0] is var; [1] is value
                        if (vv.length > 1) {
                            String decoded = vv[1];
                            try {
                                decoded = URLDecoder.decode(vv[1], "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            varDict.put(vv[0], decoded);
                        }
                    }

                    PublicationRequest pubReq = new PublicationRequest();

                    // A missing PubGUID puts null into the request.
                    pubReq.setPubGUID(varDict.get("PubGUID"));
                    // no current way to authorize using a password
                    pubReq.setPassword("");
                    if (varDict.containsKey("AuthType")) {
                        pubReq.setAuthType( varDict.get("AuthType"));
                    } else {
                        pubReq.setAuthType("none");
                    }
                    if (varDict.containsKey("PubTitle")) {
                        pubReq.setPubTitle( varDict.get("PubTitle"));
                    } else {
                        pubReq.setPubTitle( "no title");
                    }

                    // Marks the request as an addition so whoever receives it can tell it from
                    // other update types.
                    pubReq.setUpdateType("addPub");

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("PublicationRequest", pubReq);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
        }
    }

    /**
     * Converts the string into a byte array using the given charset,
     * falling back to the platform default charset if it is not supported.
     * @param data the input string
     * @param charset the target charset
     * @return the corresponding byte array
     */
    public static byte[] getBytes(final String data, final String charset) {
        if (data == null) {
            throw new IllegalArgumentException("data may not be null");
        }
        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        // On a charset Java doesn't recognise, this falls back to the platform default encoding
        // instead of failing.
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException uee) {
            return data.getBytes();
        }
    }
}
