/*
 * Holds one branch's configuration: app title, user name prefix, button captions and icons, a
 * layout number, bold button font and a fixed table of button definitions. The table is built once
 * in the constructor, and clear() resets every field in place so the same object can be refilled.
 */
package at.dorvimex.InntalApp.config;

import at.dorvimex.InntalApp.globals.Button;

public class Branch {

    /**
     * The table has MaxButtons + 1 entries, indices 0 through 40, because both loops run up to and
     * including MaxButtons.
     */
    public static final int MaxButtons = 40;  // Wie viele Buttons haben wir max. pro Ansicht...

    public String Bez;
    public String UserNamePrefix;
    public String AppTitle;
    public String BtnLoginCap;
    public String BtnLogoutCap;
    public String BtnEndCap;
    public String BtnSettingsCap;
    public String BtnQRCap;
    public String BtnBranchCap;
    public String BtnLoginIcon;
    public String BtnLogoutIcon;
    public String BtnEndIcon;
    public String BtnSettingsIcon;
    public String BtnQRIcon;
    public String BtnBranchIcon;
    public int Layout;
    public boolean ButtonFontBold; // Je nach Branch kann der Button-Font Fett sein

    public Button[] buttons = new Button[MaxButtons + 1];

    // Init, wird 1 mal bei der Klassenerzeugung aufgerufen
    public Branch() {
        // Every slot gets its own Button here, so clear() can reset fields without null checks or
        // new objects.
        for (int i = 0; i <= MaxButtons; i++) {
            buttons[i] = new Button();
        }
    }

    /**
     * Strings become empty rather than null, and every button slot is reset through the same
     * object.
     */
    public void clear() {
        Bez = "";
        UserNamePrefix = "";
        AppTitle = "";
        BtnLoginCap = "";
        BtnLogoutCap = "";
        BtnEndCap = "";
        BtnSettingsCap = "";
        BtnQRCap = "";
        BtnBranchCap = "";
        BtnLoginIcon = "";
        BtnLogoutIcon = "";
        BtnEndIcon = "";
        BtnSettingsIcon = "";
        BtnQRIcon = "";
        BtnBranchIcon = "";
        Layout = 0;
        ButtonFontBold = false;
        for (int i = 0; i <= MaxButtons; i++) {
            buttons[i].Icon = 0;
            buttons[i].bez = "";
            buttons[i].bezColor = "";
            buttons[i].altIcon = "";
            buttons[i].data = "";
        }
    }

}
