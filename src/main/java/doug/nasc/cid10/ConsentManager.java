/*
 * Shows a consent dialog and stores the user's answer as a boolean in private shared preferences
 * under the "GDPR" file. checkConsent, called from MainActivity.onCreate, waits half a second. If
 * consent is already stored as true it opens the menu directly; otherwise it shows the dialog.
 * Accepting saves true and, when the dialog was opened with startMain, moves the activity to its
 * menu; declining saves false and finishes the activity. The menu's revoke button reuses the same
 * dialog with startMain false, so accepting there leaves the menu as it is.
 */
package doug.nasc.cid10;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ConsentManager {
    MainActivity activity;
    /**
     * Created on the thread that builds this object (the activity's onCreate), so runnables posted
     * to it run on that thread and may touch views.
     */
    Handler h = new Handler();

    /**
     * Two-letter and three-letter codes side by side, one pair per country.
     */
    ArrayList<String> countries = new ArrayList<String>(Arrays.asList("AT","AUT","BE","BEL","BG","BGR","HR","HRV",
            "CY","CYP","CZ","CZE","DK","DNK","EE","EST","FI","FIN","FR","FRA","DE","DEU", "GR", "GRC",
            "HU","HUN","IS","ISL","IE","IRL","IT","ITA","LV","LVA","LI","LIE","LT","LTU","LU","LUX",
            "MT","MLT","NL","NLD","NO","NOR","PL","POL","PT","PRT","RO","ROU","SK","SVK","SI","SVN",
            "ES","ESP","SE","SWE","GB","GBR"));
    public ConsentManager(MainActivity activity) {
        this.activity =  activity;
    }

    /**
     * Defaults to false, so a first launch with no stored value is treated as not accepted.
     */
    public boolean isAccepted() {
        SharedPreferences myPrefs = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        return myPrefs.getBoolean("OKTERMO", false);
    }

    public void saveAccepted(boolean value) {
        SharedPreferences settings = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("OKTERMO", value);
        // commit writes synchronously, so the answer is stored before the decline handler finishes
        // the activity.
        editor.commit();
    }

    public void showConsentDialog(String left, String right, final boolean startMain) {

        // Any failure while reading the text or building the dialog is swallowed, which leaves
        // neither a dialog nor the menu on screen.
        try {
            // read the consent text
            InputStream in = activity.getResources().openRawResource(R.raw.consent);

            // Sizes the buffer from available() and reads the raw resource in a single call.
            byte[] b = new byte[in.available()];
            in.read(b);
            in.close();
            String consentText = new String(b);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(activity.getString(R.string.app_name));
            // Not cancelable, so the back key or an outside tap cannot dismiss it without one of
            // the buttons saving an answer.
            builder.setCancelable(false);

            TextView tv=new TextView(activity);
            tv.setPadding(5, 0, 4 , 0);
            tv.setGravity(Gravity.CENTER);
            tv.setText(consentText);
            SpannableString s = new SpannableString( consentText);

            // Wraps web addresses in the text as link spans; the movement method set below makes
            // them respond to taps.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tv.setText(s);
            // Make URLs / Links clickable
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(tv);

            builder.setNegativeButton(left, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAccepted(false);
                    activity.finish();
                }
            });

            builder.setPositiveButton(right, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAccepted(true);
                    if(startMain) {
                        activity.showMenu();
                    }
                }
            });
            builder.show();


        } catch(Exception ignored) {}
    }


    public void checkConsent() {
        // The 500 ms delay runs the check after onCreate has returned; until then no content view
        // has been set.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isAccepted()) {
                    showConsentDialog( "NO, Leave.", "YES, Continue.", true);
                }
                else {
                    activity.showMenu();
                }
            }
        }, 500);
    }

}
