/*
 * Keeps four fixed-size logs of entries, each a date, a start and end kilometre reading and four
 * text fields, stored as one semicolon-separated file per log in the app's private files folder.
 * onCreate loads all four books, then ChooseFB points AktFB at one and BuildUp redraws the table
 * from it. Tapping a row or the "new" button fills the shared scratch entry AktFBLine and opens
 * OpenInputDialog; the AfterDialog methods validate it, write it into AktFB, save and redraw.
 * ExportFB renders AktFB as HTML into a temp file, and onActivityResult copies that into a
 * user-chosen document and offers it for sharing.
 */
package at.dorvimex.InntalApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.dorvimex.InntalApp.globals.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FBuchActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult in ExportFBExec; onActivityResult acts only on
     * a result carrying this same code.
     */
    private static final int CREATE_REQUEST_CODE = 9988;

    /**
     * Suggested name for the exported document, passed as EXTRA_TITLE to the create-document
     * picker.
     */
    private final String protoFilename  = "FBProto";
    /**
     * The HTML export is staged in this file inside AppDataFolder; onActivityResult rebuilds the
     * same path and reads it back.
     */
    private final String TEMPFILENAME = "fbtemp.htm";
    private final String LOGTAG = "FBuchActivity";

    /**
     * Ends with a slash, so file names are appended directly. It is set in onCreate before any
     * book is constructed, because TFBuch reads its file from here in its constructor.
     */
    public String AppDataFolder;
    /**
     * Each book holds MaxFBuchLines+1 slots but accepts at most MaxFBuchLines entries, so slot
     * MaxFBuchLines keeps kmvon 0 and the scans that stop at the first zero kmvon always find an
     * end.
     */
    public final int MaxFBuchLines = 1000;
    public final int ID_InputDialog = 11000;
    /**
     * True while an entry editor or its delete confirmation is on screen; OpenInputDialog does
     * nothing while it is set, and every button and cancel path of those dialogs clears it again.
     */
    public boolean IsInInputDialog = false;
    /**
     * Holds the index of the last chosen book as text; ReadFBChosen reads it in onCreate to
     * restore that choice without asking.
     */
    public final String FBChosenFile = "FBChosen.txt";
    /**
     * Holds 1 once the export notice has been confirmed; ExportFB skips the notice after that.
     */
    public final String WarningSeenFile = "Warning.txt";

    /**
     * One log entry. A kmvon of 0 marks a slot as empty: BuildUp, SaveToFile, the export and the
     * append and delete scans all skip or stop at such slots, so a fresh entry counts as no entry
     * until kmvon is set.
     */
    public class TFBuchLine
    {
        public TFBuchLine()
        {
            this.Datum = new Date();
            this.kmvon = 0;
            this.kmbis = 0;
            this.KZ    = "";
            this.Zeit  = "";
            this.Strecke = "";
            this.Zustand = "";
        }

        public Date Datum;
        public int kmvon;
        public int kmbis;
        public String KZ;
        public String Zeit;
        public String Strecke;
        public String Zustand;
    };

    /**
     * One book backed by one file in AppDataFolder. As an inner class it uses the activity's
     * AppDataFolder, MaxFBuchLines, date helpers and MessageBox. Entries occupy Lines from index 0
     * without gaps and end at the first slot with kmvon 0; adding appends at that slot and
     * deleting shifts later entries down.
     */
    public class TFBuch
    {
        public String filename;
        public TFBuchLine[] Lines = null;

        public TFBuch(String afilename)
        {
            this.filename = afilename;
            // All slots are filled with empty entries up front, so later code can read any index
            // up to MaxFBuchLines without null checks.
            this.Lines = new TFBuchLine[MaxFBuchLines+1];
            // initialize
            for (int i=0; i<=MaxFBuchLines; i++) this.Lines[i] = new TFBuchLine();
            // Loading happens inside the constructor, so AppDataFolder must already be set; a
            // missing or unreadable file leaves the book empty.
            readFromFile();
        }

        /**
         * Zeroes only the first slot's kmvon, which ends the list for the loops that stop at the
         * first zero kmvon; the other slots are left as they are.
         */
        public void clear()
        {
            this.Lines[0].kmvon = 0;
        }

        /**
         * Rewrites the whole file: each slot with kmvon above 0 becomes one line of seven
         * semicolon-separated fields, in the order readFromFile expects, with the date in
         * dd.MM.yyyy form.
         */
        public void SaveToFile()
        {
            OutputStreamWriter fout = null;
            FileOutputStream out = null;
            File f = null;

            try{
                // createNewFile does nothing when the file exists; FileOutputStream then truncates
                // it, so old content never survives a save.
                f = new File(AppDataFolder + filename);
                f.createNewFile();
                out = new FileOutputStream(f );
                fout = new OutputStreamWriter(out);
                for (int i= 0; i<=MaxFBuchLines; i++)
                {
                    // The loop tests this book's slots but takes the field values from AktFB;
                    // every call in the activity is AktFB.SaveToFile(), so both name the same
                    // book.
                    if (this.Lines[i].kmvon > 0)
                    {
                        // Semicolons in the text fields become commas so each saved line splits
                        // back into exactly seven fields; a Strecke of "a;b" is stored and
                        // reloaded as "a,b".
                        fout.append(DateToStr( AktFB.Lines[i].Datum ) + ";" +
                                Integer.toString(AktFB.Lines[i].kmvon) + ";" +
                                Integer.toString(AktFB.Lines[i].kmbis) + ";" +
                                AktFB.Lines[i].KZ.replace(";", ",") + ";" +
                                AktFB.Lines[i].Zeit.replace(";", ",") + ";" +
                                AktFB.Lines[i].Strecke.replace(";", ",") + ";" +
                                AktFB.Lines[i].Zustand.replace(";", ",") + "\n");
                    }
                }
                fout.close();
                out.close();
            } catch (IOException e) {
                // An I/O failure is logged and reported to the user in a dialog; a
                // NullPointerException below is only logged.
                Log.e("GlobalMethods", Log.getStackTraceString(e));
                MessageBox("Fehler", "Das Fahrtenprotokoll konnte nicht gespeichert werden!");
            } catch (NullPointerException e) {
                Log.e("GlobalMethods", Log.getStackTraceString(e));
            }
        }

        /**
         * Returns true only when the file exists and was read to its end without an exception; in
         * every other case the book is cleared before returning false.
         */
        public Boolean readFromFile()
        {
            Boolean success = false;
            File f = new File(AppDataFolder + filename);
            if (f.exists())
            {
                try {
                    InputStream instream = new BufferedInputStream(new FileInputStream(f));
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = buffreader.readLine();
                    int loop = 0;
                    while (line != null)
                    {
                        // Each line is trimmed, then split by cutting at the next semicolon again
                        // and again into date, kmvon, kmbis, KZ, Zeit, Strecke and Zustand;
                        // Zustand takes the rest of the line, including any further semicolons.
                        String remaining = line.trim();
                        // Lines past the first MaxFBuchLines are read but not stored, while loop
                        // still counts them.
                        if (loop < MaxFBuchLines)
                        {
                            int idx = remaining.indexOf(";");
                            // Each nested level needs one more separator. A line that runs out of
                            // separators keeps the fields already set and leaves the rest at the
                            // slot's earlier values, which for a freshly built book are the
                            // TFBuchLine defaults; a line with no separator at all sets nothing,
                            // so its slot keeps kmvon 0.
                            if (idx >= 0)
                            {
                                // StrToDate falls back to the current date when this text does not
                                // parse, so a bad date field does not stop the load.
                                Lines[loop].Datum = StrToDate(remaining.substring(0,idx));
                                remaining = remaining.substring(idx+1);
                                idx = remaining.indexOf(";");
                                if (idx >= 0)
                                {
                                    // A stored kmvon of 0 makes this slot count as empty for the
                                    // later scans, even when the other fields were read.
                                    Lines[loop].kmvon = Toolbox.stL(remaining.substring(0,idx));
                                    remaining = remaining.substring(idx+1);
                                    idx = remaining.indexOf(";");
                                    if (idx >= 0)
                                    {
                                        Lines[loop].kmbis = Toolbox.stL(remaining.substring(0,idx));
                                        remaining = remaining.substring(idx+1);
                                        idx = remaining.indexOf(";");
                                        if (idx >= 0)
                                        {
                                            Lines[loop].KZ = remaining.substring(0,idx);
                                            remaining = remaining.substring(idx+1);
                                            idx = remaining.indexOf(";");
                                            if (idx >= 0)
                                            {
                                                Lines[loop].Zeit = remaining.substring(0,idx);
                                                remaining = remaining.substring(idx+1);
                                                idx = remaining.indexOf(";");
                                                if (idx >= 0)
                                                {
                                                    Lines[loop].Strecke = remaining.substring(0,idx);
                                                    Lines[loop].Zustand = remaining.substring(idx+1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        line = buffreader.readLine();
                        loop++;
                    }
                    // Writes the end marker right after the last stored line. When more lines than
                    // slots were read, loop exceeds MaxFBuchLines and the final slot, which this
                    // method never writes, keeps its default kmvon of 0.
                    if (loop <= MaxFBuchLines) this.Lines[loop].kmvon = 0;
                    buffreader.close();
                    instream.close();
                    success = true;
                }
                catch (Exception e)
                {
                    Log.e("GlobalMethods", Log.getStackTraceString(e));
                }
            }
            // A missing file also lands here and gives an empty book rather than an error message.
            if (!success) this.clear();
            return success;
        }
    }

    /**
     * The four books are built once in onCreate and kept for the activity's life; AktFB points at
     * one of them, so edits through AktFB change that book in place.
     */
    public TFBuch FBL = null;
    public TFBuch FBL171 = null;
    public TFBuch FBL172 = null;
    public TFBuch FBL173 = null;
    public TFBuch AktFB;
    /**
     * Scratch entry shared by the editor: the "new" button and onClick fill it, the dialog buttons
     * write the fields into it, and the AfterDialog methods validate it and copy it into AktFB.
     * Keeping it apart means a rejected edit leaves the stored entry unchanged.
     */
    public TFBuchLine AktFBLine;

    //-----------------------------------------------------------------
    // Helper functions
    //-----------------------------------------------------------------

    private Date StrToDate(String aDateStr){
        // Parses dd.MM.yyyy with a default, lenient SimpleDateFormat, so out-of-range days roll
        // over into the next month; text that fails to parse yields the current date instead of an
        // error.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date dt = new Date();
        try {
            dt = sdf.parse(aDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }

    private String DateToStr(Date aDate) {
        // Inverse of StrToDate; the two patterns must stay equal, or saved files will no longer
        // load with the right dates.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return(sdf.format(aDate));
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, such as null, "12a" or a value beyond the
     * int range.
     */
    public int StL(String aStr)
    {
        int ret;
        try {
            ret = Integer.parseInt(aStr);
        }
        catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    public void WriteFBChosen(int abtnTag)
    {
        // Values outside -1..4 are stored as -1, which makes ChooseFB show the picker on the next
        // start.
        if ((abtnTag < -1) ||
                (abtnTag > 4))
            abtnTag = -1;

        String content = Integer.toString(abtnTag);
        StringToFile(AppDataFolder + FBChosenFile,  content);
    }

    /**
     * Returns -1, which ChooseFB takes as "ask the user", when the file is missing, cannot be read
     * or holds a value outside -1..4; read errors are swallowed. ChooseFB also treats a stored 4
     * like -1.
     */
    public int ReadFBChosen( ) {
        int ret = -1;
        File f = new File(AppDataFolder + FBChosenFile);
        if (f.exists())
        {
            BufferedReader buffreader;
            try {
                buffreader = new BufferedReader(new FileReader(f));
                // Read the data
                String str = buffreader.readLine();
                ret = Toolbox.stL(str);
                if ((ret < -1) ||
                    (ret > 4))
                    ret = -1;
                buffreader.close();
            }
            catch(Exception e){
            }
        }
        return ret;
    }

    /**
     * Returns -1 when the file is missing or unreadable; ExportFB treats any value other than 1 as
     * a notice not yet confirmed.
     */
    public int ReadWarningSeen( ) {
        int ret = -1;
        File f = new File(AppDataFolder + WarningSeenFile);
        if (f.exists())
        {
            BufferedReader buffreader;
            try {
                buffreader = new BufferedReader(new FileReader(f));
                // Read the data
                String str = buffreader.readLine();
                ret = Toolbox.stL(str);
                buffreader.close();
            }
            catch(Exception e){
            }
        }
        return ret;
    }

    /**
     * Marks the export notice as confirmed, so ExportFB goes straight to ExportFBExec from then
     * on.
     */
    public void WriteWarning() {
        StringToFile(AppDataFolder + WarningSeenFile, Integer.toString(1));
    }

    //-----------------------------------------------------------------
    // Forms
    //-----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Points at a subfolder of the app's private storage; mkdir creates only this InntalApp
        // level under getFilesDir.
        AppDataFolder = getFilesDir()+"/InntalApp/";
        File directory = new File(AppDataFolder);
        if(!directory.exists()){
            directory.mkdir();
        }

        setContentView(R.layout.activity_fbuch);

        // Routinen
        FBL = new TFBuch("FBL.txt");
        // Each TFBuch constructor reads its file at once, so all four books are loaded before any
        // button can be tapped.
        FBL171 = new TFBuch("FBL171.txt");
        FBL172 = new TFBuch("FBL172.txt");
        FBL173 = new TFBuch("FBL173.txt");
        // AktFB stays null until ChooseFB picks a book. The "new" and export buttons are disabled
        // until then because their handlers dereference AktFB.
        AktFB = null;
        // Created once and reused by every editor dialog for the life of the activity.
        AktFBLine = new TFBuchLine();

        Button btn = findViewById(R.id.btn_chsfb);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {ChooseFB(-1);}
        });
        btn = findViewById(R.id.btn_export);
        btn.setEnabled(false);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {ExportFB();}
        });
        btn = findViewById(R.id.btn_new);
        btn.setEnabled(false);
        btn.setOnClickListener(new View.OnClickListener() {
            // Starts a fresh draft dated now and, when the book has entries, carries over kmvon
            // from the last entry's kmbis and its KZ; a last entry from 12300 to 12450 km gives a
            // draft starting at 12450.
            public void onClick(View v) {
                int i;
                Boolean OK = true;

                AktFBLine.Datum = new Date();
                AktFBLine.kmvon = 0;
                AktFBLine.kmbis = 0;
                AktFBLine.KZ = "";
                AktFBLine.Zeit = "";
                AktFBLine.Strecke = "";
                AktFBLine.Zustand = "";
                // Start out with last entry
                i=0;
                while ((i<=MaxFBuchLines) && (AktFB.Lines[i].kmvon > 0)) i++;
                // if one found, then use that
                if ( i != 0) {
                    // i is the number of stored entries; at MaxFBuchLines the book is full and no
                    // editor opens, the same limit AfterDialogAdd applies.
                    if (i>= MaxFBuchLines) {
                        MessageBox("Fehler", "Maximale Anzahl von Logbucheinträgen erreicht!");
                        OK = false;
                    } else {
                        AktFBLine.kmvon = AktFB.Lines[i - 1].kmbis;
                        AktFBLine.KZ = AktFB.Lines[i - 1].KZ;
                    }
                }
                if (OK) OpenInputDialog(-1);
            }
        });
        // Restores the saved choice without a dialog, or shows the picker when ReadFBChosen
        // returns -1.
        ChooseFB(ReadFBChosen());
    }

    /**
     * Sets AktFB to one of the four books by index 0..3 and redraws the table. For -1, and any
     * value outside -1..3, it shows a picker and does the same on a tap; the choice is saved each
     * time. Backing out of the picker changes nothing, so on a first start AktFB stays null and
     * the buttons stay disabled.
     */
    public void ChooseFB(int abtnTag) {
        // The position in this array is the book index used by the switches below, by
        // WriteFBChosen and by the saved choice file; reordering it changes which book a saved
        // choice opens.
        final CharSequence[] items = {"L (Duale Ausbildung)", "L17, 1. Protokoll - 1000 km", "L17, 2. Protokoll - 1000 km", "L17, 3. Protokoll - 1000 km" };
        int btntag = abtnTag;
        if ((btntag < -1) ||
            (btntag >= 4))
            btntag = -1;

        if (btntag == -1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Protokoll wählen");
            // The dialog is asynchronous: ChooseFB returns at once, and AktFB is set only when the
            // user taps an item.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    Button btn = findViewById(R.id.btn_chsfb);
                    btn.setText(items[pos]);
                    switch (pos) {
                        case 0:
                            AktFB =  FBL;
                            break;
                        case 1:
                            AktFB =  FBL171;
                            break;
                        case 2:
                            AktFB =  FBL172;
                            break;
                        case 3:
                            AktFB =  FBL173;
                            break;
                    };
                    WriteFBChosen(pos);
                    BuildUp();
                }
            });
            builder.show();
        }
        else
        {
            Button btn = findViewById(R.id.btn_chsfb);
            btn.setText(items[btntag]);
            switch (btntag) {
                case 0:
                    AktFB =  FBL;
                    break;
                case 1:
                    AktFB =  FBL171;
                    break;
                case 2:
                    AktFB =  FBL172;
                    break;
                case 3:
                    AktFB =  FBL173;
                    break;
            }
            WriteFBChosen(btntag);
            BuildUp();
        }
    }


    /**
     * Appends one table row of eight cells. The row and every cell get aTag as view id and the
     * activity as click listener, so a tap anywhere in the row reaches onClick with the slot
     * index; header and total rows pass -1, which onClick ignores.
     */
    public void AddLineToRow( TableLayout tl, int aTag, int aTxtColor, int aBackColor, String aCaption, String akmvon, String akmbis, String akmdiff, String aKZ, String aZeit, String aStrecke, String aZustand ){
        TableRow tr = new TableRow(this);
        //Add TableRow parameters
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));
        // Add tag
        tr.setId(aTag);
        tr.setOnClickListener(this);

        //Add TextView parameters
        TextView textview = new TextView(this);
        textview.setText(aCaption);
        textview.setTextSize(10);
        textview.setTextColor(aTxtColor);
        textview.setBackgroundColor(aBackColor);
        textview.setId(aTag);
        textview.setOnClickListener(this);
        textview.setWidth(150);

        //Add TextView view to TableRow
        tr.addView(textview);

        //Add TextView parameters
        TextView textview2 = new TextView(this);
        textview2.setText(akmvon);
        textview2.setTextSize(10);
        textview2.setTextColor(aTxtColor);
        textview2.setBackgroundColor(aBackColor);
        textview2.setGravity(Gravity.RIGHT);
        textview2.setId(aTag);
        textview2.setOnClickListener(this);
        textview2.setWidth(150);

        //Add TextView view2 to TableRow
        tr.addView(textview2);

        //Add TextView parameters
        TextView textview3 = new TextView(this);
        textview3.setText(akmbis);
        textview3.setTextSize(10);
        textview3.setTextColor(aTxtColor);
        textview3.setBackgroundColor(aBackColor);
        textview3.setGravity(Gravity.RIGHT);
        textview3.setId(aTag);
        textview3.setOnClickListener(this);
        textview3.setWidth(150);
        //Add TextView view3 to TableRow
        tr.addView(textview3);

        //Add TextView parameters
        TextView textview4 = new TextView(this);
        textview4.setText(akmdiff);
        textview4.setTextSize(10);
        textview4.setTextColor(aTxtColor);
        textview4.setBackgroundColor(aBackColor);
        textview4.setGravity(Gravity.RIGHT);
        textview4.setId(aTag);
        textview4.setWidth(120);
        textview4.setOnClickListener(this);
        //Add TextView view4 to TableRow
        tr.addView(textview4);

        //Add TextView parameters
        TextView textview5 = new TextView(this);
        textview5.setText(aKZ);
        textview5.setTextSize(10);
        textview5.setTextColor(aTxtColor);
        textview5.setBackgroundColor(aBackColor);
        textview5.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        textview5.setId(aTag);
        textview5.setWidth(150);
        textview5.setOnClickListener(this);
        //Add TextView view5 to TableRow
        tr.addView(textview5);

        //Add TextView parameters
        TextView textview6 = new TextView(this);
        textview6.setText(aZeit);
        textview6.setTextSize(10);
        textview6.setTextColor(aTxtColor);
        textview6.setBackgroundColor(aBackColor);
        textview6.setId(aTag);
        textview6.setWidth(120);
        textview6.setOnClickListener(this);
        //Add TextView view6 to TableRow
        tr.addView(textview6);

        //Add TextView parameters
        TextView textview7 = new TextView(this);
        textview7.setText(aStrecke);
        textview7.setTextSize(10);
        textview7.setTextColor(aTxtColor);
        textview7.setBackgroundColor(aBackColor);
        textview7.setId(aTag);
        textview7.setWidth(500);
        textview7.setOnClickListener(this);
        //Add TextView view7 to TableRow
        tr.addView(textview7);

        //Add TextView parameters
        TextView textview8 = new TextView(this);
        textview8.setText(aZustand);
        textview8.setTextSize(10);
        textview8.setTextColor(aTxtColor);
        textview8.setBackgroundColor(aBackColor);
        textview8.setId(aTag);
        textview8.setWidth(200);
        textview8.setOnClickListener(this);
        //Add TextView view8 to TableRow
        tr.addView(textview8);

        //Add TableRow to TableLayout
        tl.addView(tr);
    }

    /**
     * Rebuilds the whole table from AktFB and so requires AktFB to be set. It enables the "new"
     * and export buttons because a book is now selected.
     */
    public void BuildUp()
    {
        int i;

        Button btn = findViewById(R.id.btn_new);
        btn.setEnabled(true);
        findViewById(R.id.btn_export).setEnabled(true);

        TableLayout tl = findViewById(R.id.tableLayout1);
        // Old rows are removed first, so each call draws the table from scratch; it runs after
        // every change to AktFB.
        tl.removeAllViews();

        // Header
        AddLineToRow(tl, -1, Color.BLACK, Color.GREEN, "Datum", "km von", "km bis", "km", "Kennzeichen", "Tageszeit", "Fahrtstrecke / -ziel", "Straßenzustand / Witterung");
        int sumKm = 0;
        // Every slot is visited, not only those up to the first empty one; rows alternate black
        // and dark grey by slot index, and each row's km cell shows kmbis minus kmvon.
        for (i=0; i<=MaxFBuchLines; i++) {
            if (AktFB.Lines[i].kmvon > 0) {
                AddLineToRow(tl, i, Color.WHITE, (((i % 2) == 1) ? Color.BLACK : Color.DKGRAY), DateToStr(AktFB.Lines[i].Datum), KMToStr(AktFB.Lines[i].kmvon), KMToStr(AktFB.Lines[i].kmbis), KMToStr(AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon), AktFB.Lines[i].KZ, AktFB.Lines[i].Zeit, AktFB.Lines[i].Strecke, AktFB.Lines[i].Zustand);
                sumKm += (AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon);
            }
        }
        // The total row appears only when the sum is positive; for entries of 100 to 150 and 150
        // to 230 km it shows 130.
        if (sumKm > 0) {
            AddLineToRow(tl, -1, Color.BLACK, Color.GREEN, "", "", "", KMToStr(sumKm), "", "", "", "");
        }
    }

    /**
     * Opens the entry editor prefilled from AktFBLine. aIdx -1 adds a new entry; any other value
     * edits the slot with that index and adds a delete button. The call returns at once; the work
     * happens in the button listeners, which copy the fields back into AktFBLine and call
     * AfterDialogAdd, AfterDialogChg or AfterDialogDel.
     */
    public void OpenInputDialog( int aIdx ){
        // Keeps a second editor from opening, for instance after quick taps on two rows, while one
        // is already on screen.
        if (!IsInInputDialog) {
            IsInInputDialog = true;

            final View  menuView = View.inflate( this, R.layout.activity_fbuch_dlg, null );
            // Read data
            EditText et = menuView.findViewById(R.id.et_Datum);
            et.setText(DateToStr( AktFBLine.Datum ));
            // A kmvon or kmbis of 0 is shown as an empty field rather than as "0".
            if (AktFBLine.kmvon > 0) {
                et = menuView.findViewById(R.id.et_kmvon);
                et.setText(Integer.toString(AktFBLine.kmvon));
            }   else {
                et = menuView.findViewById(R.id.et_kmvon);
                et.setText("");
            }
            if (AktFBLine.kmbis > 0) {
                et = menuView.findViewById(R.id.et_kmbis);
                et.setText(Integer.toString(AktFBLine.kmbis));
            } else {
                et = menuView.findViewById(R.id.et_kmbis);
                et.setText("");
            }
            et = menuView.findViewById(R.id.et_KZ);
            et.setText(AktFBLine.KZ);
            et = menuView.findViewById(R.id.et_Zeit);
            et.setText(AktFBLine.Zeit);
            et = menuView.findViewById(R.id.et_Strecke);
            et.setText(AktFBLine.Strecke);
            et = menuView.findViewById(R.id.et_Zustand);
            et.setText(AktFBLine.Zustand);
            // Create Dialog...
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (aIdx == -1) {
                // ...Adding
                builder.setTitle("Eintrag hinzufügen")
                        .setView(menuView)
                        .setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener() {
                            // Reads every field back into AktFBLine before validating, so if
                            // AfterDialogAdd rejects the input the reopened editor shows what the
                            // user typed.
                            public void onClick(DialogInterface dialog, int id) {
                                EditText et = ((Dialog) dialog).findViewById(R.id.et_Datum);
                                AktFBLine.Datum = StrToDate(et.getText().toString());
                                et = ((Dialog) dialog).findViewById(R.id.et_kmvon);
                                AktFBLine.kmvon = Toolbox.stL(et.getText().toString());
                                et = ((Dialog) dialog).findViewById(R.id.et_kmbis);
                                AktFBLine.kmbis = Toolbox.stL(et.getText().toString());
                                et = ((Dialog) dialog).findViewById(R.id.et_KZ);
                                // KZ is upper-cased with the default locale, so entries typed here
                                // compare equal in the AfterDialog KZ checks whatever case was
                                // used.
                                AktFBLine.KZ = et.getText().toString().toUpperCase(Locale.getDefault());
                                et = ((Dialog) dialog).findViewById(R.id.et_Zeit);
                                AktFBLine.Zeit = et.getText().toString();
                                et = ((Dialog) dialog).findViewById(R.id.et_Strecke);
                                AktFBLine.Strecke = et.getText().toString();
                                et = ((Dialog) dialog).findViewById(R.id.et_Zustand);
                                AktFBLine.Zustand = et.getText().toString();
                                AfterDialogAdd( );
                                // The flag is cleared after AfterDialogAdd returns; an error
                                // dialog it shows reopens the editor only on a later tap, when the
                                // flag is already false.
                                IsInInputDialog = false;
                            }
                        });
            } else {
                // ...Changing
                builder.setTitle("Eintrag ändern");
                builder.setView(menuView);
                builder.setPositiveButton("ändern",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                EditText et = ((Dialog) dialog).findViewById(R.id.et_Datum);
                                AktFBLine.Datum = StrToDate(et.getText().toString());
                                et = ((Dialog) dialog).findViewById(R.id.et_kmvon);
                                AktFBLine.kmvon = Toolbox.stL(et.getText().toString());
                                et = ((Dialog) dialog).findViewById(R.id.et_kmbis);
                                AktFBLine.kmbis = Toolbox.stL(et.getText().toString());
                                et = ((Dialog) dialog).findViewById(R.id.et_KZ);
                                AktFBLine.KZ = et.getText().toString().toUpperCase(Locale.getDefault());
                                et = ((Dialog) dialog).findViewById(R.id.et_Zeit);
                                AktFBLine.Zeit = et.getText().toString();
                                et = ((Dialog) dialog).findViewById(R.id.et_Strecke);
                                AktFBLine.Strecke = et.getText().toString();
                                et = ((Dialog) dialog).findViewById(R.id.et_Zustand);
                                AktFBLine.Zustand = et.getText().toString();
                                // aIdx is captured from the enclosing call, so the edit goes to
                                // the slot that was tapped.
                                AfterDialogChg(aIdx);
                                IsInInputDialog = false;
                            }
                        });
                builder.setNeutralButton("Löschen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the date field is read here, to name the entry in the
                                // confirmation; the other edited fields are not read, since
                                // deletion removes the slot.
                                EditText et = ((Dialog) dialog).findViewById(R.id.et_Datum);
                                AktFBLine.Datum = StrToDate(et.getText().toString());
                                // The editor has closed by now, but IsInInputDialog stays true
                                // until this confirmation is answered or cancelled.
                                AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
                                builder.setTitle("Löschen bestätigen");
                                builder.setMessage("Sie wollen den Eintrag vom " + DateToStr( AktFBLine.Datum ) + " löschen. Sind Sie sicher?");
                                builder.setPositiveButton("Löschen",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // AfterDialogDel shifts the later entries down, so
                                                // every row after aIdx changes its index; the table
                                                // is rebuilt there to match.
                                                AfterDialogDel(aIdx);
                                                IsInInputDialog = false;
                                            }
                                        }
                                );
                                builder.setNegativeButton("Abbrechen",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                IsInInputDialog = false;
                                            }
                                        }
                                );
                                // Closing the confirmation with back or a tap outside ends the
                                // editor too.
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        IsInInputDialog = false;
                                    }
                                });
                                AlertDialog ad = builder.create();
                                ad.show();
                            }
                        });
            }
            builder.setNegativeButton("Abbrechen",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // cancel() also fires the cancel listener below, so the flag is
                            // cleared on both paths.
                            dialog.cancel();
                            IsInInputDialog = false;
                        }
                    });
            // Covers the back key and taps outside, which close the dialog without any button
            // being pressed.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    IsInInputDialog = false;
                }
            });
            builder.show();
        }
    }

    /**
     * Returns an empty string when AktFBLine passes the basic checks, otherwise the message for
     * the first failing one, tested in this order: date not before a fixed cutoff, kmvon above 0,
     * kmbis above 0, kmvon below kmbis. kmvon 500 and kmbis 500 pass the first three and fail the
     * last. Because StrToDate yields the current date for unparseable text, a garbled date passes
     * the first test.
     */
    public String CheckDialogInput()
    {
        String ret = "";
        if (AktFBLine.Datum.before(StrToDate("01.01.2014")))
            ret= "Bitte geben Sie ein gültiges Datum an.";
        else if (AktFBLine.kmvon <= 0)
            ret= "Der 'km-Stand von' muss größer als 0 sein.";
        else if (AktFBLine.kmbis <= 0)
            ret= "Der 'km-Stand bis' muss größer als 0 sein.";
        else if (AktFBLine.kmvon >= AktFBLine.kmbis)
            ret= "Der 'km-Stand bis' (" + KMToStr(AktFBLine.kmbis) + ") muss größer sein, als 'km-Stand von' (" + KMToStr(AktFBLine.kmvon) + ").";
        return ret;
    }

    /**
     * Validates AktFBLine against the book and appends it at the first empty slot. Beyond
     * CheckDialogInput it requires, when the book is not empty, a date not earlier than the last
     * entry's and a kmvon not below the kmbis of the latest entry with the same KZ. On success it
     * saves and redraws; on an error it shows the message and reopens the add editor.
     */
    public void AfterDialogAdd(){
        String error = CheckDialogInput();
        Boolean OK = true;
        // Start out with last entry
        int i=0;
        // i counts the stored entries and becomes the target slot; after an early error it stays
        // 0, but then nothing is written.
        if (error.equals("")) {
            while ((i<=MaxFBuchLines) && (AktFB.Lines[i].kmvon > 0)) i++;
            // if one found, then use that
            if ( i != 0) {
                // Same limit as the "new" button, so slot MaxFBuchLines keeps its kmvon of 0.
                if (i>= MaxFBuchLines) {
                    MessageBox("Fehler", "Maximale Anzahl von Logbucheinträgen erreicht!");
                    OK = false;
                } else {
                    // Equal dates pass; only a date strictly before the last entry's is refused.
                    if (AktFBLine.Datum.before( AktFB.Lines[i-1].Datum))
                        error = "Das Datum (" + DateToStr(AktFBLine.Datum) + ") muss nach dem vorigen Eintrag sein (" + DateToStr(AktFB.Lines[i-1].Datum)+ ")!";
                    else
                    {
                        // Searches backwards for the latest entry with exactly the same KZ;
                        // entries with other KZ values are skipped, so each KZ keeps its own
                        // kilometre sequence. With entries A 100-150 and B 900-950, a new A
                        // starting at 140 fails against 150, while a new A starting at 150 passes.
                        int idx = i-1;
                        while ((idx >= 0) && (AktFB.Lines[idx].KZ.equals(AktFBLine.KZ) == false)) idx--;
                        if ((idx >= 0) && (AktFBLine.kmvon < AktFB.Lines[idx].kmbis))
                            error = "Der 'km-Stand von' (" + KMToStr(AktFBLine.kmvon) + ") muss nach dem vorigen Eintrag sein (" + KMToStr(AktFB.Lines[idx].kmbis)+  ")!";
                    }
                }
            }
        }
        // OK is false only for a full book, whose message was already shown, so no second error
        // dialog appears.
        if (OK && error.equals(""))
        {
            AktFB.Lines[i].Datum = AktFBLine.Datum;
            AktFB.Lines[i].kmvon = AktFBLine.kmvon;
            AktFB.Lines[i].kmbis = AktFBLine.kmbis;
            AktFB.Lines[i].KZ = AktFBLine.KZ;
            AktFB.Lines[i].Zeit = AktFBLine.Zeit;
            AktFB.Lines[i].Strecke = AktFBLine.Strecke;
            AktFB.Lines[i].Zustand = AktFBLine.Zustand;
            AktFB.SaveToFile();
            BuildUp();
        } else if (OK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
            builder.setTitle("Fehler");
            builder.setMessage(error);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Reopens the add editor with AktFBLine as the user left it, so the
                            // input can be corrected.
                            OpenInputDialog(-1);
                        }
                    });
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    /**
     * Validates an edit of slot aIdx against its neighbours and writes it in place. The previous
     * entry must not be dated later and the latest earlier entry with the same KZ must not end
     * above the new kmvon; the next entry must not be dated earlier and the next later entry with
     * the same KZ must not start below the new kmbis.
     */
    public void AfterDialogChg( int aIdx ) {
        String error = CheckDialogInput();
        if (error.equals("")) {
            // Slot 0 has no predecessor, so the backward checks are skipped for it.
            if (aIdx > 0) {
                if (AktFBLine.Datum.before(AktFB.Lines[aIdx-1].Datum))
                    error = "Das Datum (" + DateToStr(AktFBLine.Datum) + ") muss nach dem vorigen Eintrag sein (" + DateToStr(AktFB.Lines[aIdx-1].Datum)+ ")!";
                else
                {
                    int idx = aIdx-1;
                    while ((idx >= 0) && (AktFB.Lines[idx].KZ.equals(AktFBLine.KZ) == false)) idx--;
                    if ((idx >= 0) && (AktFBLine.kmvon < AktFB.Lines[idx].kmbis))
                        error = "Der 'km-Stand von' (" + KMToStr(AktFBLine.kmvon) + ") muss nach dem vorigen Eintrag sein (" + KMToStr(AktFB.Lines[idx].kmbis)+  ")!";
                }
            }
            // A failure here overwrites a message set above, so when both sides fail the user sees
            // the check against the next entry.
            if (aIdx < MaxFBuchLines ) {
                if (AktFB.Lines[aIdx+1].kmvon > 0) {
                    if (AktFB.Lines[aIdx+1].Datum.before(AktFBLine.Datum))
                        error = "Das Datum (" + DateToStr(AktFBLine.Datum) + ") muss vor dem nächsten Eintrag sein (" + DateToStr(AktFB.Lines[aIdx+1].Datum)+ ")!";
                    else
                    {
                        // The forward search stops at the first empty slot, so only stored entries
                        // count. With A 100-150 at slot 0 and A 150-200 at slot 1, changing slot 0
                        // to end at 160 fails against 150.
                        int idx = aIdx+1;
                        while ((idx <= MaxFBuchLines) && (AktFB.Lines[idx].kmvon > 0) && (AktFB.Lines[idx].KZ.equals(AktFBLine.KZ) == false)) idx++;
                        if ((idx <= MaxFBuchLines) && (AktFB.Lines[idx].kmvon > 0) && (AktFBLine.kmbis > AktFB.Lines[idx].kmvon))
                            error = "Der 'km-Stand bis' (" + KMToStr(AktFBLine.kmbis) + ") muss vor dem nächsten Eintrag sein (" + KMToStr(AktFB.Lines[idx].kmvon)+  ")!";
                    }
                }
            }
        }
        // The stored entry changes only here, after all checks have passed, and is saved to its
        // file at once.
        if (error.equals("")) {
            AktFB.Lines[aIdx].Datum = AktFBLine.Datum;
            AktFB.Lines[aIdx].kmvon = AktFBLine.kmvon;
            AktFB.Lines[aIdx].kmbis = AktFBLine.kmbis;
            AktFB.Lines[aIdx].KZ = AktFBLine.KZ;
            AktFB.Lines[aIdx].Zeit = AktFBLine.Zeit;
            AktFB.Lines[aIdx].Strecke = AktFBLine.Strecke;
            AktFB.Lines[aIdx].Zustand = AktFBLine.Zustand;
            AktFB.SaveToFile();
            BuildUp();
       } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
            builder.setTitle("Fehler");
            builder.setMessage(error);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Reopens the editor on the same slot with the rejected values still
                            // in AktFBLine.
                            OpenInputDialog(aIdx);
                        }
                    });
            AlertDialog ad = builder.create();
            ad.show();

        }
    }

    /**
     * Removes slot aIdx by copying each later entry one slot down, then zeroing kmvon of the old
     * last slot, so the list stays gapless and ended. With three entries, deleting slot 0 copies 1
     * to 0 and 2 to 1, then marks slot 2 empty.
     */
    public void AfterDialogDel( int aIdx )
    {
        int i = aIdx;
        // The loop stops at the first empty slot or at the array end, so i never passes
        // MaxFBuchLines.
        while (((i+1) <= MaxFBuchLines) && (AktFB.Lines[i+1].kmvon > 0))
        {
            AktFB.Lines[i].Datum = AktFB.Lines[i+1].Datum;
            AktFB.Lines[i].kmvon = AktFB.Lines[i+1].kmvon;
            AktFB.Lines[i].kmbis = AktFB.Lines[i+1].kmbis;
            AktFB.Lines[i].KZ = AktFB.Lines[i+1].KZ;
            AktFB.Lines[i].Zeit = AktFB.Lines[i+1].Zeit;
            AktFB.Lines[i].Strecke = AktFB.Lines[i+1].Strecke;
            AktFB.Lines[i].Zustand = AktFB.Lines[i+1].Zustand;
            i++;
        }
        AktFB.Lines[i].kmvon = 0;
        AktFB.SaveToFile();
        BuildUp();
    }

    /**
     * Shows a dialog with a fixed text and no title.
     */
    public void onListClick(View v) {
        MessageBox("OnClick");
    }

    /**
     * Creates or overwrites the file with content, written in the platform default charset with no
     * trailing newline; returns false and logs when the write fails.
     */
    public boolean StringToFile( String filename, String content) {
        OutputStreamWriter fout = null;
        FileOutputStream out = null;
        File f = null;

        try{
            f = new File(filename);
            f.createNewFile();
            out = new FileOutputStream(f );
            fout = new OutputStreamWriter(out);
            fout.append(content);
            fout.close();
            out.close();
            return true;
        } catch (IOException e) {
            Log.e("GlobalMethods", Log.getStackTraceString(e));
        } catch (NullPointerException e) {
            Log.e("GlobalMethods", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Asks for storage permissions when any is missing, then shows the export notice until it has
     * been confirmed once, and then runs ExportFBExec. requestPermissions only starts the system
     * prompt and returns at once, so the export goes on without waiting for the answer.
     */
    public void ExportFB( ) {

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<String>();
        if(permissionCheck!= PackageManager.PERMISSION_GRANTED)
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if(permissionCheck2!= PackageManager.PERMISSION_GRANTED)
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
        }

        // Do a warning
        int isSeen = ReadWarningSeen();
        // Only the OK button writes the flag and exports; leaving the notice with the back key
        // does neither, so it shows again next time.
        if (isSeen != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( "Wichtiger Hinweis!" );
            builder.setMessage( "Das Fahrtenbuch kann nur in ausgedruckter und unterschriebener Form in der Fahrschule abgegeben werden. Bitte Mailen sie den Export NICHT an die Fahrschule!" );
            builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id ) {
                    WriteWarning();
                    ExportFBExec();
                }
            } );
            AlertDialog ad = builder.create();
            ad.show();
        } else {
            ExportFBExec();
        }
    }

    /**
     * Renders AktFB as an HTML table with one row per stored entry, two empty signature columns
     * and a final row with the kilometre total, stores it in the temp file and opens the system
     * create-document picker. The chosen document is filled later, in onActivityResult.
     */
    public void ExportFBExec( ) {
        // The page title uses the book button's caption, which holds one of the fixed ChooseFB
        // labels once a book is chosen.
        String HTM =  "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>Fahrtenprotokoll " + ((Button)findViewById(R.id.btn_chsfb)).getText() + "</title></head>";
        HTM += "<body><p align=\"center\" style=\"font-family:Arial; font-size:12; font-weight:bold\"> Fahrtenprotokoll </p>";
        HTM += "<p align=\"center\" style=\"font-family:Arial; font-size:12;\">gem&auml;&szlig; &sect; 19 Abs. 8 FSG </p>";
        HTM += "<table width=\"100%\" style=\"border:1px solid black;border-collapse:collapse;\" cellpadding=\"0\">";
        HTM += "<tr><th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Datum</th>";
        HTM += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Gefahrene<br>KM</th>";
        HTM += "<th colspan=\"2\" align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;\">Kilometerstand</th>";
        HTM += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">KFZ-Kenn-<br>zeichen</th>";
        HTM += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Tages-<br>zeit</th>";
        HTM += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Fahrtstrecke/ -ziel</th>";
        HTM += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Stra&szlig;enzustand,<br>Witterung</th>";
        HTM += "<th colspan=\"2\" align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;\">Unterschrift des</th></tr>";
        HTM += "<tr><td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">von</td>";
        HTM += "<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">bis</td>";
        HTM += "<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Begleiters</td>";
        HTM += "<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Bewerbers</td></tr>";
        int i;
        int sumKm = 0;
        for (i=0; i<=MaxFBuchLines; i++) {
            // Same per-slot rule as BuildUp: slots with kmvon 0 are skipped, and sumKm adds kmbis
            // minus kmvon of each shown entry.
            if (AktFB.Lines[i].kmvon > 0) {
                sumKm += (AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon);
                HTM += "<tr><td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+DateToStr(AktFB.Lines[i].Datum)+"</td>";
                HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon)+"</div></td>";
                HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(AktFB.Lines[i].kmvon)+"</div></td>";
                HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(AktFB.Lines[i].kmbis)+"</div></td>";
                // User-entered text is HTML-escaped, so characters such as < or & appear literally
                // instead of breaking the markup.
                HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[i].KZ)+"</td>";
                HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[i].Zeit)+"</td>";
                HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[i].Strecke)+"</td>";
                HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[i].Zustand)+"</td>";
                HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
                HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
                HTM += "</tr>";
            }
        }
        HTM += "<tr><td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(sumKm)+"</div></td>";
        HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
        HTM += "</tr>";
        HTM += "</table></body></html>";
        try {
            // The picker is started only when the temp file was written; otherwise the export ends
            // after StringToFile has logged the error.
            if (StringToFile(AppDataFolder + TEMPFILENAME, HTM)) {


                // Makes sure the public Downloads folder exists before it is offered as the
                // picker's starting location.
                File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                downloadsDirectory.mkdirs();

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_TITLE, protoFilename);
                // EXTRA_INITIAL_URI points the picker at Downloads on primary external storage
                // through the external storage documents provider.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS));

                // The result comes back in onActivityResult under CREATE_REQUEST_CODE, together
                // with the URI of the new document.
                startActivityForResult(intent, CREATE_REQUEST_CODE);
            }
        } catch (NullPointerException e) {
            Log.e(LOGTAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Inserts one dot before the last three digits: 999 stays "999", 12345 becomes "12.345" and
     * 1234567 becomes "1234.567", since only one separator is ever added.
     */
    public String KMToStr( int km ) {
        String ret = Integer.toString(km);
        int l = ret.length();
        if (l <= 3) {
        } else {
            ret = ret.substring(0,l-3) + "." + ret.substring(l-3,l);
        }
        return ret;
    }

    public void MessageBox( String aMessage ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
        builder.setMessage(aMessage);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Same as the one-argument form, with aCaption as the dialog title.
     */
    public void MessageBox( String aCaption, String aMessage ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
        builder.setTitle(aCaption);
        builder.setMessage(aMessage);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Handles taps on table rows and cells, whose ids are slot indexes; header and total rows
     * carry -1 and fall outside the range check. The tapped entry is copied into AktFBLine, so the
     * editor works on a copy and the stored entry changes only if AfterDialogChg accepts it.
     */
    @Override
    public void onClick(View v) {
        int idx = v.getId();
        if ((idx >= 0 ) &&
            (idx <= MaxFBuchLines)) {

            AktFBLine.Datum = AktFB.Lines[idx].Datum;
            AktFBLine.kmvon = AktFB.Lines[idx].kmvon;
            AktFBLine.kmbis = AktFB.Lines[idx].kmbis;
            AktFBLine.KZ = AktFB.Lines[idx].KZ;
            AktFBLine.Zeit = AktFB.Lines[idx].Zeit;
            AktFBLine.Strecke = AktFB.Lines[idx].Strecke;
            AktFBLine.Zustand = AktFB.Lines[idx].Zustand;
            OpenInputDialog( idx );
        }
    }

    /**
     * Offers the saved document to other apps through the system chooser, with the URI as
     * EXTRA_STREAM and the grant flags so the receiving app may open it.
     */
    private void startShareIntent(Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Fahrtenprotokoll " + ((Button)findViewById(R.id.btn_chsfb)).getText());
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/html");
        startActivity(Intent.createChooser(shareIntent, "Exportieren nach"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds the same temp path ExportFBExec wrote to; on a successful create-document
        // result its text is copied into the chosen document and then shared. A cancelled picker
        // leaves the temp file as it is.
        String str = this.getFilesDir()+"/InntalApp/" + TEMPFILENAME;

        if (requestCode == CREATE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (null != data) {
                Uri uri = data.getData();
                if (null != uri) {

                    writeToFile(uri, stringFromFile(str));
                    startShareIntent(uri);
                }
            }
        }
    }

    /**
     * Reads the file line by line and rejoins the lines with the platform line separator, which
     * also adds one after the last line; returns null when the file cannot be opened or read.
     */
    public String stringFromFile(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        File file = new File(filePath);

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                stringBuilder.append(line).append(System.lineSeparator());
            }

            br.close();
            return stringBuilder.toString();
        } catch(FileNotFoundException exc){
            Log.e(LOGTAG, Log.getStackTraceString(exc));
        } catch(IOException exc){
            Log.e(LOGTAG, Log.getStackTraceString(exc));
        }

        return null;
    }

    /**
     * Opens the picked document in "w" mode through the content resolver and writes content into
     * it; I/O errors are only logged.
     */
    private void writeToFile(Uri uri, String content) {
        try {
            OutputStream outputStream = getContentResolver().openOutputStream(uri, "w");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            writer.write(content);
            writer.flush();
            writer.close();
        } catch (IOException exc) {
            Log.e(LOGTAG, Log.getStackTraceString(exc));
        }
    }
}
