/*
 * Drives the trailer screen through its visible controls. open taps the caption on the main screen
 * and follows the started activity, enter fills five number fields and two check boxes, and
 * evaluate taps the evaluate button and reads the title of the dialog that opens. The tests
 * compare that title with the licence verdict or with "Fehler". For each invalid field they also
 * check the message text and which field took the focus. The last test shows that the header
 * picture only appears once a user has logged in and chosen a group.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

public class AnhaengerTest extends RoboBase {
    /**
     * View ids of the five number fields, in the order enter fills them; the invalid-field cases
     * name the expected focus by the same numbers.
     */
    private static final int Z_HG = 10111, Z_EG = 10112, Z_AL = 10113, A_HG = 10114, A_MG = 10115;

    private AnhaengerActivity open(MainActivity main) {
        click(main, "Anhänger");
        return follow(main, AnhaengerActivity.class);
    }

    /** Enters towing vehicle (max., own weight, towing load, off-road) and trailer (max., actual, braked). */
    private void enter(AnhaengerActivity screen, String zHg, String zEg, String zAl, boolean offRoad,
                       String aHg, String aMg, boolean braked) {
        // ids and values are parallel arrays, so index i pairs each id with its text.
        int[] ids = {Z_HG, Z_EG, Z_AL, A_HG, A_MG};
        String[] values = {zHg, zEg, zAl, aHg, aMg};
        for (int i = 0; i < ids.length; i++) ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        ((CheckBox) screen.findViewById(10116)).setChecked(offRoad);
        ((CheckBox) screen.findViewById(10117)).setChecked(braked);
    }

    /**
     * Only meaningful after enter; the result is the title of the newest dialog, which is either
     * the verdict or "Fehler".
     */
    private String evaluate(AnhaengerActivity screen) {
        click(screen, "Auswerten");
        return shadowOf(dialog()).getTitle().toString();
    }

    @Test
    public void evaluationNamesTheLicence() throws Exception {
        AnhaengerActivity screen = open(startMain(0));

        enter(screen, "2000", "1500", "2000", false, "1500", "1200", true);
        assertEquals("B", evaluate(screen));
        assertTrue(dialogText().endsWith("ist der Führerschein der Klasse B ausreichend."));
    }

    @Test
    public void licenceRules() throws Exception {
        AnhaengerActivity screen = open(startMain(0));

        // Pairs of cases below differ in few inputs: this one and the next differ only in the
        // first field, and 3000 against 2000 turns "B + BE" into "B + Code 96 oder BE".
        enter(screen, "3000", "2000", "2500", false, "2000", "1500", true);
        assertEquals("B + BE", evaluate(screen));
        enter(screen, "2000", "1500", "2500", false, "2000", "1500", true);
        assertEquals("B + Code 96 oder BE", evaluate(screen));
        enter(screen, "2000", "1500", "2000", false, "2000", "1500", false);
        assertEquals("Nicht zulässig", evaluate(screen));
        // These two differ only in the second field: 1500 gives "B", 1200 gives "Nicht zulässig".
        enter(screen, "2000", "1500", "700", false, "750", "700", false);
        assertEquals("B", evaluate(screen));
        enter(screen, "2000", "1200", "700", false, "750", "700", false);
        assertEquals("Nicht zulässig", evaluate(screen));
        // These two differ only in the off-road box, which turns "Nicht zulässig" into "B".
        enter(screen, "1000", "800", "1500", false, "1500", "1400", true);
        assertEquals("Nicht zulässig", evaluate(screen));
        enter(screen, "1000", "800", "1500", true, "1500", "1400", true);
        assertEquals("B", evaluate(screen));
    }

    @Test
    public void invalidFieldsGiveTheirMessageAndFocus() throws Exception {
        AnhaengerActivity screen = open(startMain(0));
        // Each row holds the five field texts in enter's order, the id of the field that must take
        // the focus and the start of the expected message; every row is entered with braked set
        // and off-road cleared.
        String[][] cases = {
                {"", "1500", "2000", "1500", "1200", "10111", "Bitte geben Sie einen gültigen Wert für das höchstzulässige Gesamtgewicht des Zugfahrzeuges an!"},
                {"3600", "1500", "2000", "1500", "1200", "10111", "Mit dem B-Führerschein dürfen Sie nur Kraftfahrzeuge bis max. 3500 kg"},
                {"2000", "0", "2000", "1500", "1200", "10112", "Bitte geben Sie einen gültigen Wert für das Eigengewicht"},
                {"2000", "2000", "2000", "1500", "1200", "10112", "Das Eigengewicht des Zugfahrzeuges muss kleiner sein"},
                {"2000", "1500", "2000", "x", "1200", "10114", "Bitte geben Sie einen gültigen Wert für das höchstzulässige Gesamtgewicht des Anhängers an!"},
                {"2000", "1500", "2000", "3600", "1200", "10114", "Mit Führerschein B / BE / Code 96 dürfen Sie keine Anhänger ziehen"},
                {"2000", "1500", "2000", "1500", "", "10115", "Bitte geben Sie einen gültigen Wert für das tatsächliche"},
                {"2000", "1500", "2000", "1500", "1600", "10115", "Das tatsächliche (momentane) Gesamtgewicht des Anhängers muss kleiner sein als das höchstzulässige Gesamtgewicht"},
                {"2000", "1500", "1000", "1500", "1200", "10115", "Das tatsächliche (momentane) Gesamtgewicht des Anhängers muss kleiner sein als die höchstzulässige Anhängelast"},
        };
        // The same screen is reused for all rows, so each enter overwrites every field left over
        // from the previous row.
        for (String[] c : cases) {
            enter(screen, c[0], c[1], c[2], false, c[3], c[4], true);
            // The message is passed as the assertion text, so a failing row names itself.
            assertEquals(c[6], "Fehler", evaluate(screen));
            assertTrue(c[6], dialogText().startsWith("Fehler: " + c[6]));
            assertTrue(c[6], screen.findViewById(Integer.parseInt(c[5])).isFocused());
        }
    }

    @Test
    public void enterInTheLastFieldEvaluates() throws Exception {
        AnhaengerActivity screen = open(startMain(0));
        enter(screen, "2000", "1500", "2000", false, "1500", "1200", true);

        // Enter is sent to the last field instead of tapping the button; idle then runs the work
        // the key posts before the dialog is read.
        screen.findViewById(A_MG).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("B", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void screenIsPaintedFromTheUserSettings() throws Exception {
        MainActivity main = startMain(0);
        // Before any login the header image view has no drawable.
        assertNull(((ImageView) open(main).findViewById(R.id.ivHeader)).getDrawable());

        login(main, "anna", "anna1");
        chooseItem(0);
        AnhaengerActivity screen = open(main);
        assertNotNull(((ImageView) screen.findViewById(R.id.ivHeader)).getDrawable());
    }
}
