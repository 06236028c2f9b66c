/*
 * Tests how GlobalMethods.Settings parses the user settings file into branches and buttons. setUp
 * points appDataFolder at the app's data folder and creates it, and read() writes the given text
 * as the settings file before calling readSettings(true), so every test supplies its own file. A
 * Branch= line opens a new branch, and the button and layout lines after it fill that branch,
 * while server, push and login lines fill fields of the settings object.
 */
package at.dorvimex.InntalApp.globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.dorvimex.InntalApp.config.Branch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private GlobalMethods app;
    private GlobalMethods.Settings settings;

    @Before
    public void setUp() {
        app = (GlobalMethods) RuntimeEnvironment.getApplication();
        // appDataFolder must be set first, because read() and the chosen-branch file build their
        // paths from it.
        app.appDataFolder = app.getFilesDir() + "/InntalApp/";
        new File(app.appDataFolder).mkdirs();
        // userSettings is the object readSettings fills; the tests read its fields after every
        // call.
        settings = app.userSettings;
    }

    private boolean read(String text) throws Exception {
        Files.write(new File(app.appDataFolder + app.userSettingsFile).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return settings.readSettings(true);
    }

    @Test
    public void linesFillBranchesAndButtons() throws Exception {
        // A Btn line holds an icon number and data separated by a comma; the BtnBez, BtnIcon and
        // BtnLabelColor lines before it apply to that button, and BtnSep and BtnSepSmall each take
        // a button slot.
        assertTrue(read("// Kommentar\nANServer=https://a.example\nBranch=Eins\nTitle=Titel Eins\n"
                + "BtnBez=Seite\nBtnIcon=Eigen.png\nBtnLabelColor=#FF0000\nBtn=2,https://a.example/\n"
                + "BtnSep\nBtnSepSmall\nBtn=I\nBtn=h,klein\nBtn=Z,falsch\nBtn=x\n"
                + "Branch=Zwei\nLayout=1\nButtonFontBold\nBtn=1,b@example.org\nPushKunde=k1\nSRV=https://s\nUN=u\nPW=p\n"));

        // Two Branch lines give two branches; the line starting with // is skipped.
        assertEquals(2, settings.AnzBranches);
        assertEquals(java.util.List.of("https://a.example"), settings.serverList);
        Branch one = settings.branches[0];
        assertEquals("Eins", one.Bez);
        assertEquals("Titel Eins", one.AppTitle);
        assertEquals(2, one.buttons[0].Icon);
        assertEquals("https://a.example/", one.buttons[0].data);
        assertEquals("Seite", one.buttons[0].bez);
        assertEquals("Eigen.png", one.buttons[0].altIcon);
        assertEquals("#FF0000", one.buttons[0].bezColor);
        assertEquals(99, one.buttons[1].Icon);
        assertEquals(98, one.buttons[2].Icon);
        assertEquals(18, one.buttons[3].Icon);
        assertEquals(17, one.buttons[4].Icon);
        assertEquals("klein", one.buttons[4].data);
        // Btn=Z,falsch and Btn=x still take slots, with icon 0.
        assertEquals(0, one.buttons[5].Icon);
        assertEquals(0, one.buttons[6].Icon);
        // A branch without a Layout line keeps 0.
        assertEquals(0, one.Layout);
        Branch two = settings.branches[1];
        assertEquals(1, two.Layout);
        assertTrue(two.ButtonFontBold);
        assertEquals(1, two.buttons[0].Icon);
        assertEquals("k1", settings.pushKunde);
        // SRV, UN and PW are read even though they follow the second Branch line.
        assertEquals("https://s", settings.getServer());
        assertEquals("u", settings.getUsername());
        assertEquals("p", settings.password);
    }

    @Test
    public void aBranchHoldsAtMost41Buttons() throws Exception {
        StringBuilder text = new StringBuilder("Branch=Voll\n");
        // Writes 45 button lines into one branch, with the data 0 to 44.
        for (int i = 0; i < 45; i++) text.append("Btn=1,").append(i).append("\n");
        assertTrue(read(text.toString()));

        // The array has MaxButtons + 1 slots and the last one holds data 40, so the lines with
        // data 41 to 44 are dropped.
        assertEquals(Branch.MaxButtons + 1, settings.branches[0].buttons.length);
        assertEquals("40", settings.branches[0].buttons[Branch.MaxButtons].data);
    }

    @Test
    public void chosenBranchIsReadBackWithinRange() throws Exception {
        String twoBranches = "Branch=A\nBranch=B\n";
        assertTrue(read(twoBranches));
        // Without the chosen-branch file no branch is chosen, shown as -1.
        assertEquals(-1, settings.aktBranch);

        Files.write(new File(app.appDataFolder + app.BranchChosenUserFile).toPath(), "1".getBytes());
        assertTrue(read(twoBranches));
        // A stored index within 0 to AnzBranches - 1 is taken as it is.
        assertEquals(1, settings.aktBranch);

        Files.write(new File(app.appDataFolder + app.BranchChosenUserFile).toPath(), "7".getBytes());
        assertTrue(read(twoBranches));
        // The stored 7 is out of range for two branches, so branch 0 is chosen.
        assertEquals(0, settings.aktBranch);

        // With one branch and the stored 7 still in place, the result is 0 as well.
        assertTrue(read("Branch=A\n"));
        assertEquals(0, settings.aktBranch);
    }

    @Test
    public void missingUserSettingsAreNotRead() {
        // The settings file has not been written in this test, so readSettings reports false.
        assertFalse(settings.readSettings(true));
    }
}
