/*
 * Sets the screen title from titleRes after the parent's onCreate. Subclasses pass the resource to
 * the constructor or assign titleRes before onCreate runs.
 */
package app.form;

import android.os.Bundle;

/**
 * A form screen with a title from resources. The three hooks are empty here, so a screen fills in
 * only those it needs.
 */
abstract public class BaseActivity extends FormActivity {

	public int titleRes;

	public BaseActivity() {
		this(0);
	}

	public BaseActivity(int titleRes) {
		this.titleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Zero, the default, skips setTitle and leaves the title as it is.
		if (titleRes != 0) {
			setTitle(titleRes);
		}
	}

	@Override
	public void bindViews() {
	}

	@Override
	public void setupOptional() {
	}

	@Override
	public void bindListeners() {
	}

}
