package at.dorvimex.InntalApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import at.dorvimex.InntalApp.config.Const;
import at.dorvimex.InntalApp.globals.GlobalMethods;
import at.dorvimex.InntalApp.globals.Toolbox;

import java.io.InputStream;

public class AnhaengerActivity extends Activity implements View.OnClickListener {

	
	// liefert aus, welche FS-Klasse für das gewählte Fahrzeug benötigt wird
	//

	// globale Variablen
	private GlobalMethods MyGlobal;		// holt sich GlobalStuff

	private ScrollView MyScrollView;			// wird in onCreate als ScrollView geholt
	private ImageView MyHeader;
	private ImageView MyFooter;
	private RelativeLayout ContainerLayout;		// wird in onCreate als RelativeLayout geholt
	private RelativeLayout RelLayout;			// dynamisch erzeugtes Layout
	private Boolean IsUser;
	
	public final int ID_ET_z_hg = 10111;
	public final int ID_ET_z_eg = 10112;
	public final int ID_ET_z_al = 10113;
	public final int ID_ET_a_hg = 10114;
	public final int ID_ET_a_mg = 10115;
	public final int ID_CB_z_gel = 10116;
	public final int ID_CB_a_geb = 10117;

	CheckBox CB_z_gel;

	CheckBox CB_a_geb;

	EditText ET_z_hg;

	EditText ET_z_eg;

	EditText ET_z_al;

	EditText ET_a_hg;

	EditText ET_a_mg;

	Button btnAuswert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anhaenger);

		ContainerLayout = findViewById(R.id.rlContent);
		MyHeader = findViewById(R.id.ivHeader);
		MyFooter = findViewById(R.id.ivFooter);
		MyScrollView = findViewById(R.id.scrvContent);

		// This cast requires the application class to be GlobalMethods.
		MyGlobal = (GlobalMethods) getApplicationContext();

		// Clearing first keeps values held in the application object from an earlier read from
		// mixing with the new ones.
		MyGlobal.options.clearOptions();  // vorsichtshalber leeren...
		MyGlobal.options.readOptions();	  // und Optionen holen

		// Without readable main settings the screen cannot be built, so the activity ends.
		if (MyGlobal.mainSettings.readSettings(false)== false) {	// Grunddaten einlesen
			MessageBox("Fataler Fehler","Fataler Fehler: "+MyGlobal.programFolder+"AppSettings.txt konnte nicht gelesen werden, bitte installieren Sie die App erneut!")
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();	// erst beenden, wenn die Meldung geschlossen wurde
				}
			});

		} else {	// Ok, mal sehen ob ev. zusätzliche aktuellere Grunddaten existieren (!)

            IsUser = false;		// vorsichtshalber

			// User data is tried first. If reading or painting fails, the user files are deleted
			// and the standard data is used below.
			if (MyGlobal.userSettings.readSettings(true)) { // Versuchen Datei zu lesen - bei Erfolg erstelle RelLayout
				RelLayout = paintScreen(true, MyHeader, MyFooter, MyScrollView, this, this,  true);
				if (RelLayout == null) {	// falls ein Fehler aufgetreten ist
					MyGlobal.deleteUserFiles();		// lösche die ev. angelegten Dateien
			    } else { 
                    	IsUser = true;		// Benutzerdaten verwenden 
                    	// und das dyn. erzeugte Layout zum Container-Layout hinzufügen
						ContainerLayout.addView(RelLayout);
			    }
			} else {
				MyGlobal.deleteUserFiles();	// Fehler beim Lesen - Dateien sicherheitshalber löschen...
	        }

			if (IsUser == false)  {    // kein User aktiviert, verwende die Standarddaten...
				RelLayout = paintScreen(false, MyHeader, MyFooter, MyScrollView, this, this,  true);
				if (RelLayout != null) {	// nur hinzufügen, wenn kein Fehler aufgetreten ist
				   ContainerLayout.addView(RelLayout);
				}

				// Moving focus to the ScrollView keeps every input field unfocused, so the layout
				// listener is allowed to resize the background.
				MyScrollView.setFocusableInTouchMode(true);
				MyScrollView.requestFocus();

			}

        }
		
		ViewTreeObserver vto = MyScrollView.getViewTreeObserver(); 
		// This runs after every layout pass and keeps the background image at least as tall as the
		// visible area. It does nothing while one of the five input fields has focus.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 

		        // nur anpassen, wenn kein Eingabefeld den Fokus hat
		        boolean noFieldFocused = true;
		        
		        // Each field is checked in its own try, so a field that cannot be found leaves
		        // noFieldFocused unchanged and the other checks still run.
		        try {
		        	EditText et1 = findViewById(ID_ET_z_hg);
		  
			        if (et1.hasFocus()) {
			        	noFieldFocused = false;
			        }
			         
		        } catch (Exception Ex) { };		        
                        
                
		        try {
		        	EditText et1 = findViewById(ID_ET_z_eg);
		  
			        if (et1.hasFocus()) {
			        	noFieldFocused = false;
			        }
			         
		        } catch (Exception Ex) { };		        
                        
                
		        try {
		        	EditText et1 = findViewById(ID_ET_z_al);
		  
			        if (et1.hasFocus()) {
			        	noFieldFocused = false;
			        }
			         
		        } catch (Exception Ex) { };		        
                        
                
		        try {
		        	EditText et1 = findViewById(ID_ET_a_hg);
		  
			        if (et1.hasFocus()) {
			        	noFieldFocused = false;
			        }
			         
		        } catch (Exception Ex) { };		        
                        
                
		        try {
		        	EditText et1 = findViewById(ID_ET_a_mg);
		  
			        if (et1.hasFocus()) {
			        	noFieldFocused = false;
			        }
			         
		        } catch (Exception Ex) { };		        
                        
                

		        try {
			        if (noFieldFocused==true) {
		        		// View 10013 exists only when paintScreen added a background image.
		        		// Without it the outer try catches the failure and nothing is resized.
		        		ImageView MyImageVar = findViewById(MyGlobal.ID_IVPicVar);	// variables Hintergrundbild
		                
		                int VisHeight = MyScrollView.getHeight();

		        	    // The tag holds the AktTop value stored when paintScreen created the
		        	    // image, the height the widgets reached; it is the minimum height.
		        	    int targetHeight = Toolbox.stL(MyImageVar.getTag().toString());

		                // The target height is the larger of the visible height and the tag
		                // height. Example: a 1200 px ScrollView and a tag of 900 give 1200.
		                if (VisHeight > targetHeight) {	// falls das Image kleiner als der VisBereich ist...
		                	targetHeight = VisHeight;
		                }
		
		                // Setting new layout params starts another layout pass, which calls this
		                // listener again; comparing the heights first ends that cycle once the
		                // image has its target height.
		                if (MyImageVar.getHeight() != targetHeight) {	// nur anpassen, wenn sich die Höhe ändert
		        	    	RelativeLayout.LayoutParams lpm = new RelativeLayout.LayoutParams(MyGlobal.cw, targetHeight);
		        		    lpm.setMargins(0, 0, 0, 0);
		        		    MyImageVar.setLayoutParams(lpm);
		        		
		                	// An image matrix only takes effect with the MATRIX scale type.
		                	MyImageVar.setScaleType(ImageView.ScaleType.MATRIX);   //required
		                	
		                	// Bild proportional skalieren, so dass es die Fläche füllt
		        		    Matrix matrix = MyImageVar.getImageMatrix();
		        		    int imageWidth = MyImageVar.getWidth() - MyImageVar.getPaddingLeft() - MyImageVar.getPaddingRight();
		        		    int imageHeight = targetHeight - MyImageVar.getPaddingTop() - MyImageVar.getPaddingBottom();	// die neue Höhe, die alte gilt noch bis zum nächsten Layout
		        		    int realImageWidth = MyImageVar.getDrawable().getIntrinsicWidth();
		        		    int realImageHeight = MyImageVar.getDrawable().getIntrinsicHeight();
		        		    float scaleX = (float)imageWidth/(float)realImageWidth;
		        		    float scaleY = (float)imageHeight/(float)realImageHeight;
		        		    // The cross-multiplication compares aspect ratios without dividing and
		        		    // takes the larger scale, so the image covers the whole area and its
		        		    // overflow is cut off at the right or bottom. Example: a 1000x500
		        		    // image in an 800x1200 view gives 1,200,000 > 400,000, so scale =
		        		    // 1200/500 = 2.4 and the image is drawn 2400x1200.
		        		    float scale = (realImageWidth * imageHeight > realImageHeight * imageWidth) ? scaleY : scaleX;
		        		    matrix.setScale(scale, scale);
		
		                	// and finally set matrix to ImageView... 
		                	MyImageVar.setImageMatrix(matrix);
		        		    
		                }
		            }
		        } catch (Exception Ex) { };		        
                        
                
		    } 
		}); 		
		
	}
	
	/**
	 * Builds a new RelativeLayout from either the user settings or the main settings. It also sets
	 * the header and footer images and assigns the CB_, ET_ and btnAuswert fields. reloadPictures here
	 * decides whether the header and background bitmaps are decoded anew from the assets; when
	 * false, the bitmaps already held in MyGlobal are used. Any exception makes it return null.
	 */
	public RelativeLayout paintScreen(boolean IsUser,  ImageView MyHeader,
			ImageView MyFooter, ScrollView MyScrollView, Context Ctx,
			View.OnClickListener Clk,  boolean reloadPictures) {
		// malt den Ekran neu, anhand ev. neu gelesener Daten

		RelativeLayout RelLayout;
		int TempBot;
		RelativeLayout.LayoutParams lpm;
		int i;

		try {

			// TempBot starts at the height ch and loses the header and footer heights; what
			// remains is the visible height left for the form.
			TempBot = MyGlobal.ch;

			if (IsUser==true) { 	// ==================== USER Program Panel ====================

				RelLayout = new RelativeLayout(Ctx);		// neuer Container

	            // AktTop restarts at 0 for each build; its value after the widgets becomes the
	            // background image's preferred height.
	            MyGlobal.userSettings.AktTop = 0;

		      	// <------------------- Header-Zeug für USER

				if (MyGlobal.userSettings.picFix == true ) {

					if (reloadPictures == true) {		// Bild nur bei Bedarf neu laden
						try {
							InputStream at = getAssets().open(Const.APP_HEADER_BMP);	// aus den Assets holen
							BitmapFactory.Options opt = new BitmapFactory.Options();
			    			// A sample size of 1 decodes the header at full resolution.
			    			opt.inSampleSize = 1;
							MyGlobal.MyBmpFix = BitmapFactory.decodeStream(at, null, opt); // holt den Inhalt
							at.close();
						} catch (Exception Ex) {
							MyGlobal.DoLog("exception 7");
						};
					}

					// When reloadPictures is false, the bitmap decoded by an earlier call is reused. If it
					// is null, this throws and paintScreen returns null.
					int picHeight = MyGlobal.MyBmpFix.getHeight();
					int picWidth = MyGlobal.MyBmpFix.getWidth();

					MyHeader.setImageBitmap (MyGlobal.MyBmpFix);
					ViewGroup.LayoutParams lp = MyHeader.getLayoutParams();
					// The header is scaled to the full width cw and keeps its aspect ratio.
					// Example: cw = 1080 and a 540x200 picture give a height of 1080*200/540 =
					// 400.
					lp.height= Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					TempBot = TempBot - Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					MyHeader.setLayoutParams(lp);

					// TempBot = Resthöhe, für variablen-Bereich

				} else {
					MyHeader.setImageDrawable(null);		// Ok, kein Headerbild, aber dann gleich löschen
				}

				// und dann nochmal für den Bot
				if (MyGlobal.userSettings.picBot == true) {

					// If AppBot.jpg cannot be loaded, both sizes stay 0. The float division 0/0
					// gives NaN and Math.round(NaN) is 0, so the footer height becomes 0 and
					// TempBot is left unchanged.
					int picWidth = 0;
					int picHeight = 0;
					try {
						InputStream bot = getAssets().open(Const.APP_FOOTER_BMP);
						Drawable footerDrawable = Drawable.createFromStream(bot, null);
						bot.close();
						picWidth = footerDrawable.getIntrinsicWidth();
						picHeight = footerDrawable.getIntrinsicHeight();
						MyFooter.setImageDrawable(footerDrawable);
					} catch (Exception Ex) {
					};

					ViewGroup.LayoutParams lp = MyFooter.getLayoutParams();
					lp.height= Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					TempBot = TempBot - Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					MyFooter.setLayoutParams(lp);
				} else {
					MyFooter.setImageDrawable(null);		// Ok, kein Footerbild, aber dann gleich löschen
				}

			// ************* ende Teil Fix/Bot

				i = TempBot;  // sichtbare Resthöhe

	        	MyGlobal.userSettings.paintSeparator();  // line before text at top

				// ************* und ab zum Variablen ***************

				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Welche Führerscheinklassen benötige ich?", true, MyGlobal.userSettings.stdLabelColor);
				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Zugfahrzeug:", true, MyGlobal.userSettings.stdLabelColor);

				CB_z_gel = MyGlobal.userSettings.PaintStdCheckBox(Ctx, RelLayout, "Geländegängig (\"G\" in Zeile \"J\")", false);
				// The fixed IDs let onClick and the layout listener find the views through
				// findViewById. They must not collide with each other or with 10013, the
				// background image.
				CB_z_gel.setId(ID_CB_z_gel);
				
				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Höchstzul. Gesamtgewicht (Zeile \"F2\"):", false, MyGlobal.userSettings.stdLabelColor);
				ET_z_hg = MyGlobal.userSettings.PaintStdEdit(Ctx, RelLayout);
				ET_z_hg.setId(ID_ET_z_hg);
				ET_z_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Eigengewicht in kg (Zeile \"G\"):", false, MyGlobal.userSettings.stdLabelColor);
				ET_z_eg = MyGlobal.userSettings.PaintStdEdit(Ctx, RelLayout);
				ET_z_eg.setId(ID_ET_z_eg);
				ET_z_eg.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Anhängelast in kg  (Zeile \"O1 / O2\"):", false, MyGlobal.userSettings.stdLabelColor);
				ET_z_al = MyGlobal.userSettings.PaintStdEdit(Ctx, RelLayout);
				ET_z_al.setId(ID_ET_z_al);
				ET_z_al.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				MyGlobal.userSettings.paintSeparator();  // line
				MyGlobal.userSettings.paintStdLine(Ctx, RelLayout, Color.BLACK);
				
				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Anhänger:", true, MyGlobal.userSettings.stdLabelColor);

				CB_a_geb = MyGlobal.userSettings.PaintStdCheckBox(Ctx, RelLayout, "Anhänger ist (auflauf)gebremst", false);
				CB_a_geb.setId(ID_CB_a_geb);

				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Höchstzul. Gesamtgewicht (Zeile \"F2\"):", false, MyGlobal.userSettings.stdLabelColor);
				ET_a_hg = MyGlobal.userSettings.PaintStdEdit(Ctx, RelLayout);
				ET_a_hg.setId(ID_ET_a_hg);
				ET_a_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				MyGlobal.userSettings.paintStdLabel(Ctx, RelLayout, "Tatsächliches Gewicht in kg:", false, MyGlobal.userSettings.stdLabelColor);
				ET_a_mg = MyGlobal.userSettings.PaintStdEdit(Ctx, RelLayout);
				ET_a_mg.setId(ID_ET_a_mg);
				ET_a_mg.setInputType(InputType.TYPE_CLASS_NUMBER);
				
	        	// Ende, Unterstrichen
				MyGlobal.userSettings.paintSeparator();  // line

				
	        	btnAuswert = MyGlobal.userSettings.PaintStdSimpleButton(Ctx, RelLayout, "Auswerten");
	        	btnAuswert.setOnClickListener(this);
				
	    		// Enter in the last field runs the evaluation like the button. Only ACTION_DOWN
	    		// triggers it, so the matching ACTION_UP does not evaluate a second time.
	    		// Returning true consumes the key.
	    		ET_a_mg.setOnKeyListener(new View.OnKeyListener() {
	    		        public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	    		                if (keyCode == KeyEvent.KEYCODE_ENTER) {
	    		                	btnAuswert.performClick();
	    		                    return true;
	    		                }
	    		            }
	    		            return false;
	    		        }
	    		    });

	    		if (MyGlobal.userSettings.picVar == true ) {		// nun noch das variable Bild
					Matrix matrix;

					if (reloadPictures == true) {		// Bild nur bei Bedarf neu laden
						try {
							InputStream at = getAssets().open(Const.APP_CONTENT_BMP);	// aus den Assets holen
							BitmapFactory.Options opt = new BitmapFactory.Options();
			    			// A sample size of 2 decodes the background at half width and half
			    			// height, a quarter of the pixels.
			    			opt.inSampleSize = 2;
							MyGlobal.MyBmpVar = BitmapFactory.decodeStream(at, null, opt); // holt den Inhalt
							at.close();
						} catch (Exception Ex) {
							MyGlobal.DoLog("exception 7");
						};
					}			
					ImageView MyImageVar = new ImageView(Ctx);
					MyImageVar.setId(MyGlobal.ID_IVPicVar);
					MyImageVar.setImageBitmap(MyGlobal.MyBmpVar);
					// The tag is stored before AktTop is raised below, so onGlobalLayout gets the
					// height the widgets actually used.
					MyImageVar.setTag(MyGlobal.userSettings.AktTop);	// Vorgabehöhe

					// The image becomes as tall as the larger of the remaining visible height and
					// AktTop + 1. Example: i = 1100 and AktTop = 900 give 1100; i = 800 and AktTop
					// = 900 give 901.
					if (i>MyGlobal.userSettings.AktTop) MyGlobal.userSettings.AktTop = i;
					else MyGlobal.userSettings.AktTop++;  // zumindest minimal vergrößern

					lpm = new RelativeLayout.LayoutParams(MyGlobal.cw, MyGlobal.userSettings.AktTop);
					lpm.setMargins(0, 0, 0, 0);
					MyImageVar.setLayoutParams(lpm);
					
	            	MyImageVar.setScaleType(ImageView.ScaleType.CENTER_CROP);   //required
	            	
	            	// Bild proportional skalieren, so dass es die Fläche füllt
					matrix = MyImageVar.getImageMatrix();
					int imageWidth = MyImageVar.getWidth() - MyImageVar.getPaddingLeft() - MyImageVar.getPaddingRight();
					int imageHeight = MyImageVar.getHeight() - MyImageVar.getPaddingTop() - MyImageVar.getPaddingBottom();
					int realImageWidth = MyImageVar.getDrawable().getIntrinsicWidth();
					int realImageHeight = MyImageVar.getDrawable().getIntrinsicHeight();
					float scaleX = (float)imageWidth/(float)realImageWidth;
					float scaleY = (float)imageHeight/(float)realImageHeight;
					float scale = (realImageWidth * imageHeight > realImageHeight * imageWidth) ? scaleY : scaleX;
					matrix.setScale(scale, scale);

	            	// and finally set matrix to ImageView... 
	            	MyImageVar.setImageMatrix(matrix);
					
					
					// Index 0 places the image first, so it is drawn beneath all the widgets.
					RelLayout.addView(MyImageVar,0);	// als erste View einfügen (Hintergrund)
				}

			} else {		// keine User, Standard-Daten...
				RelLayout = new RelativeLayout(Ctx);		// neuer Container

	            MyGlobal.mainSettings.AktTop = 0;

		      	// <------------------- Header-Zeug für Standarddaten

				if (MyGlobal.mainSettings.picFix == true ) {

					if (reloadPictures == true) {		// Bild nur bei Bedarf neu laden
						try {
							InputStream at = getAssets().open(Const.APP_HEADER_BMP);	// aus den Assets holen
							BitmapFactory.Options opt = new BitmapFactory.Options();
			    			opt.inSampleSize = 1;
							MyGlobal.MyBmpFix = BitmapFactory.decodeStream(at, null, opt); // holt den Inhalt
							at.close();
						} catch (Exception Ex) {
							MyGlobal.DoLog("exception 7");
						};
					}

					int picHeight = MyGlobal.MyBmpFix.getHeight();
					int picWidth = MyGlobal.MyBmpFix.getWidth();

					MyHeader.setImageBitmap (MyGlobal.MyBmpFix);
					ViewGroup.LayoutParams lp = MyHeader.getLayoutParams();
					lp.height= Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					TempBot = TempBot - Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					MyHeader.setLayoutParams(lp);

					// TempBot = Resthöhe, für variablen-Bereich

				} 
				else {
					MyHeader.setImageDrawable(null);		// Ok, kein Headerbild, aber dann gleich löschen
				}

				// und dann nochmal für den Bot
				if (MyGlobal.mainSettings.picBot == true) {

					int picWidth = 0;
					int picHeight = 0;
					try {
						InputStream bot = getAssets().open(Const.APP_FOOTER_BMP);
						Drawable footerDrawable = Drawable.createFromStream(bot, null);
						bot.close();
						picWidth = footerDrawable.getIntrinsicWidth();
						picHeight = footerDrawable.getIntrinsicHeight();
						MyFooter.setImageDrawable(footerDrawable);
					} catch (Exception Ex) {
					};

					ViewGroup.LayoutParams lp = MyFooter.getLayoutParams();
					lp.height= Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					TempBot = TempBot - Math.round((float) picHeight * (float) MyGlobal.cw / (float) picWidth);
					MyFooter.setLayoutParams(lp);
				} 
				else {
					MyFooter.setImageDrawable(null);		// Ok, kein Footerbild, aber dann gleich löschen
				}

			// ************* ende Teil Fix/Bot

				i = TempBot;  // sichtbare Resthöhe

	        	MyGlobal.mainSettings.paintSeparator();  // line before text at top

				// ************* und ab zum Variablen ***************
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Welche Führerscheinklassen benötige ich?", true, MyGlobal.mainSettings.stdLabelColor);
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Zugfahrzeug:", true, MyGlobal.mainSettings.stdLabelColor);
				
				CB_z_gel = MyGlobal.mainSettings.PaintStdCheckBox(Ctx, RelLayout, "Geländegängig (\"G\" in Zeile \"J\")", false);
				CB_z_gel.setId(ID_CB_z_gel);
				
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Höchstzul. Gesamtgewicht (Zeile \"F2\"):", false, MyGlobal.mainSettings.stdLabelColor);
				ET_z_hg = MyGlobal.mainSettings.PaintStdEdit(Ctx, RelLayout);
				ET_z_hg.setId(ID_ET_z_hg);
				ET_z_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Eigengewicht in kg (Zeile \"G\"):", false, MyGlobal.mainSettings.stdLabelColor);
				ET_z_eg = MyGlobal.mainSettings.PaintStdEdit(Ctx, RelLayout);
				ET_z_eg.setId(ID_ET_z_eg);
				ET_z_eg.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Anhängelast in kg  (Zeile \"O1 / O2\"):", false, MyGlobal.mainSettings.stdLabelColor);
				ET_z_al = MyGlobal.mainSettings.PaintStdEdit(Ctx, RelLayout);
				ET_z_al.setId(ID_ET_z_al);
				ET_z_al.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				MyGlobal.mainSettings.paintSeparator();  // line
				
				MyGlobal.mainSettings.paintStdLine(Ctx, RelLayout, Color.BLACK);
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Anhänger:", true, MyGlobal.mainSettings.stdLabelColor);
				CB_a_geb = MyGlobal.mainSettings.PaintStdCheckBox(Ctx, RelLayout, "Anhänger ist (auflauf)gebremst", false);
				CB_a_geb.setId(ID_CB_a_geb);
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Höchstzul. Gesamtgewicht (Zeile \"F2\"):", false, MyGlobal.mainSettings.stdLabelColor);
				ET_a_hg = MyGlobal.mainSettings.PaintStdEdit(Ctx, RelLayout);
				ET_a_hg.setId(ID_ET_a_hg);
				ET_a_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
				MyGlobal.mainSettings.paintStdLabel(Ctx, RelLayout, "Tatsächliches Gewicht in kg:", false, MyGlobal.mainSettings.stdLabelColor);
				ET_a_mg = MyGlobal.mainSettings.PaintStdEdit(Ctx, RelLayout);
				ET_a_mg.setId(ID_ET_a_mg);
				ET_a_mg.setInputType(InputType.TYPE_CLASS_NUMBER);
				
	        	// Ende, Unterstrichen
				MyGlobal.mainSettings.paintSeparator();  // line

	        	btnAuswert = MyGlobal.mainSettings.PaintStdSimpleButton(Ctx, RelLayout, "Auswerten");
	        	btnAuswert.setOnClickListener(this);

	    		ET_a_mg.setOnKeyListener(new View.OnKeyListener() {
	    		        public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	    		                if (keyCode == KeyEvent.KEYCODE_ENTER) {
	    		                	btnAuswert.performClick();
	    		                    return true;
	    		                }
	    		            }
	    		            return false;
	    		        }
	    		    });

	    		if (MyGlobal.mainSettings.picVar == true ) {		// nun noch das variable Bild
					Matrix matrix;

					if (reloadPictures == true) {		// Bild nur bei Bedarf neu laden
						try {
							InputStream at = getAssets().open(Const.APP_CONTENT_BMP);	// aus den Assets holen
							BitmapFactory.Options opt = new BitmapFactory.Options();
			    			opt.inSampleSize = 2;
							MyGlobal.MyBmpVar = BitmapFactory.decodeStream(at, null, opt); // holt den Inhalt
							at.close();
						} catch (Exception Ex) {
							MyGlobal.DoLog("exception 7");
						};
					}			
					ImageView MyImageVar = new ImageView(Ctx);
					MyImageVar.setId(MyGlobal.ID_IVPicVar);
					MyImageVar.setImageBitmap(MyGlobal.MyBmpVar);
					MyImageVar.setTag(MyGlobal.mainSettings.AktTop);	// Vorgabehöhe

					if (i>MyGlobal.mainSettings.AktTop) MyGlobal.mainSettings.AktTop = i;
					else MyGlobal.mainSettings.AktTop++;  // zumindest minimal vergrößern

					lpm = new RelativeLayout.LayoutParams(MyGlobal.cw, MyGlobal.mainSettings.AktTop);
					lpm.setMargins(0, 0, 0, 0);
					MyImageVar.setLayoutParams(lpm);
					
	            	MyImageVar.setScaleType(ImageView.ScaleType.CENTER_CROP);   //required
	            	
	            	// Bild proportional skalieren, so dass es die Fläche füllt
					matrix = MyImageVar.getImageMatrix();
					int imageWidth = MyImageVar.getWidth() - MyImageVar.getPaddingLeft() - MyImageVar.getPaddingRight();
					int imageHeight = MyImageVar.getHeight() - MyImageVar.getPaddingTop() - MyImageVar.getPaddingBottom();
					int realImageWidth = MyImageVar.getDrawable().getIntrinsicWidth();
					int realImageHeight = MyImageVar.getDrawable().getIntrinsicHeight();
					float scaleX = (float)imageWidth/(float)realImageWidth;
					float scaleY = (float)imageHeight/(float)realImageHeight;
					float scale = (realImageWidth * imageHeight > realImageHeight * imageWidth) ? scaleY : scaleX;
					matrix.setScale(scale, scale);

	            	// and finally set matrix to ImageView... 
	            	MyImageVar.setImageMatrix(matrix);
					
					
					RelLayout.addView(MyImageVar,0);	// als erste View einfügen (Hintergrund)
				}
			}

			return RelLayout;

		} catch (Exception ex) {
			MyGlobal.DoLog("PaintScreen Exception: "+ex.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * The title comes from the current branch. The container is cleared and refilled only when a
	 * layout comes back, so a failed repaint keeps the old screen.
	 */
	public void DoRePaint(boolean reloadPictures) {
		// malt den Ekran neu, anhand ev. neuer Daten

		try {
			this.setTitle(MyGlobal.mainSettings.branches[MyGlobal.mainSettings.aktBranch].AppTitle);

			RelLayout = MyGlobal.mainSettings.PaintScreen(false, MyHeader, MyFooter, MyScrollView, this, this, reloadPictures);

			if (RelLayout == null) {	// falls ein Fehler aufgetreten ist
				MyGlobal.DoLog("DoRePaint.PaintScreen==null");
			} else {		// alles ok, erzeuge neu...
				ContainerLayout.removeAllViews();	// erst mal alles weg
				ContainerLayout.addView(RelLayout);			// und dann das Ganze rein
				ContainerLayout.invalidate();
			}
		} catch (Exception ex) {
			MyGlobal.DoLog ("DoRePaint exception: "+ex.getLocalizedMessage()+" / "+ex.getMessage());
		}
	}


	public void MessageBox(String ms) {
		// MessageBox ohne Titel
		MessageBox(null,ms);
	}

	/**
	 * A null title shows the dialog without a title. show() returns at once, so the caller
	 * continues straight away; the shown dialog is returned.
	 */
	public AlertDialog MessageBox(String t, String ms) {
		// MessageBox mit Titel
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		if (t!=null) alertDialog.setTitle(t);
		alertDialog.setMessage(ms).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = alertDialog.create();
		alert.show();
		return alert;
	}


	/**
	 * The inputs are checked in a fixed order. The first failure focuses its field, shows a
	 * message and stops. The accepted ranges are: vehicle max weight 1..3500, own weight 1..(max
	 * weight - 1), trailer max weight 1..3500, trailer actual weight 1..trailer max weight, towing
	 * load at least the trailer actual weight.
	 */
	@Override
	public void onClick(View view) {
		
		int iTemp = Toolbox.stL((((EditText) this.findViewById(ID_ET_z_hg)).getText().toString()));
        if (iTemp<=0) {
        	this.findViewById(ID_ET_z_hg).requestFocus();
        	MessageBox("Fehler", "Bitte geben Sie einen gültigen Wert für das höchstzulässige Gesamtgewicht des Zugfahrzeuges an!");
            return;
        }
        
        if (iTemp>3500) {
        	this.findViewById(ID_ET_z_hg).requestFocus();
        	MessageBox("Fehler", "Mit dem B-Führerschein dürfen Sie nur Kraftfahrzeuge bis max. 3500 kg höchstes zulässiges Gesamtgewicht lenken!");
            return;
        }
		int z_hg = iTemp;
        
		iTemp = Toolbox.stL((((EditText) this.findViewById(ID_ET_z_eg)).getText().toString()));
        if (iTemp<=0) {
        	this.findViewById(ID_ET_z_eg).requestFocus();
        	MessageBox("Fehler", "Bitte geben Sie einen gültigen Wert für das Eigengewicht des Zugfahrzeuges an!");
            return;        	
        }
        
        if (iTemp>=z_hg) {
        	this.findViewById(ID_ET_z_eg).requestFocus();
        	MessageBox("Fehler", "Das Eigengewicht des Zugfahrzeuges muss kleiner sein als das höchstzulässige Gesamtgewicht des Zugfahrzeuges!");
            return;
        }
		int z_eg = iTemp;
        
		iTemp = Toolbox.stL((((EditText) this.findViewById(ID_ET_a_hg)).getText().toString()));
        if (iTemp<=0) {
        	this.findViewById(ID_ET_a_hg).requestFocus();
        	MessageBox("Fehler", "Bitte geben Sie einen gültigen Wert für das höchstzulässige Gesamtgewicht des Anhängers an!");
        	return;
        }
       
        if (iTemp>3500) {
        	this.findViewById(ID_ET_a_hg).requestFocus();
        	MessageBox("Fehler", "Mit Führerschein B / BE / Code 96 dürfen Sie keine Anhänger ziehen, die ein höchstes zulässiges Gesamtgewicht von mehr als 3500 kg haben!");
            return;
        }
		int a_hg = iTemp;
        
		iTemp = Toolbox.stL((((EditText) this.findViewById(ID_ET_a_mg)).getText().toString()));
        if (iTemp<=0) {
        	this.findViewById(ID_ET_a_mg).requestFocus();
        	MessageBox("Fehler", "Bitte geben Sie einen gültigen Wert für das tatsächliche (momentane) Gesamtgewicht des Anhängers an!");
            return;
        }
        
        if (iTemp>a_hg) {
        	this.findViewById(ID_ET_a_mg).requestFocus();
        	MessageBox("Fehler", "Das tatsächliche (momentane) Gesamtgewicht des Anhängers muss kleiner sein als das höchstzulässige Gesamtgewicht des Anhängers!");
            return;
        }
		int a_mg = iTemp;
        
		iTemp = Toolbox.stL((((EditText) this.findViewById(ID_ET_z_al)).getText().toString()));
        // Because the trailer actual weight is at least 1, any towing load below it, including 0,
        // fails here. Focus goes to the trailer actual weight field.
        if (iTemp<a_mg) {
        	this.findViewById(ID_ET_a_mg).requestFocus();
        	MessageBox("Fehler", "Das tatsächliche (momentane) Gesamtgewicht des Anhängers muss kleiner sein als die höchstzulässige Anhängelast des Zugfahrzeuges!");
            return;
        }
		int z_al = iTemp;
        
        // alles ok, nun auswerten
        
        boolean z_gel = ((CheckBox) this.findViewById(ID_CB_z_gel)).isChecked();
        boolean a_geb = ((CheckBox) this.findViewById(ID_CB_a_geb)).isChecked();
        
        // 1 = B + BE, 2 = B, 4 = B + Code 96 oder BE, 5 = nicht zulässig
        int llc=5;
        
        // Code 5 stays in place whenever no branch below sets another code.
        if (a_hg<=750) {
        	
        	// A braked trailer passes if the vehicle max weight is at least the trailer actual
        	// weight. An off-road vehicle also passes if 1.5 times the max weight reaches it;
        	// 3*z_hg >= 2*a_mg keeps this in integers. Example: z_hg = 2000 and a_mg = 2800 fail
        	// the first test, but 6000 >= 5600 passes the off-road test.
        	if (a_geb && ((z_hg>=a_mg)||(z_gel&&((3*z_hg)>=(2*a_mg))))) {
        		llc = 2;
        	} else if (!a_geb) {
        		// ungebremst: Eigengewicht + 75 kg muss mehr als das Doppelte des Anhängers sein
        		if ((z_eg + 75) > (2*a_mg)) llc = 2;
        	}
        	
        } else {  // a_hg >750
        	
        	if (a_geb && ((z_hg>=a_mg)||(z_gel&&((3*z_hg)>=(2*a_mg))))) {
        		
        		// Both max weights are at most 3500, so the sum stays at or below 7000. Example:
        		// 2000 + 1800 = 3800 falls in the band above 3500 and up to 4250, which gives code
        		// 4.
        		int ges_hg = z_hg + a_hg;
        		
        		if (ges_hg<=3500) {
        			llc = 2;
        		} else if (ges_hg<=4250) {
        			llc = 4;
        		} else {
        			llc = 1;
        		}
        	}
        }
        
        if (llc==1) {
        	MessageBox("B + BE", "Für diese Fahrzeugkombination benätigen Sie den Führerschein der Klassen B und BE.");
        } else if (llc==2) {
        	MessageBox("B", "Für diese Fahrzeugkombination ist der Führerschein der Klasse B ausreichend.");
        } else if (llc==4) {
        	MessageBox("B + Code 96 oder BE", "Für diese Fahrzeugkombination benötigen Sie den Führerschein Klasse B und Code 96 oder BE.");
        } else {
        	MessageBox("Nicht zulässig", "Diese Fahrzeugkombination ist nicht zulässig!");
        }
        
	}
	
	private void test() {  // keine Funktion

	}
	
}
