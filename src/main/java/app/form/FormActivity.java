package app.form;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Subclasses fill in the three hooks, and onCreate runs them in a fixed order.
 */
abstract public class FormActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// This runs after super.onCreate, so every hook works on an already created activity.
		initialize();
	}

	public void initialize() {
		// Views are bound first so setupOptional and bindListeners can use the fields it fills.
		bindViews();
		setupOptional();
		bindListeners();
	}

	/**
	 * Subclasses can set other possible optional things here.
	 * This is not required and a no-op in the most basic implementations.
	 * Runs after bindViews and before bindListeners.
	 */
	public abstract void setupOptional();

	/**
	 * All listener bindings should take place here.
	 * Again, this is not required and a no-op for views just being displayed.
	 */
	public abstract void bindListeners();

	/**
	 * All view binding should take place here.
	 */
	public abstract void bindViews();

}
