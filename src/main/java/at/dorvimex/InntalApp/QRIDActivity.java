/*
 * Builds a screen at runtime. onCreate reads options and user settings from the shared application
 * object. PaintScreen then sizes optional header and footer images from assets, lets
 * userSettings.QRCard fill a new RelativeLayout, and puts an optional background image behind it.
 * PaintScreen subtracts the scaled header and footer heights from mGlobal.ch and leaves values in
 * userSettings.AktTop and in the background view's tag. A layout listener later reads the tag to
 * stretch the background to at least the scroll view's height. Back opens MainActivity, and
 * messages are shown through a dialog helper that returns the dialog.
 */
package at.dorvimex.InntalApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

public class QRIDActivity extends Activity implements View.OnClickListener {
	private GlobalMethods mGlobal;
	private RelativeLayout mContainerLayout;
	private RelativeLayout mDynamicLayout;
	private ImageView mHeaderImage;
	private ImageView mFooterImage;
	private ScrollView mScrollView;
	EditText ET_z_hg, ET_z_eg, ET_z_al;
	EditText ET_a_hg, ET_a_mg;
	Button ButtonAuswert;
	CheckBox CB_z_gel, CB_a_geb;
	public final int ID_ET_z_hg = 10111;
	public final int ID_ET_z_eg = 10112;
	public final int ID_ET_z_al = 10113;
	public final int ID_ET_a_hg = 10114;
	public final int ID_ET_a_mg = 10115;
	public final int ID_CB_z_gel = 10116;
	public final int ID_CB_a_geb = 10117;
	/**
	 * Set to true when Back is pressed, before MainActivity is started.
	 */
	public boolean iscanceld = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrid);

		mContainerLayout = findViewById(R.id.rlContent);
		mHeaderImage = findViewById(R.id.ivHeader);
		mFooterImage = findViewById(R.id.ivFooter);
		mScrollView = findViewById(R.id.scrvContent);

		mGlobal = ((GlobalMethods) getApplicationContext());
		// Options are cleared before reading so values held in the shared application object from
		// earlier do not carry over.
		mGlobal.options.clearOptions();
		mGlobal.options.readOptions();
		// With unreadable settings no screen is built, and the dialog's dismiss listener closes
		// the activity.
		if (!mGlobal.userSettings.readSettings(true)) {
			MessageBox("Fataler Fehler",
					"Fataler Fehler: " + mGlobal.programFolder + "UserSettings.txt konnte nicht gelesen werden, bitte installieren Sie die App erneut!")
					.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
						public void onDismiss(android.content.DialogInterface dialog) {
							finish(); // only once the message has been closed
						}
					});
		} else {
			setTitle(mGlobal.getAppTitle());

			// CreatePics is true, so the header and background bitmaps are decoded from assets
			// again. A null result means PaintScreen caught an exception, and nothing is added.
			mDynamicLayout = PaintScreen(false, mHeaderImage, mFooterImage,
					mScrollView, this, this, true);
			if (mDynamicLayout != null)
				mContainerLayout.addView(mDynamicLayout);

			// Focus goes to the scroll view itself rather than to one of its children.
			mScrollView.setFocusableInTouchMode(true);
			mScrollView.requestFocus();
		}

		// Registered in both branches. It runs whenever the view tree's layout changes, after real
		// sizes are known, which PaintScreen cannot rely on while it builds the views.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						try {
							// 10013 is the id given to the background image view in PaintScreen
							ImageView MyImage = findViewById(mGlobal.ID_IVPicVar);
							// Takes the larger of the scroll view height and the tag value as
							// converted by Toolbox.stL. For example, a scroll height of 1400 and a
							// tag of 900 give 1400.
							int height = QRIDActivity.this.mScrollView
									.getHeight() > Toolbox.stL(
									MyImage.getTag().toString()) ? QRIDActivity.this.mScrollView
									.getHeight() : Toolbox.stL(MyImage
									.getTag().toString());
							// New layout params trigger another layout pass, so this check keeps
							// the listener from changing anything once the height matches.
							if (MyImage.getHeight() != height) {
								RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
										QRIDActivity.this.mGlobal.cw, height);
								rllp.setMargins(0, 0, 0, 0);
								MyImage.setLayoutParams(rllp);
								MyImage.setScaleType(ImageView.ScaleType.MATRIX);
								Matrix m = MyImage.getImageMatrix();
								int imageWidth = MyImage.getWidth()
										- MyImage.getPaddingLeft()
										- MyImage.getPaddingRight();
								int imageHeight = height // the new height; getHeight() stays the old one until the next layout
										- MyImage.getPaddingTop()
										- MyImage.getPaddingBottom();
								float widthRatio = (float) imageWidth
										/ (float) MyImage.getDrawable()
												.getIntrinsicWidth();
								float heightRatio = (float) imageHeight
										/ (float) MyImage.getDrawable()
												.getIntrinsicHeight();

								// Taking the larger ratio makes the image cover both dimensions.
								// For example, a 1080x1400 area and a 540x600 drawable give ratios
								// 2.0 and about 2.33, so 2.33 scales it to 1260x1400 and the extra
								// width falls outside the view on the right.
								float scaleRatio = widthRatio < heightRatio ? heightRatio
										: widthRatio;

								m.setScale(scaleRatio, scaleRatio);

								MyImage.setImageMatrix(m);
							}
						} catch (Exception e) {
						}
					}
				});

	}

	/**
	 * Resets userSettings.AktTop to 0, shrinks MAXHEIGHT by the scaled header and footer heights,
	 * then passes newScreen to userSettings.QRCard. With CreatePics false, the bitmaps already
	 * held in mGlobal are reused instead of decoded. Any exception is logged and yields null.
	 */
	public RelativeLayout PaintScreen(boolean IsFirst, ImageView headerImage,
			ImageView footerImage, ScrollView MySV, Context mCtx,
			View.OnClickListener mCL, boolean CreatePics) {
		android.view.ViewGroup.LayoutParams rllp;
		try {
			RelativeLayout newScreen = new RelativeLayout(mCtx);

			int MAXHEIGHT = mGlobal.ch;
			int PicHeight = 0;
			int PicWidth = 0;

			mGlobal.userSettings.AktTop = 0;
			if (!mGlobal.userSettings.picFix) {
				headerImage.setImageDrawable(null);
			} else {
				if (CreatePics) {
					try {
						InputStream is = getAssets().open(Const.APP_HEADER_BMP);
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Sample size 1 decodes the header at full resolution. The background
						// below uses 2, which halves each dimension.
						options.inSampleSize = 1;
						mGlobal.MyBmpFix = BitmapFactory.decodeStream(is,
								null, options);
						is.close();
					} catch (Exception ex) {
						mGlobal.DoLog("exception 7");
					}
				}
				PicHeight = mGlobal.MyBmpFix.getHeight();
				PicWidth = mGlobal.MyBmpFix.getWidth();
				headerImage.setImageBitmap(mGlobal.MyBmpFix);
				rllp = headerImage.getLayoutParams();
				// Scales the bitmap height to the width mGlobal.cw while keeping the aspect ratio.
				// For example, an 800x200 bitmap with cw 1080 gives 270, which is also subtracted
				// from MAXHEIGHT.
				rllp.height = Math.round((float) PicHeight
						* (float) mGlobal.cw / (float) PicWidth);
				MAXHEIGHT -= Math.round((float) PicHeight * (float) mGlobal.cw
						/ (float) PicWidth);
				headerImage.setLayoutParams(rllp);

			}

			if (!mGlobal.userSettings.picBot) {
				footerImage.setImageDrawable(null);
			} else {
				PicHeight = 0;
				PicWidth = 0;
				// The footer is decoded on every call and is not kept in mGlobal.
				try {

					InputStream bot = getAssets().open(Const.APP_FOOTER_BMP);
					Drawable d = Drawable.createFromStream(bot, null);
					bot.close();
					PicWidth = d.getIntrinsicWidth();
					PicHeight = d.getIntrinsicHeight();
					footerImage.setImageDrawable(d);

				} catch (Exception ex) {
				}
				rllp = footerImage.getLayoutParams();
				rllp.height = Math.round((float) PicHeight
						* (float) mGlobal.cw / (float) PicWidth);
				MAXHEIGHT -= Math.round((float) PicHeight * (float) mGlobal.cw
						/ (float) PicWidth);
				footerImage.setLayoutParams(rllp);
			}
			mGlobal.userSettings.QRCard(mCtx,newScreen);
			if (mGlobal.userSettings.picVar) {
				if (CreatePics) {
					try {
						InputStream is = getAssets().open(Const.APP_CONTENT_BMP);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 2;
						mGlobal.MyBmpVar = BitmapFactory.decodeStream(is,
								null, options);
						is.close();
					} catch (Exception ex) {
						mGlobal.DoLog("exception 7");
					}
				}
				ImageView imageView = new ImageView(mCtx);
				// This id lets the layout listener in onCreate find the view after newScreen has
				// been added to the container.
				imageView.setId(mGlobal.ID_IVPicVar);
				imageView.setImageBitmap(mGlobal.MyBmpVar);
				// The tag keeps AktTop as it stands after QRCard, before the next line overwrites
				// it. The layout listener reads it back.
				imageView.setTag(mGlobal.userSettings.AktTop);
				// Takes MAXHEIGHT when that is larger, otherwise one more than AktTop. For
				// example, MAXHEIGHT 1500 with AktTop 900 gives 1500, and with AktTop 1600 gives
				// 1601.
				mGlobal.userSettings.AktTop = MAXHEIGHT > mGlobal.userSettings.AktTop ? MAXHEIGHT
						: mGlobal.userSettings.AktTop + 1;
				RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams(
						mGlobal.cw, mGlobal.userSettings.AktTop);
				rllp2.setMargins(0, 0, 0, 0);
				imageView.setLayoutParams(rllp2);

				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				Matrix m = imageView.getImageMatrix();
				int imageWidth = imageView.getWidth()
						- imageView.getPaddingLeft()
						- imageView.getPaddingRight();
				int imageHeight = imageView.getHeight()
						- imageView.getPaddingTop()
						- imageView.getPaddingBottom();
				float widthRatio = (float) imageWidth
						/ (float) imageView.getDrawable().getIntrinsicWidth();
				float heightRatio = (float) imageHeight
						/ (float) imageView.getDrawable().getIntrinsicHeight();
				float scaleRatio = widthRatio < heightRatio ? heightRatio
						: widthRatio;
				m.setScale(scaleRatio, scaleRatio);
				imageView.setImageMatrix(m);

				// Index 0 makes the image the first child, so it is drawn beneath the views QRCard
				// added.
				newScreen.addView(imageView, 0);
			}
			return newScreen;


		} catch (Exception er) {
			mGlobal.DoLog("PaintScreen Exception: " + er.getLocalizedMessage());
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Returning true consumes Back, so the default handling that would finish this
			// activity does not run. MainActivity is opened on top with request code 0.
			case KeyEvent.KEYCODE_BACK: {
				iscanceld = true;
				try {
					Intent myintent = new Intent(this,
							MainActivity.class);
					startActivityForResult(myintent, 0);
				} catch (Exception ex) {
				}
				return true;
			}
			default:
				return super.onKeyDown(keyCode, event);
		}
	}



	@Override
	public void onClick(View v) {
	}

	/**
	 * Shows an untitled dialog and discards the returned reference.
	 */
	public void MessageBox(String Msg) {
		showMessageBox(null, Msg);
	}

	/**
	 * Returns the dialog so callers can attach listeners, as onCreate does with its dismiss
	 * listener.
	 */
	public AlertDialog MessageBox(String Title, String Msg) {
		return showMessageBox(Title, Msg);
	}

	/**
	 * A null title leaves the dialog without a title. Returns the shown dialog.
	 */
	private AlertDialog showMessageBox(String Title, String Msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (Title != null)
			builder.setTitle(Title);
		builder.setMessage(Msg);
		builder.setPositiveButton("OK",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog box = builder.create();
		box.show();
		return box;
	}
}
