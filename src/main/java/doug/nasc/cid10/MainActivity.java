/*
 * Drives the app's screens by swapping content views and records the one showing in screen: 1 is
 * the menu, 2 the code list, 3 loading. Startup runs the consent check, which leads to showMenu.
 * Both the menu's start button and the back key on the list run LoadTask, which shows the loading
 * view, closes the database helper and drops the list, then opens the list or returns to the menu.
 * The list screen fills an ItemAdapter from DatabaseHelper and reloads it through refreshList for
 * debounced searches and the favorites toggle. showMenu creates a banner and an interstitial ad
 * once, and the app reuses them across screens.
 */
package doug.nasc.cid10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

    /**
     * Replaced on every showMainScreen and set to null by LoadTask, so it is usable only while the
     * list screen is shown.
     */
    DatabaseHelper db;

    EditText et;

    Handler h = new Handler();

    ArrayList<ListItem> items;
    ItemAdapter adapter;

    ListView lv;

    Button btn;

    /**
     * True while a SearchTask is waiting, so further keystrokes only update lastTyped instead of
     * starting more tasks.
     */
    boolean searching = false;

    /**
     * Time of the last edit in milliseconds; SearchTask reads it to tell when typing has paused.
     */
    long lastTyped = 0;

    /**
     * When true, the list shows only favorites and the FAVs button text is red.
     */
    boolean favoritesOnly = false;

    public int screen = 1; // 1 menu, 2 list, 3 loading
    // first letter -> list position, for the side index
    Map<String, Integer> lMapIndex = null;


    /**
     * Adds one tappable letter per index key, in the map's insertion order; a tap jumps the list
     * to the stored position, and any failure during the jump is ignored.
     */
    private void buildSideIndex() {
        LinearLayout lIndex = findViewById(R.id.side_index);
        lIndex.removeAllViews();
        List<String> indexList = new ArrayList<>(lMapIndex.keySet());
        for (String index : indexList) {
            TextView textView = (TextView) getLayoutInflater()
                    .inflate(R.layout.side_index_item, null);
            textView.setText(index);
            lIndex.addView(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        TextView selectedIndex = (TextView) view;
                        lv.setSelection(lMapIndex.get(selectedIndex.getText().toString()));
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private void buildIndex(ArrayList<String> entries) {
        lMapIndex = new LinkedHashMap<String, Integer>();
        // Records the first position of each leading character with accents stripped. For example,
        // if "A00 - ..." is at 0 and "B00 - ..." first appears at 120, the map holds A→0 and
        // B→120.
        for (int x = 0; x < entries.size(); x++) {
            String name = entries.get(x);
            String ch = Normalizer.normalize(name.substring(0, 1).toUpperCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            if (!lMapIndex.containsKey(ch)) {
                lMapIndex.put(ch, x);
            }
        }
        buildSideIndex();
    }


    ProgressDialog progressDialog;


    /**
     * Replaces any earlier dialog reference without dismissing it; hideProgress dismisses only the
     * latest one.
     */
    public void showProgress(String title, String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posted with a 50 ms delay on the main thread. The checkbox is then set from the value stored
     * in the database rather than from the click, and favorites are reloaded so rows drawn later
     * show the new state.
     */
    public void updateFavoriteCheckBox(final String code, final CheckBox checker) {
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                String state = db.toggleFavorite(code);
                checker.setChecked(state.equals("true"));
                db.loadFavorites();
            }
        }, 50);
    }

    /**
     * Order matters here: the database is copied and opened before any query, favorites are loaded
     * before the adapter draws rows, and setContentView comes before the views below are looked
     * up.
     */
    public void showMainScreen() {
        screen = 2;
        items = new ArrayList<ListItem>();
        adapter = new ItemAdapter(this, getApplicationContext(), items);
        // open db
        db = new DatabaseHelper(this);
        db.openDatabase();

        // fill favorites
        db.loadFavorites();

        // get all categories and subcategories
        ArrayList<String> entries = db.loadEntries();
        if (entries != null) {
            int total = entries.size();
            for (int x = 0; x < total; x++) {
                String txt = entries.get(x);
                ListItem item = new ListItem(txt);
                items.add(item);
                // Notified after each added item while the adapter is not yet attached to a list
                // view.
                adapter.notifyDataSetChanged();
            }
        }

        setContentView(R.layout.activity_main);

        LinearLayout l = findViewById(R.id.adMob);
        // The banner is kept across layouts, and a view can have only one parent. It is therefore
        // detached from the previous layout and its ad reloaded before it is added here.
        if (adView.getParent() != null) {
            ((LinearLayout) adView.getParent()).removeView(adView);
            adView.loadAd(adRequest.build());
        }
        l.addView(adView);

        // mount listview
        lv = findViewById(R.id.lv);

        // search edittext
        et = findViewById(R.id.et);
        et.setHint("Buscar");

        // favorite button
        btn = findViewById(R.id.btn);
        btn.setText("FAVs");

        // set list view into adapter
        lv.setAdapter(adapter);

        // Reset on each build so the first edit can start a search and the first FAVs press shows
        // the favourites.
        searching = false;
        favoritesOnly = false;

        // add listeners
        // search handler
        et.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                // note last type
                lastTyped = System.currentTimeMillis();

                // start thread that checks last char input
                if (!searching) {
                    searching = true;

                    // A single task waits for typing to pause; SearchTask explains the timing.
                    new SearchTask().execute("");
                }

            }
        });

        // favorite button sets favoritesOnly
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProgress("", "carregando...");
                // The 50 ms delay lets the progress dialog appear before the reload runs on the
                // main thread.
                h.postDelayed(new Runnable() {
                    public void run() {
                        // toggle
                        favoritesOnly = !favoritesOnly;
                        // update
                        refreshList("", favoritesOnly);
                        hideProgress();
                    }
                }, 50);
            }
        });

        // Rebuilt on each visit, as setContentView made a new, empty strip. Later refreshes and
        // searches do not rebuild it.
        buildIndex(entries);
    }

    public void showDetails(String eventText) {
        // Takes the code before " -", such as "A00.0" from "A00.0 - Cólera clássica";
        // getDescription removes the dot.
        String idName = eventText.substring(0, eventText.indexOf(" -")).trim();
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom);
        dialog.setTitle(idName);

        // description text
        final TextView textDescription = dialog.findViewById(R.id.html);
        textDescription.setText("");

        // open now
        dialog.show();

        // load text after the dialog is shown
        h.post(new Runnable() {
            public void run() {
                // Runs after show() has returned, so the dialog opens empty and the description
                // query fills it on a later pass of the main loop.
                textDescription.setText(Html.fromHtml(db.getDescription(idName)));
            }
        });
    }

    public void showLoading() {
        screen = 3;
        // loading
        setContentView(R.layout.loading);
    }


    /**
     * Created once in showMenu and moved between list layouts by showMainScreen.
     */
    AdView adView;

    // request
    AdRequest.Builder adRequest;

    ConsentManager consentManager;

    /**
     * Builds the menu screen and wires its buttons; the ad objects are created only while still
     * null, so returning here reuses the same banner and interstitial.
     */
    public void showMenu() {
        if (adView == null) {
            adView = new AdView(this);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    // adRequest is assigned only in this callback; showMainScreen uses it when it
                    // reloads a moved banner.
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                    adRequest = new AdRequest.Builder();
                    adView.loadAd(new AdRequest.Builder().build());
                }
            });
        }

        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the interstitial lands on the menu, because LoadTask shows the
                    // interstitial in place of calling showMenu.
                    showMenu();
                }

            });
            AdRequest request = new AdRequest.Builder().build();
            // Load ads into Interstitial Ads
            interstitialAd.loadAd(request);
        }

        screen = 1;

        // show menu
        setContentView(R.layout.menu);

        // start button
        Button btStart = findViewById(R.id.btStart);

        btStart.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Started from screen 1, so LoadTask opens the list.
                new LoadTask().execute("");

            }
        });

        // close button
        Button btClose = findViewById(R.id.btFechar);

        btClose.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                finish();
            }
        });
        // about button
        Button btSobre = findViewById(R.id.btSobre);

        btSobre.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Sobre")
                        .setMessage(Html.fromHtml("CID-10 consulta offline. <br>Códigos das doenças.<br>Classificação Estatística Internacional de Doenças e Problemas Relacionados à Saúde."))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton("Fechar", null)
                        .show();
            }
        });

        Button revokeButton = findViewById(R.id.revokeButton);
        revokeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // startMain is false, so accepting keeps the menu as it is, while REVOKE saves
                // false and finishes the activity.
                consentManager.showConsentDialog("REVOKE", "YES, Continue.", false);

            }
        });

    }


    /**
     * Replaces the list contents with favorites when onlyFavorites is set, with search results
     * when the term is non-empty, and otherwise with all entries; a null result leaves the list
     * empty.
     */
    public void refreshList(String searchTerm, boolean onlyFavorites) {
        favoritesOnly = onlyFavorites;
        items.clear();
        adapter.notifyDataSetChanged();
        // reset button to black
        btn.setTextColor(Color.BLACK);
        ArrayList<String> list;
        if (onlyFavorites) {
            // set button to red
            btn.setTextColor(Color.RED);
            // pickup favorites
            list = db.getFavorites();
        } else {
            // update while typing
            if (searchTerm.length() > 0) {
                list = db.searchByDescription(searchTerm);
            } else {
                list = db.loadEntries();
            }
        }
        if (list != null) {
            int total = list.size();
            for (int x = 0; x < total; x++) {
                String txt = list.get(x);
                ListItem item = new ListItem(txt);
                items.add(item);
                adapter.notifyDataSetChanged();
            }
            lv.setSelection(0);
        }
    }

    /**
     * Debounce: waits until 800 ms have passed since lastTyped, then searches with the current
     * text. For example, with keys at 0 and 500 ms, the check after the first sleep at 800 ms sees
     * 300 ms and sleeps again, and the check at 1600 ms sees 1100 ms and stops.
     */
    private class SearchTask extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            searching = true;

            while (System.currentTimeMillis() - lastTyped < 800) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Read on the main thread after the wait, so the search uses the text as it stands at
            // that moment.
            String searchTerm = et.getText().toString().trim();
            // do search
            refreshList(searchTerm, false);
            // Cleared after the refresh, so the next edit starts a new task.
            searching = false;
        }
    }

    /**
     * Screen 1 closes the app, screen 2 returns to the menu through LoadTask, and the loading
     * screen (3) ignores the key.
     */
    @Override
    public void onBackPressed() {
        // define tela que deve ser aberta
        if (screen == 1) {
            finish();
        }
        // menu
        else if (screen == 2) {
            new LoadTask().execute("");
        }
    }

    /**
     * Created and loaded once in showMenu; LoadTask checks isLoaded before showing it.
     */
    InterstitialAd interstitialAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Initialize consent manager
        consentManager = new ConsentManager(this);
        // No content view is set here; checkConsent later shows either the consent dialog or the
        // menu.
        consentManager.checkConsent();
    }

    /**
     * Limits the interstitial to one showing per activity instance.
     */
    boolean firstInterstitial = true;

    class LoadTask extends AsyncTask<String, Void, String> {
        public int startScreen = 1;

        /**
         * Captures screen at creation, before onPreExecute switches it to 3, so onPostExecute
         * knows which screen to go to.
         */
        public LoadTask() {
            this.startScreen = screen;
        }

        @Override
        protected String doInBackground(String... params) {
            // wait
            try {
                // Fixed two-second wait while the loading view is shown.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            // dealloc db items
            if (db != null) {
                // Released here; showMainScreen builds a new helper, list and adapter.
                db.close();
                db = null;
            }
            if (items != null) {
                items.clear();
                items = null;
                adapter = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (startScreen == 1) {
                showMainScreen();
            } else {
                // Leaving the list shows the interstitial on the first return if it has loaded,
                // and its close handler then calls showMenu; later returns go to the menu
                // directly.
                if (firstInterstitial && interstitialAd.isLoaded()) {
                    firstInterstitial = false;
                    interstitialAd.show();
                } else {
                    showMenu();
                }

            }
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }
    }

    @Override
    protected void onDestroy() {
        // Requests garbage collection before the usual teardown.
        System.gc();
        super.onDestroy();
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
