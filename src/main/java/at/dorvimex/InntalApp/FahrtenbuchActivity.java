/*
 * Activity registered as its own click listener; clicks are ignored.
 */
package at.dorvimex.InntalApp;

import android.app.Activity;
import android.view.View;

public class FahrtenbuchActivity extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View view) {}
}
