/*
 * Launches the activity, advances 500 ms of looper time so the delayed consent dialog exists, then
 * prints its title, message and both button labels. It asserts nothing, so it fails only by an
 * exception, such as a null dialog if none appeared within 500 ms.
 */
package doug.nasc.cid10;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: launches MainActivity in Robolectric, the app's host here, and prints what the
 * screen shows once the consent delay has passed. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[" + shadowOf(dialog).getTitle() + "]");
        System.out.println(((TextView) shadowOf(dialog).getView()).getText());
        // The labels print negative first, then positive, each in brackets.
        System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]  ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    }
}
