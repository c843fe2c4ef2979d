/*
 * Builds a two-field input screen. bindViews loads the dual-input layout and keeps both fields,
 * and the confirm button's listener passes their text to the subclass's handleInputs. bindViews
 * must run before any click, or the fields are still null.
 */
package app.form;

import android.view.View;
import android.widget.EditText;

import com.pelnovio.app.R;

/**
 * A convenience class for screens that make use of dual input fields.
 */
abstract public class DualInputActivity extends BaseActivity {

	public EditText firstInput;
	public EditText secondInput;

	public DualInputActivity() {
		super(R.string.title_set_password);
	}

	@Override
	public void bindViews() {
		setContentView(R.layout.activity_dual_input);
		// The first field uses the same view id as the single-input screen's field.
		firstInput = findViewById(R.id.singleInputScreenInputField);
		secondInput = findViewById(R.id.dualInputScreenSecondInputField);
	}

	@Override
	public void setupOptional() {
		//no-op for this concrete
	}

	@Override
	public void bindListeners() {
		findViewById(R.id.singleInputScreenConfirmButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are trimmed, so input of only whitespace arrives as an empty string.
				handleInputs(firstInput.getText().toString().trim(), secondInput.getText().toString().trim());
			}
		});
	}

	public abstract void handleInputs(String inputOne, String inputTwo);

}
