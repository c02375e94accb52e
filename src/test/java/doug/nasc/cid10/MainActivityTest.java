/*
 * Drives MainActivity through Robolectric the way a user would. Each test launches it, answers the
 * consent dialog, and then uses the menu, the code list, its letter strip, the search box and the
 * favourite boxes. The tests assert on views, on the GDPR SharedPreferences and on the app's
 * dbPt.db database. All helpers act on the shared activity field, which launch() replaces, so they
 * always see the newest instance. idleFor advances only main-looper time, while waitFor also lets
 * real time pass for work that finishes off the looper.
 */
package doug.nasc.cid10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of ../shared/JOBS.md, driven through MainActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every code in the order the list shows it. Tests compare whole lists against this one, so
     * one added, removed or reordered database row breaks several tests at once.
     */
    static final List<String> ALL_CODES = Arrays.asList(
            "A00", "A00.0", "A00.1", "A00.9", "A01", "A01.0", "A01.1", "A01.2", "A01.3", "A01.4",
            "B01", "B01.0", "B01.1", "B01.2", "B01.8", "B01.9", "B15", "B15.0", "B15.9",
            "E66", "E66.0", "E66.1", "E66.2", "E66.8", "E66.9", "J45", "J45.0", "J45.1", "J45.8", "J45.9");

    /**
     * Set by each launch and by consentDialogAcceptedOpensMenu. After a second launch the earlier
     * instance is no longer reachable from the helpers.
     */
    MainActivity activity;

    /**
     * Runs every main-looper task that falls due within ms of simulated time; no wall-clock time
     * passes.
     */
    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** AsyncTasks sleep in real time, so this waits in real time while running the main looper. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Caps the wait at 10 seconds of real time. Each round gives 20 ms to the looper and 20 ms
        // to sleep, so a result posted from another thread still gets run. The final assert turns
        // a timeout into a test failure instead of a hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(20);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds and resumes a new activity, then advances 500 ms, past the consent dialog's delay. It
     * returns the latest dialog, which is still an earlier one when consent was already saved.
     */
    AlertDialog launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(500);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets handlers posted by the button run before the caller asserts.
     */
    void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void launchAndAccept() {
        press(launch(), AlertDialog.BUTTON_POSITIVE);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Each screen is recognised by a view only its layout has: btStart for the menu, lv for the
     * list.
     */
    boolean onMenu() {
        return activity.findViewById(R.id.btStart) != null;
    }

    boolean onList() {
        return activity.findViewById(R.id.lv) != null;
    }

    /**
     * The loading screen is a bare TextView as the content view's first child, with text beginning
     * "Carregando".
     */
    boolean onLoading() {
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shown instanceof TextView && ((TextView) shown).getText().toString().startsWith("Carregando");
    }

    void openList() throws InterruptedException {
        tap(R.id.btStart);
        waitFor(this::onList);
        idleFor(100);
    }

    /**
     * The loading screen must appear at once on back, before waitFor reaches the destination
     * screen.
     */
    void back(BooleanSupplier landsOn) throws InterruptedException {
        activity.onBackPressed();
        assertTrue(onLoading());
        waitFor(landsOn);
        idleFor(100);
    }

    /**
     * Returns false when the OKTERMO key was never written, as on a fresh install.
     */
    boolean consentSaved() {
        return activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE).getBoolean("OKTERMO", false);
    }

    ListView list() {
        return activity.findViewById(R.id.lv);
    }

    /**
     * Keeps each item's text up to " -", so "A00 - Cólera" gives "A00". Every item text therefore
     * has to contain " -".
     */
    List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            String text = ((ListItem) list().getAdapter().getItem(i)).text;
            codes.add(text.substring(0, text.indexOf(" -")));
        }
        return codes;
    }

    /**
     * getChildAt indexes laid-out rows, not adapter positions, so row(1) is item 1 only while the
     * list is scrolled to the top.
     */
    View row(int visible) {
        return list().getChildAt(visible);
    }

    CheckBox box(int visible) {
        return row(visible).findViewById(R.id.rm_btn);
    }

    void tick(int visible) {
        box(visible).performClick();
        idleFor(100);
    }

    /**
     * Setting the text starts the activity's search; the wait ends once activity.searching is
     * false.
     */
    void type(String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et)).setText(text);
        waitFor(() -> !activity.searching);
    }

    /**
     * btn toggles favourites mode; its text colour shows the mode, red when on and black when off.
     */
    void pressFavs() {
        tap(R.id.btn);
        idleFor(100);
    }

    int favsColor() {
        return ((Button) activity.findViewById(R.id.btn)).getCurrentTextColor();
    }

    /**
     * Reads the stored flag straight from the app's database file. Keys have no dot, so row A00.0
     * is "A000", and the flag is the text "true" or "false".
     */
    String favoriteFlag(String subcat) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("dbPt.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT favorite FROM subcategorias WHERE subcat = ?", new String[]{subcat});
        cursor.moveToFirst();
        String flag = cursor.getString(0);
        cursor.close();
        db.close();
        return flag;
    }

    List<String> letters() {
        LinearLayout strip = activity.findViewById(R.id.side_index);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            letters.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return letters;
    }

    // Job 1
    @Test
    public void consentDialogAcceptedOpensMenu() {
        // The dialog must not exist at 400 ms but must exist by 500 ms.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idleFor(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CID-10", shadowOf(dialog).getTitle().toString());
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().contains("anúncios"));
        // The message must carry exactly one link.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("NO, Leave.", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(consentSaved());
        assertTrue(onMenu());
    }

    @Test
    public void consentDeclinedClosesActivity() {
        // Declining writes nothing and finishes before the menu is built.
        press(launch(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(consentSaved());
        assertTrue(activity.isFinishing());
        assertFalse(onMenu());
    }

    @Test
    public void consentIsRememberedOnLaterLaunch() {
        launchAndAccept();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // With consent saved, the second launch opens no new dialog, so the latest dialog is still
        // the first one.
        assertSame(first, launch());
        assertTrue(onMenu());
    }

    // Job 2
    @Test
    public void startShowsLoadingThenList() throws InterruptedException {
        launchAndAccept();
        long started = System.currentTimeMillis();
        tap(R.id.btStart);
        // The loading screen shows synchronously on the tap, and the list comes no sooner than
        // 2000 ms of real time later.
        assertTrue(onLoading());
        waitFor(this::onList);
        assertTrue(System.currentTimeMillis() - started >= 2000);
    }

    // Job 3
    @Test
    public void aboutShowsDescription() {
        launchAndAccept();
        tap(R.id.btSobre);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sobre", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("CID-10 consulta offline."));
    }

    // Job 4
    @Test
    public void revokeContinueStaysAndRevokeCloses() {
        launchAndAccept();
        tap(R.id.revokeButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("REVOKE", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button keeps consent and the menu; the negative "REVOKE" button clears the
        // flag and finishes.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(consentSaved());
        assertTrue(onMenu());
        assertFalse(activity.isFinishing());

        tap(R.id.revokeButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(consentSaved());
        assertTrue(activity.isFinishing());
    }

    // Job 5
    @Test
    public void closeAndBackOnMenuFinish() {
        launchAndAccept();
        tap(R.id.btFechar);
        assertTrue(activity.isFinishing());

        // Consent saved earlier in this test carries over, so the new launch goes straight to the
        // menu.
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 6
    @Test
    public void listShowsDatabaseInIdOrder() throws InterruptedException {
        launchAndAccept();
        openList();
        assertTrue(activity.getDatabasePath("dbPt.db").exists());
        assertEquals(ALL_CODES, codes());
        assertEquals("A00 - Cólera", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
        // Row 0 is the category A00 and shows no checkbox; row 1 is subcategory A00.0 and shows
        // one.
        assertEquals(View.INVISIBLE, box(0).getVisibility());
        assertEquals(View.VISIBLE, box(1).getVisibility());
        View ad = ((ViewGroup) activity.findViewById(R.id.adMob)).getChildAt(0);
        // Both the ad slot and the list must get a nonzero height from layout.
        assertTrue(ad.getHeight() > 0);
        assertTrue(list().getHeight() > 0);
    }

    // Job 7
    @Test
    public void letterIndexScrollsAndShowsOnEveryVisit() throws InterruptedException {
        launchAndAccept();
        openList();
        // One letter per initial present in the codes. Clicking index 1 ("B") scrolls to position
        // 10, where B01 sits in ALL_CODES.
        assertEquals(Arrays.asList("A", "B", "E", "J"), letters());
        ((LinearLayout) activity.findViewById(R.id.side_index)).getChildAt(1).performClick();
        idleFor(100);
        assertEquals(10, list().getFirstVisiblePosition());

        back(this::onMenu);
        openList();
        // The strip is built again on every visit to the list, not only the first.
        assertEquals(Arrays.asList("A", "B", "E", "J"), letters());
    }

    // Job 8
    @Test
    public void searchIgnoresCaseAndAccentsAndLeavesFavouritesMode() throws InterruptedException {
        launchAndAccept();
        openList();
        pressFavs();
        // Typing must turn favourites mode off (black) even when it was on.
        assertEquals(Color.RED, favsColor());

        type("COLERA");
        // "COLERA" matches "Cólera" regardless of case and accents, yet only the three
        // subcategories come back, not category A00.
        assertEquals(Arrays.asList("A00.0", "A00.1", "A00.9"), codes());
        assertEquals(Color.BLACK, favsColor());
        type("xyzzy");
        assertEquals(0, codes().size());
        type("");
        // Clearing the text brings back every row.
        assertEquals(ALL_CODES, codes());

        pressFavs();
        assertEquals(Color.RED, favsColor());
    }

    // Job 9
    @Test
    public void favouritesAreStoredFilteredAndKept() throws InterruptedException {
        launchAndAccept();
        openList();
        // Each tick writes the flag to the database at once. The third tick leaves A00.0 as a
        // favourite for the rest of the test.
        tick(1);
        assertEquals("true", favoriteFlag("A000"));
        assertTrue(box(1).isChecked());
        tick(1);
        assertEquals("false", favoriteFlag("A000"));
        assertFalse(box(1).isChecked());
        tick(1);

        pressFavs();
        assertEquals(Arrays.asList("A00.0"), codes());
        assertEquals(Color.RED, favsColor());
        pressFavs();
        assertEquals(ALL_CODES, codes());
        assertEquals(Color.BLACK, favsColor());
        // Left in favourites mode: the next visit shows all, and its first FAVs press the favourites.
        pressFavs();

        back(this::onMenu);
        openList();
        // The checked state is read back from the database when the list opens again.
        assertTrue(box(1).isChecked());
        pressFavs();
        assertEquals(Arrays.asList("A00.0"), codes());

        // A fresh activity instance still shows the favourite, so it is kept across launches.
        launch();
        openList();
        assertTrue(box(1).isChecked());
    }

    // Job 10
    @Test
    public void tappingRowShowsDetails() throws InterruptedException {
        launchAndAccept();
        openList();
        // Row 2 is A00.1. The dialog title is the code and the html view holds its description;
        // category row 0 behaves the same way.
        row(2).performClick();
        idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A00.1", shadowOf(dialog).getTitle().toString());
        assertEquals("Cólera devida a Vibrio cholerae 01, biótipo El Tor",
                ((TextView) dialog.findViewById(R.id.html)).getText().toString());

        row(0).performClick();
        idleFor(100);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("A00", shadowOf(dialog).getTitle().toString());
        assertEquals("Cólera", ((TextView) dialog.findViewById(R.id.html)).getText().toString());
    }

    // Job 11
    @Test
    public void backFromListShowsInterstitialOnceThenMenu() throws InterruptedException {
        launchAndAccept();
        openList();
        // The first back from the list clears firstInterstitial. The InterstitialAd here closes at
        // once, so the menu follows, fully rebuilt with btSobre.
        back(this::onMenu);
        assertFalse(activity.firstInterstitial);
        assertNotNull(activity.findViewById(R.id.btSobre));

        openList();
        // A second back, with the interstitial already spent, must also land on the menu.
        back(this::onMenu);
    }
}
