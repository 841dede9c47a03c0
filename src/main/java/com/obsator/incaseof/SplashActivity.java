/*
 * Shows a splash layout, makes sure runtime permissions are granted on API 23 and later through
 * PermissionHelper, then after a two-second delay opens MainActivity and closes itself. Permission
 * answers arrive in onRequestPermissionsResult; any refusal shows a dialog that asks again, or
 * opens the app's system settings page once more than two answers have come in. onRestart checks
 * again when the user comes back from there. A static reference to the running instance is
 * published for myActivity, and a static answer counter lasts across instances in the same
 * process.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.obsator.incaseofcrisis.R;

public class SplashActivity extends Activity {


    /** Duration of wait **/
    private static int SPLASH_TIME_OUT = 2000;
    /**
     * Assigned at the very start of onCreate, before PermissionHelper is constructed; until then
     * myActivity logs and returns null.
     */
    public static Activity _activity;
    public static Activity myActivity() {
        if (null != _activity) {
            return _activity;
        } else {
            Log.v("SplashActivity", "myActivity got a null");
            return null;
        }
    }
    /**
     * Static, so the count carries over when the activity is recreated within the same process.
     */
    public static int permissionAskedCount = 0;

    @Override
    public void onRequestPermissionsResult(int permRequestCode, String[] permissions, int[] grantResults) {
        // Incremented before the request code check, so answers with any code count toward the
        // settings fallback.
        permissionAskedCount++;
        // Only answers to request code 200 are handled; others are ignored after counting.
        if (permRequestCode == 200) {
            int resLen = permissions.length;
            int needsMorePermission = 0;
            // Counts denied permissions; the arrays are read in parallel, index by index.
            for (int i = 0; i < resLen; i++) {
                Log.v("askPerms permResult", permissions[i] + " " + Integer.toString(grantResults[i]));
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    needsMorePermission++;
                }

            }
            // an interrupted request comes back with no results, which is no answer either
            if (needsMorePermission > 0 || resLen == 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
                alertDialog.setTitle("In Case of Crisis");
                alertDialog.setMessage("Required Permissions are not set.  Please approve all the permissions asked.");

                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // Example: after the first refusal the count is 1 and permissions are
                            // asked again; on the third answer the count is 3 and the settings
                            // page opens instead.
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // after repeated refusals send the user to the app settings screen
                                if (permissionAskedCount > 2) {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                } else {
                                    PermissionHelper ph = new PermissionHelper();
                                    ph.askAllPermissions();
                                }
                            }
                        });

                alertDialog.show();
            } else {
                // All permissions granted go to app
                runAfterSplash();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashActivity._activity = this;
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Configuration newConfig = getResources().getConfiguration();
        // Calling onConfigurationChanged here sets the layout through the same path used on later
        // configuration changes.
        onConfigurationChanged(newConfig);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.v("SplashActivity", "Version is Marshmallow or higher");
            // check for the permissions
            PermissionHelper ph = new PermissionHelper();
            // A result of zero or less means nothing was requested, so no permission callback will
            // come and the app continues at once.
            int permRequested = ph.askAllPermissions();
            if (permRequested <= 0) {
                // Already have all permissions go to app
                runAfterSplash();
            }
        } else {
            // all permissions already available due to lollypop
            runAfterSplash();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // back from the app settings screen, where the user was sent after repeated refusals
        if (permissionAskedCount > 2 && new PermissionHelper().askAllPermissions() <= 0) {
            runAfterSplash();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again on every configuration change, which replaces the current
        // views.
        setContentView(R.layout.activity_splash); // set to the layout you want to use,
    }

    private void runAfterSplash() {
        // The Handler posts to the looper of the thread running this, and the runnable fires after
        // SPLASH_TIME_OUT milliseconds.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                Log.v("SplashActivity", "Version is Lollipop or lower");
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
