package app.form;

import android.view.View;
import android.widget.EditText;

import com.pelnovio.app.R;

/**
 * A convenience class for screens that make use of a single input field.
 */
abstract public class SingleInputActivity extends BaseActivity {

	public EditText inputField;

	public SingleInputActivity() {
		super(R.string.title_single_input);
	}

	@Override
	public void bindViews() {
		// The content view must be set before findViewById, or the input field lookup finds
		// nothing.
		setContentView(R.layout.activity_single_input);
		inputField = findViewById(R.id.singleInputScreenInputField);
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
				// Text is trimmed first, so whitespace-only input reaches handleInput as an empty
				// string.
				handleInput(inputField.getText().toString().trim());
			}
		});
	}

	public abstract void handleInput(String input);

}
