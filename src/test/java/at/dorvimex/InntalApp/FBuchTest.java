/*
 * Exercises the driving log screen. open reaches it from the main screen, and openLog first stores
 * a log choice of 0 and the entries of FBL.txt so that the chooser is skipped. fill and submit
 * then work the entry editor dialog. The tests cover choosing and remembering a log, adding,
 * changing and deleting entries, the checks of dates and kilometre readings against neighbouring
 * entries, the entry limit and the HTML export. Results are read back from the files the screen
 * writes and from the captions of its table.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FBuchTest extends RoboBase {
    /**
     * Three consecutive entries of seven semicolon-separated fields each, whose kilometre ranges
     * join up: 1000 to 1050, 1050 to 1100 and 1100 to 1200, a total of 200.
     */
    private static final String THREE_ENTRIES = "01.12.2026;1000;1050;KU-1;Tag;Kufstein;trocken\n"
            + "02.12.2026;1050;1100;KU-1;Tag;Wörgl;nass\n"
            + "03.12.2026;1100;1200;KU-1;Nacht;Innsbruck;Schnee\n";

    private FBuchActivity open() throws Exception {
        MainActivity main = startMain(0);
        click(main, "Fahrtenprotokoll");
        return follow(main, FBuchActivity.class);
    }

    private FBuchActivity openLog(String entries) throws Exception {
        // The tests show that choice 0 pairs with FBL.txt, while choice 1 pairs with FBL171.txt.
        write("FBChosen.txt", "0");
        write("FBL.txt", entries);
        return open();
    }

    /** Fills the open entry editor; null leaves a field as it is. */
    private void fill(String date, String from, String to, String plate) {
        // The editor is whatever dialog is open when fill is called; the four ids follow the order
        // of the parameters.
        AlertDialog editor = dialog();
        String[] values = {date, from, to, plate};
        int[] ids = {R.id.et_Datum, R.id.et_kmvon, R.id.et_kmbis, R.id.et_KZ};
        for (int i = 0; i < ids.length; i++) {
            // Skipping null keeps what is already in the field, so a chain of submits can change
            // one field at a time while the others carry over from the previous attempt.
            if (values[i] != null) ((EditText) editor.findViewById(ids[i])).setText(values[i]);
        }
    }

    private String field(int id) {
        return ((EditText) dialog().findViewById(id)).getText().toString();
    }

    /** Fills the editor, confirms it and returns the error message shown, or "" for none. */
    private String submit(String date, String from, String to, String plate) {
        AlertDialog editor = dialog();
        fill(date, from, to, plate);
        press(AlertDialog.BUTTON_POSITIVE);
        // If the newest dialog is still the editor, no error dialog opened and the entry was
        // taken.
        if (dialog() == editor) return "";
        String error = shadowOf(dialog()).getMessage().toString();
        // Dismisses the error dialog; the tests then read the editor's fields again, which shows
        // that it stays open with its values.
        press(AlertDialog.BUTTON_POSITIVE);
        return error;
    }

    /**
     * Captions of the table in order. The header fills the first 8 and each entry adds 5 (date,
     * from, to, distance, plate), so the first entry's date sits at index 8 and the second's at
     * 13.
     */
    private static List<String> table(FBuchActivity log) {
        return captions(log.findViewById(R.id.tableLayout1));
    }

    @Test
    public void choosingALogIsRemembered() throws Exception {
        FBuchActivity log = open();
        assertEquals("Protokoll wählen", shadowOf(dialog()).getTitle().toString());
        // Without a chosen log, the new and export buttons stay disabled.
        assertFalse(log.findViewById(R.id.btn_new).isEnabled());
        assertFalse(log.findViewById(R.id.btn_export).isEnabled());

        chooseItem(2);
        assertEquals("L17, 2. Protokoll - 1000 km", ((Button) log.findViewById(R.id.btn_chsfb)).getText().toString());
        assertEquals("2", read("FBChosen.txt"));
        assertTrue(log.findViewById(R.id.btn_new).isEnabled());
        assertTrue(log.findViewById(R.id.btn_export).isEnabled());

        // A fresh activity reads FBChosen.txt, so the button shows the same log's caption without
        // a dialog.
        FBuchActivity again = start(FBuchActivity.class, null);
        assertEquals("L17, 2. Protokoll - 1000 km", ((Button) again.findViewById(R.id.btn_chsfb)).getText().toString());

        // A stored choice of 4 brings the chooser back on start.
        write("FBChosen.txt", "4");
        start(FBuchActivity.class, null);
        assertEquals("Protokoll wählen", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void addedEntryIsSavedAndShownWithTotal() throws Exception {
        FBuchActivity log = open();
        chooseItem(1);

        click(log, "Neu");
        // The plate is typed in lower case and saved in upper case, with the last three fields
        // left empty.
        assertEquals("", submit("01.12.2026", "1000", "1050", "ku-123"));
        assertEquals("01.12.2026;1000;1050;KU-123;;;\n", read("FBL171.txt"));

        click(log, "Neu");
        // A new entry starts from the previous entry's end reading and plate.
        assertEquals("1050", field(R.id.et_kmvon));
        assertEquals("KU-123", field(R.id.et_KZ));
        assertEquals("", submit("02.12.2026", null, "1130", null));
        List<String> rows = table(log);
        // The second entry's row shows readings with a dot as thousands separator and a distance
        // of 1130 - 1050 = 80.
        assertEquals(List.of("02.12.2026", "1.050", "1.130", "80", "KU-123"), rows.subList(13, 18));
        // The last caption is the total distance, 50 + 80 = 130.
        assertEquals("130", rows.get(rows.size() - 1));
    }

    @Test
    public void newEntriesFollowTheRules() throws Exception {
        FBuchActivity log = openLog("01.12.2026;1000;1050;KU-1;;;\n");

        click(log, "Neu");
        // An old date is refused as invalid, and the following field check shows that the editor
        // kept the rejected text.
        assertEquals("Bitte geben Sie ein gültiges Datum an.", submit("31.12.2013", "1050", "1100", null));
        assertEquals("31.12.2013", field(R.id.et_Datum));
        assertEquals("Der 'km-Stand von' muss größer als 0 sein.", submit("02.12.2026", "", null, null));
        assertEquals("Der 'km-Stand bis' muss größer als 0 sein.", submit(null, "1050", "", null));
        // Both readings appear in the message in the thousands format.
        assertEquals("Der 'km-Stand bis' (1.000) muss größer sein, als 'km-Stand von' (1.050).",
                submit(null, null, "1000", null));
        assertEquals("Das Datum (30.11.2026) muss nach dem vorigen Eintrag sein (01.12.2026)!",
                submit("30.11.2026", null, "1100", null));
        assertEquals("Der 'km-Stand von' (1.040) muss nach dem vorigen Eintrag sein (1.050)!",
                submit("01.12.2026", "1040", null, null));
        // The date left over from the previous attempt equals the previous entry's date; this
        // entry is accepted and appended as the second line.
        assertEquals("", submit(null, "500", "600", "KU-2"));
        assertEquals("01.12.2026;500;600;KU-2;;;", read("FBL.txt").split("\n")[1]);

        StringBuilder full = new StringBuilder();
        // Builds 1000 entries to reach the entry limit; the error then comes on pressing the new
        // button, before any editor opens.
        for (int i = 0; i < 1000; i++) full.append("01.12.2026;").append(i + 1).append(";").append(i + 2).append(";A;;;\n");
        log = openLog(full.toString());
        click(log, "Neu");
        assertEquals("Fehler: Maximale Anzahl von Logbucheinträgen erreicht!", dialogText());
    }

    @Test
    public void tappedEntryIsChangedOrDeleted() throws Exception {
        FBuchActivity log = openLog(THREE_ENTRIES);

        // Table rows carry their entry's index as view id, so id 1 is the second entry.
        log.findViewById(1).performClick();
        assertEquals("Eintrag ändern", shadowOf(dialog()).getTitle().toString());
        assertEquals("", submit(null, null, "1090", null));
        assertEquals("02.12.2026;1050;1090;KU-1;Tag;Wörgl;nass", read("FBL.txt").split("\n")[1]);

        log.findViewById(0).performClick();
        // The neutral button of the change dialog leads to the delete question; cancelling it here
        // leaves the entries in place before the real delete below.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        dialog().cancel();
        idle();
        log.findViewById(0).performClick();
        assertEquals("Eintrag ändern", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Sie wollen den Eintrag vom 01.12.2026 löschen. Sind Sie sicher?",
                shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // After the first entry is deleted, the changed entry moves to the top and the file keeps
        // two lines.
        assertTrue(read("FBL.txt").startsWith("02.12.2026;1050;1090;"));
        assertEquals(2, read("FBL.txt").split("\n").length);
        assertEquals("02.12.2026", table(log).get(8));
    }

    @Test
    public void changedEntriesKeepTheirNeighboursInOrder() throws Exception {
        FBuchActivity log = openLog(THREE_ENTRIES);

        // Changing the middle entry is bounded on both sides: its date and start reading by the
        // previous entry, its date and end reading by the next one.
        log.findViewById(1).performClick();
        assertEquals("Das Datum (30.11.2026) muss nach dem vorigen Eintrag sein (01.12.2026)!",
                submit("30.11.2026", null, null, null));
        assertEquals("Der 'km-Stand von' (1.040) muss nach dem vorigen Eintrag sein (1.050)!",
                submit("02.12.2026", "1040", null, null));
        assertEquals("Das Datum (04.12.2026) muss vor dem nächsten Eintrag sein (03.12.2026)!",
                submit("04.12.2026", "1050", null, null));
        assertEquals("Der 'km-Stand bis' (1.150) muss vor dem nächsten Eintrag sein (1.100)!",
                submit("02.12.2026", null, "1150", null));
        assertEquals("", submit(null, null, "1100", "KU-2"));
        // Only the changed middle line differs, and the replaced text occurs in that line alone.
        assertEquals(THREE_ENTRIES.replace("1100;KU-1;Tag", "1100;KU-2;Tag"), read("FBL.txt"));
    }

    @Test
    public void exportWritesTheFormToThePickedDocumentAndSharesIt() throws Exception {
        FBuchActivity log = openLog(THREE_ENTRIES);

        click(log, "Export");
        assertEquals("Wichtiger Hinweis!", shadowOf(dialog()).getTitle().toString());
        // Accepting the warning stores "1" in Warning.txt.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", read("Warning.txt"));

        ShadowActivity.IntentForResult create = shadowOf(log).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("text/html", create.intent.getType());
        File document = new File(dataDir, "picked.html");
        Uri uri = Uri.fromFile(document);
        // Hands the file back as the document the user picked; the export then writes its HTML
        // into that file.
        shadowOf(log).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(uri));

        String html = new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>Fahrtenprotokoll L (Duale Ausbildung)</title>"));
        assertTrue(html.contains(">Innsbruck</td>"));
        // The HTML shows the whole distance as its total, 1200 - 1000 = 200.
        assertTrue(html.contains("<div style=\"padding-right:10px\">200</div>"));
        // The share intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent share = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(log, "Export");
        // With Warning.txt set, a second export asks for the document at once, without the
        // warning.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(log).getNextStartedActivityForResult().intent.getAction());
    }
}
