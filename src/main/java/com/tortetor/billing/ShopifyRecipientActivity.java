/*
 * Shows a form for a recipient's name, email, message and scheduled date, prefills it from the
 * launching intent's extras, and hands the values back as result extras. onCreate binds the views,
 * restores earlier values and attaches listeners. The send button runs submitForm, which validates
 * and returns RESULT_OK with only the non-empty fields. The clear button runs clearForm, and a
 * text watcher strips newlines from the message and caps it at 140 characters.
 */
package com.tortetor.billing;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import dialogs.DatePickerFragment;
import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import com.tortetor.utils.TorteTor;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ShopifyRecipientActivity extends AppCompatActivity {
	/**
	 * Shared by the date picker, clearForm and submitForm, and it is returned only when a
	 * recipient name is present.
	 */
	Date			scheduleDate;
	EditText		nameInput;
	EditText		emailInput;
	EditText		confirmEmailInput;
	EditText		messageInput;
	Button			dateButton;
	Button			clearButton;
	Button			sendButton;
	Button			cancelButton;
	String			recipientName;
	String			recipientEmail;
	String			recipientMessage;

	void close() {
		finish();
	}

	void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Uses Android's built-in email pattern, which must match the whole string; submitForm calls
	 * this only for non-empty addresses.
	 */
	public boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Resets the stored values and sets the date to the current moment. Setting the message to
	 * empty also fires the message watcher, which then has nothing to strip or truncate.
	 */
	void clearForm() {
		recipientName    = null;
		recipientEmail   = null;
		recipientMessage = null;
		scheduleDate     = Calendar.getInstance().getTime();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Calendar c = Calendar.getInstance();
				c.setTime(scheduleDate);
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
				df.setTimeZone(c.getTimeZone());
				dateButton.setText(df.format(c.getTime()));

				nameInput.setText("");
				emailInput.setText("");
				confirmEmailInput.setText("");
				messageInput.setText("");
			}
		});
	}

	void submitForm() {
		recipientName    = nameInput.getText().toString();
		recipientEmail   = emailInput.getText().toString();
		recipientMessage = messageInput.getText().toString();
		String confirmEmail = confirmEmailInput.getText().toString();

		if (!recipientEmail.toLowerCase().equals(confirmEmail.toLowerCase())) {
			TorteTor.showAlert(this, "EmailMismatch");
			return;
		}
		// An empty email skips the format check, so a form with no email can still reach the later
		// checks.
		if (!recipientEmail.equals("") && !isValidEmail(recipientEmail)) {
			TorteTor.showAlert(this, "InvalidEmailAddress");
			return;
		}
		// A name requires both email and message. Without a name, any mix passes, e.g. an email
		// alone is returned with no name, message or date.
		if (!recipientName.equals("") && (recipientEmail.equals("") || recipientMessage.equals(""))) {
			TorteTor.showAlert(this, "MissingInformation");
			return;
		}

		// Empty strings become null and are left out of the result; the date goes in as epoch
		// milliseconds only alongside a name.
		Intent result = new Intent();
		if (recipientName.equals(""))
			recipientName = null;
		else {
			result.putExtra("recipientName", recipientName);
			if (scheduleDate != null) {
				result.putExtra("scheduleDate", scheduleDate.getTime());
			}
		}
		if (recipientEmail.equals(""))
			recipientEmail = null;
		else
			result.putExtra("recipientEmail", recipientEmail);
		if (recipientMessage.equals(""))
			recipientMessage = null;
		else
			result.putExtra("recipientMessage", recipientMessage);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		if (getWindow() != null) {
			//	Change navigation bar color
			//
			getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
		}

		setContentView(LayoutIds.shopifyRecipient);

		clearButton    = findViewById(ViewIds.clearButton);
		sendButton     = findViewById(ViewIds.sendButton);
		cancelButton   = findViewById(ViewIds.cancelButton);
		nameInput      = findViewById(ViewIds.nameInput);
		emailInput     = findViewById(ViewIds.emailInput);
		confirmEmailInput = findViewById(ViewIds.confirmEmailInput);
		messageInput   = findViewById(ViewIds.messageInput);
		dateButton     = findViewById(ViewIds.dateButton);

		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The fragment gets three millisecond values: now twice and now plus 90 days. It
				// is not seeded from the stored scheduleDate.
				Calendar futureDate = Calendar.getInstance();
				Calendar today = Calendar.getInstance();
				futureDate.add(Calendar.DATE, 90);
				DatePickerFragment picker = new DatePickerFragment(
						today.getTime().getTime(),
						today.getTime().getTime(),
						futureDate.getTime().getTime());

				picker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, final int day) {
						final Calendar c = Calendar.getInstance();
						// Only the date fields change, so the current time of day is kept; month
						// is zero-based, as Calendar expects.
						c.set(year, month, day);
						scheduleDate = c.getTime();
						final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
						df.setTimeZone(c.getTimeZone());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dateButton.setText(df.format(c.getTime()));
							}
						});
					}
				});
				picker.show(getSupportFragmentManager(), "datePicker");
			}
		});

		//	Get previous data
		//
		Intent intent = getIntent();
		Bundle extraData = intent.getExtras();
		// With no extras, extraData is null and the first call throws; the fields stay null, and
		// the else branch below shows today.
		try {
			recipientName = extraData.getString("recipientName");
			recipientEmail = extraData.getString("recipientEmail");
			recipientMessage = extraData.getString("recipientMessage");
			// A missing key makes getLong return 0, so Date(0) falls under the threshold and is
			// replaced by the current time.
			scheduleDate = new Date(extraData.getLong("scheduleDate"));
			if (scheduleDate.getTime() < 1000)	//	no stored date, use today
				scheduleDate = new Date();
		} catch (Exception e) {
		}

		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		if (scheduleDate != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(scheduleDate);
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			df.setTimeZone(c.getTimeZone());
			dateButton.setText(df.format(c.getTime()));
		} else {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			df.setTimeZone(today.getTimeZone());
			dateButton.setText(df.format(today.getTime()));
		}
		if (recipientName != null)
			nameInput.setText(recipientName);
		if (recipientEmail != null) {
			emailInput.setText(recipientEmail);
			// The confirm field is prefilled with the same address so an unchanged form passes the
			// match check.
			confirmEmailInput.setText(recipientEmail);
		}
		if (recipientMessage != null) {
			messageInput.setText(recipientMessage);
		}
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Only the last newline is removed before returning. The delete fires this watcher
				// again, so pasted text with two newlines loses one per nested call, and the
				// length check runs in the innermost call.
				for (int i = s.length() - 1; i >= 0; i--) {
					if (s.charAt(i) == '\n') {
						s.delete(i, i + 1);
						showKeyboard();
						return;
					}
				}
				// For example, 150 pasted characters become the first 140. That setText fires the
				// watcher again with 140 characters, which needs no change.
				if (s.length() > 140) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							messageInput.clearFocus();
							messageInput.setText(s.subSequence(0, 140));
							TorteTor.showAlert(ShopifyRecipientActivity.this, "TooLong");
						}
					});
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitForm();
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearForm();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
	}
}
