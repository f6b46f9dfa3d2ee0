/*
 * Runs a registration form that checks fields as the user types and submits them through a
 * controller. In onCreate a RegistrationModel and a RegistrationController built on it are
 * created, anonymous listeners are attached to the model under string event names, the views are
 * bound, and the country list is requested. Text watchers pass username and email edits to the
 * controller and check password fields locally, while model events show or hide progress bars,
 * tint field backgrounds red (colorAccent) or green (colorAccentGreen) and set field errors. The
 * birthdate comes from DatePickerFragment, whose dialog calls back onDateSet here, and the
 * register button copies every field into controller.params before calling tryRegister.
 */
package ru.telnovel.betstand_android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.telnovel.betstand_android.adapter.CountrySpinnerCustomAdapter;
import ru.telnovel.betstand_android.controller.RegistrationController;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.model.RegistrationModel;
import ru.telnovel.betstand_android.util.ScreenUtil;

public class RegistrationActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    private final String CHECK_USERNAME_REQUEST_TAG = "CHECK_USERNAME_REQUEST_TAG";
    private final String CHECK_EMAIL_REQUEST_TAG = "CHECK_EMAIL_REQUEST_TAG";

    /**
     * The controller is given this same model, and every listener below is attached to the model.
     * The activity only calls controller methods and reacts to the model's named events.
     */
    private RegistrationModel model;
    private RegistrationController controller;
    /**
     * Both progress bars are created in code rather than taken from the layout. Each is added to
     * its field's row only while a check runs, so a null getParent() is how the code tells that a
     * bar is hidden.
     */
    private ProgressBar progressBarEmail;
    private ProgressBar progressBarUsername;
    private Spinner countrySpinner;
    /**
     * Stays null until onDateSet accepts a date at least 18 years back. It is cleared whenever the
     * picker opens or a date is rejected, so the register click sends birthdate fields only for an
     * accepted date.
     */
    Calendar selectedBirthdate;

    /** locates */
    private Button birthdateButton;
    private Button registerButton;
    private CheckBox policyCheckbox;
    private Boolean isDateSetted;
    private CountrySpinnerCustomAdapter countrySpinnerCustomAdapter;

    private EditText usernameInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    /**
     * Fired when no server check will run for the username, so any visible bar is hidden. mutate()
     * gives this EditText its own background drawable, so the color filter does not tint other
     * fields that share the same drawable state.
     */
    private EventListener onUsernameLengthFormatError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            hideUsernameProgressbar();
            usernameInput.setError(getString(R.string.reg_username_error_length));
            usernameInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    };

    private EventListener onUsernameStartCheck = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // addView throws if the bar already has a parent, so the bar is added only when it is
            // not already shown. While the check is pending the field stays tinted red.
            if (progressBarUsername.getParent()==null)
                showUsernameProgressBar();
            usernameInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    };

    private EventListener onUsernameResultCheck = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // The cast requires the model to fire this event with a RegistrationModel.ResultEvent.
            // isError picks the branch: red tint plus the server's message, or a cleared error
            // plus green tint.
            RegistrationModel.ResultEvent resultEvent = (RegistrationModel.ResultEvent) event;
            hideUsernameProgressbar();
            if (resultEvent.isError == true) {
                usernameInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                usernameInput.setError(resultEvent.message);
            }
            else {
                usernameInput.setError(null);
                usernameInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccentGreen), PorterDuff.Mode.SRC_ATOP);
            }
        }
    };

    private EventListener onEmailFormatError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // A malformed address gets no server check, so any bar left from an earlier check is
            // removed before the error is shown.
            hideEmailProgressBar();
            emailInput.setError(getString(R.string.reg_email_wrong_format));
            emailInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    };

    private EventListener onEmailStartCheck = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // Same guard as for the username bar: it prevents a second addView of a bar that
            // already has a parent.
            if (progressBarEmail.getParent()==null)
                showEmailProgressBar();
            emailInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    };

    private EventListener onEmailResultCheck = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // Mirrors the username result: an error keeps the red tint and shows
            // resultEvent.message, and success clears the error and turns the field green.
            RegistrationModel.ResultEvent resultEvent = (RegistrationModel.ResultEvent) event;
            hideEmailProgressBar();
            if (resultEvent.isError == true) {
                emailInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                emailInput.setError(resultEvent.message);
            }
            else {
                emailInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccentGreen), PorterDuff.Mode.SRC_ATOP);
                emailInput.setError(null);
            }
        }
    };

    private EventListener onFirstNameUnfilled = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // Focus moves first so the error popup appears on the field the user must fix. The
            // same order is used for the last name, policy, password, confirmation and birthdate
            // handlers below.
            firstNameInput.requestFocus();
            firstNameInput.setError(getString(R.string.reg_firstname_unfilled));
        }
    };

    private EventListener onLastNameUnfilled = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            lastNameInput.requestFocus();
            lastNameInput.setError(getString(R.string.reg_lastname_unfilled));
        }
    };

    private EventListener onPolicyUnchecked = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            policyCheckbox.requestFocus();
            policyCheckbox.setError(getString(R.string.reg_policy_unchecked));
        }
    };

    private EventListener onMinPasswordLengthError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            passwordInput.requestFocus();
            passwordInput.setError(getString(R.string.reg_password_unvalid_length));
        }
    };

    private EventListener onPasswordConfirmError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            confirmPasswordInput.requestFocus();
            confirmPasswordInput.setError(getString(R.string.reg_password_doesnt_math));
        }
    };

    private EventListener onBirthdateUnfilled = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            birthdateButton.requestFocus();
            birthdateButton.setError(getString(R.string.reg_birthdate_unfilled));
        }
    };

    private EventListener onCountryUnfilled = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // A Spinner has no setError, so the adapter is asked to mark the error itself.
            countrySpinnerCustomAdapter.highlightError();
        }
    };

    private EventListener onRegistrationSuccess = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // Leaves the screen the same way the action bar's up arrow does.
            RegistrationActivity.this.onBackPressed();
        }
    };
    private EventListener onRegistrationProcessing = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            RegistrationActivity.this.showPreloader(false);
        }
    };
    private EventListener onRegistrationError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            RegistrationModel.ResultEvent resultEvent = (RegistrationModel.ResultEvent) event;
            // The preloader shown on REGISTRATION_PROCESSING is hidden before the message appears.
            // The dialog cannot be dismissed by tapping outside it, so Close is the only way out.
            RegistrationActivity.this.hidePreloader();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegistrationActivity.this);
            alertDialogBuilder.setMessage(resultEvent.message).setCancelable(false).setNegativeButton("Close",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    };
    private EventListener onCountryListReceived = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // Names are added in model.countryList order, so spinner position i always matches
            // model.countryList.get(i). onRegisterClicked depends on this match to find the chosen
            // country.
            ArrayList<String> countryNames = new ArrayList<String>();
            for (RegistrationModel.Country country : RegistrationActivity.this.model.countryList) {
                countryNames.add(country.name);
            }

            // A new adapter replaces any earlier one each time the list arrives.
            countrySpinnerCustomAdapter = new CountrySpinnerCustomAdapter(RegistrationActivity.this, R.layout.country_spinner_item, countryNames);
            countrySpinnerCustomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(countrySpinnerCustomAdapter);
            countrySpinner.setPrompt("Select your country");
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                /** The first selection is not counted as made by the user */
                private int selectionCount = 0;
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CountrySpinnerCustomAdapter.hasSelection =true;
                    if (selectionCount > 0)
                        CountrySpinnerCustomAdapter.isSelectedByUser = true;
                    selectionCount++;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The model and its listeners are set up before any view exists or any request is made. As
        // a result, every event named here already has a handler by the time getCountryList runs
        // at the end of onCreate.
        model = new RegistrationModel();
        controller = new RegistrationController(model);
        this.model.addListener("REGISTRATION_SUCCESS", onRegistrationSuccess);
        this.model.addListener("REGISTRATION_PROCESSING", onRegistrationProcessing);
        this.model.addListener("REGISTRATION_ERROR", onRegistrationError);
        this.model.addListener("COUNTRY_LIST_RECEIVED", onCountryListReceived);
        this.model.addListener("USERNAME_CHECKED_THEN_ERROR", onUsernameLengthFormatError);
        this.model.addListener("USERNAME_ON_START_CHECK", onUsernameStartCheck);
        this.model.addListener("USERNAME_ON_STOP_CHECK", onUsernameResultCheck);
        this.model.addListener("EMAIL_FORMAT_ERROR", onEmailFormatError);
        this.model.addListener("EMAIL_ON_START_CHECK", onEmailStartCheck);
        this.model.addListener("EMAIL_ON_RESULT_CHECK", onEmailResultCheck);
        this.model.addListener("FIRSTNAME_UNFILLED", onFirstNameUnfilled);
        this.model.addListener("LASTNAME_UNFILLED", onLastNameUnfilled);
        this.model.addListener("POLICY_UNCHECKED", onPolicyUnchecked);
        this.model.addListener("MIN_PASSWORD_LENGTH_ERROR", onMinPasswordLengthError);
        this.model.addListener("PASSWORD_CONFIRM_ERROR", onPasswordConfirmError);
        this.model.addListener("COUNTRY_UNFILLED", onCountryUnfilled);
        this.model.addListener("BIRTHDATE_UNFILLED", onBirthdateUnfilled);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow is handled in onOptionsItemSelected as a back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_bar_background));
        actionBar.setTitle("Registration");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        /** LOCATES */
        usernameInput = (EditText) this.findViewById(R.id.reg_username);
        // Each watcher is attached right after its field is bound. Every watcher checks
        // getCurrentFocus, so only the user's typing in the focused field triggers a check.
        usernameInput.addTextChangedListener(onUsernameChange);
        firstNameInput = (EditText) this.findViewById(R.id.reg_firstname);
        lastNameInput = (EditText) this.findViewById(R.id.reg_lastname);
        emailInput = (EditText) this.findViewById(R.id.reg_email);
        emailInput.addTextChangedListener(onEmailChange);
        passwordInput = (EditText) this.findViewById(R.id.reg_password);
        passwordInput.addTextChangedListener(onPasswordChange);
        confirmPasswordInput = (EditText) this.findViewById(R.id.reg_password_confirm);
        confirmPasswordInput.addTextChangedListener(onConfirmPasswordChange);
        // The confirmation field stays disabled until onPasswordChange sees at least
        // MIN_PASSWORD_LENGTH characters.
        confirmPasswordInput.setEnabled(false);
        policyCheckbox = (CheckBox) this.findViewById(R.id.reg_policy_checkbox);
        countrySpinner = (Spinner) this.findViewById(R.id.countrySpinner);
        birthdateButton = (Button) this.findViewById(R.id.reg_birthdate_button);
        registerButton = (Button) this.findViewById(R.id.reg_done_button);
        registerButton.setOnClickListener(onRegisterClicked);

        // These bars are not in the layout. They are added to the username and email rows only
        // while a check runs.
        progressBarUsername = new ProgressBar(RegistrationActivity.this);
        progressBarEmail = new ProgressBar(RegistrationActivity.this);

        // This runs last because onCountryListReceived fills countrySpinner, which must already be
        // bound.
        controller.getCountryList();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** ON POLICY ITEM CLICKED */
    public void onPolicyCheckboxClicked(View view) {
        // Removes the error that onPolicyUnchecked put on the checkbox once the user toggles it.
        this.policyCheckbox.setError(null);
    }

    /** ON BIRTHDATE BUTTON CLICKED */
    public void onBirthdateButtonClicked(View view) {
        // Opening the picker drops any earlier date. If the dialog is closed without a choice, no
        // birthdate is sent on register.
        selectedBirthdate = null;
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day){
        // DatePicker months are zero-based, the same as GregorianCalendar, so the values pass
        // straight through. The new date has a time of midnight.
        GregorianCalendar birthdate = new GregorianCalendar(year, month, day);
        this.birthdateButton.setError(null);
        this.selectedBirthdate = null;
        // The cutoff is the current date and time moved back 18 years. A date 17 years and 11
        // months ago lies after it and is rejected. The same calendar day 18 years ago, at
        // midnight, lies before the cutoff's current time of day and is accepted.
        Calendar validBirthday = new GregorianCalendar();
        validBirthday.add(Calendar.YEAR, -18);
        if (validBirthday.before(birthdate)) {
            this.birthdateButton.setError(getString(R.string.reg_birthdate_unvalid));
            Toast.makeText(this, R.string.reg_birthdate_unvalid, Toast.LENGTH_SHORT).show();
            return;
        }
        else
            this.selectedBirthdate = birthdate;

        // MEDIUM formats the accepted date in the device locale, and the result is written onto
        // the button as its label.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        ((TextView) findViewById(R.id.reg_birthdate_button)).setText("Birthdate : " + dateFormat.format(this.selectedBirthdate.getTime()));
    }

    /**
     * Narrows the email input to the screen width minus 50 dp, converted to pixels. For example,
     * on a 360 dp screen at density 2 the input becomes 310 dp, or 620 px. The bar's size is set
     * only after addView, because the row assigns the bar its layout params when it is added. The
     * bar is 50 dp tall and matches its parent's width.
     */
    private void showEmailProgressBar() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.reg_email_layout);
        ScreenUtil.ScreenSize screenSize = ScreenUtil.getScreenDpSize();
        TextInputLayout emailInputLayout = (TextInputLayout) findViewById(R.id.reg_email_input_layout);
        emailInputLayout.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenSize.widthDp - 50, getResources().getDisplayMetrics());
        linearLayout.addView(progressBarEmail);
        progressBarEmail.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        progressBarEmail.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
    }

    private void hideEmailProgressBar() {
        // Does nothing when the bar is not shown. When it is shown, the bar is removed and the
        // input gets back its full MATCH_PARENT width.
        if (this.progressBarEmail!=null && progressBarEmail.getParent()!=null) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.reg_email_layout);
            linearLayout.removeView(progressBarEmail);
            TextInputLayout emailInputLayout = (TextInputLayout) findViewById(R.id.reg_email_input_layout);
            emailInputLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Same layout steps as showEmailProgressBar, applied to the username row: the input loses 50
     * dp of width and the bar is appended after it.
     */
    private void showUsernameProgressBar() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.reg_username_layout);
        ScreenUtil.ScreenSize screenSize = ScreenUtil.getScreenDpSize();
        TextInputLayout usernameInputLayout = (TextInputLayout) findViewById(R.id.reg_username_input_layout);
        int widthDps = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenSize.widthDp - 50, getResources().getDisplayMetrics());
        usernameInputLayout.getLayoutParams().width = widthDps;
        linearLayout.addView(progressBarUsername);
        progressBarUsername.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        progressBarUsername.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
    }

    private void hideUsernameProgressbar() {
        // Mirrors hideEmailProgressBar. Listeners call it without checking first, so the parent
        // test keeps a hidden bar from being removed twice.
        if (progressBarUsername!=null && progressBarUsername.getParent()!=null) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.reg_username_layout);
            linearLayout.removeView(progressBarUsername);
            TextInputLayout usernameInputLayout = (TextInputLayout) findViewById(R.id.reg_username_input_layout);
            usernameInputLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /** ON REGISTER BUTTON CLICKED = on SEND REGISTRATION REQUEST */
    private View.OnClickListener onRegisterClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = RegistrationActivity.this.usernameInput.getText().toString();
            String firstName = RegistrationActivity.this.firstNameInput.getText().toString();
            String lastName = RegistrationActivity.this.lastNameInput.getText().toString();
            String email = RegistrationActivity.this.emailInput.getText().toString();
            String password = RegistrationActivity.this.passwordInput.getText().toString();
            String passwordConfirm = RegistrationActivity.this.confirmPasswordInput.getText().toString();
            // Looked up by spinner position, which relies on the adapter having been built from
            // model.countryList in the same order. The lookup runs even when the user never picked
            // a country.
            RegistrationModel.Country country = model.countryList.get(countrySpinner.getSelectedItemPosition());

            controller.params.put("data[login]", username);
            controller.params.put("data[name_first]", firstName);
            controller.params.put("data[name_last]", lastName);
            controller.params.put("data[email]", email);
            controller.params.put("data[password]", password);
            controller.params.put("data[password_confirm]", passwordConfirm);
            // The spinner's automatic first selection does not count, so a country id is sent only
            // after a real pick.
            if (CountrySpinnerCustomAdapter.isSelectedByUser)
                controller.params.put("data[country]", country.id);
            if (selectedBirthdate != null) {
                controller.params.put("data[birthdate_day]", String.valueOf(selectedBirthdate.get(Calendar.DAY_OF_MONTH)));
                // Calendar.MONTH is zero-based and is sent as stored, so March goes out as 2.
                controller.params.put("data[birthdate_month]", String.valueOf(selectedBirthdate.get(Calendar.MONTH)));
                controller.params.put("data[birthdate_year]", String.valueOf(selectedBirthdate.get(Calendar.YEAR)));
            }
            // The policy state is passed as a field of params rather than through put, alongside
            // the form data.
            controller.params.policyChecked = policyCheckbox.isChecked();
            // A partner code is sent only when the application model holds one.
            if (ApplicationContext.getInstance().applicationModel.partnerCode !=null)
                controller.params.put("data[partner_code]", ApplicationContext.getInstance().applicationModel.partnerCode);
            controller.tryRegister();
        }
    };

    private TextWatcher onPasswordChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs only while the password field has focus. A text shorter than
            // MIN_PASSWORD_LENGTH gets an error and a red tint and also disables the confirmation
            // field, so the confirmation can only be typed after a password long enough.
            if (RegistrationActivity.this.getCurrentFocus()==passwordInput) {
                Editable text = RegistrationActivity.this.passwordInput.getText();
                if (text.length() < RegistrationModel.MIN_PASSWORD_LENGTH) {
                    RegistrationActivity.this.passwordInput.setError(getString(R.string.reg_password_unvalid_length));
                    RegistrationActivity.this.passwordInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    confirmPasswordInput.setEnabled(false);
                }
                else {
                    RegistrationActivity.this.passwordInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccentGreen), PorterDuff.Mode.SRC_ATOP);
                    confirmPasswordInput.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher onConfirmPasswordChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Compares the two fields after every edit to the confirmation. For example, with
            // password "abc123", typing "abc" leaves the field red with an error, and finishing
            // "abc123" turns it green.
            if (RegistrationActivity.this.getCurrentFocus()==confirmPasswordInput) {
                String password = RegistrationActivity.this.passwordInput.getText().toString();
                String passwordConfirm= RegistrationActivity.this.confirmPasswordInput.getText().toString();
                if (!password.equals(passwordConfirm)) {
                    RegistrationActivity.this.confirmPasswordInput.requestFocus();
                    RegistrationActivity.this.confirmPasswordInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    RegistrationActivity.this.confirmPasswordInput.setError(getString(R.string.reg_password_doesnt_math));
                }
                else {
                    RegistrationActivity.this.confirmPasswordInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorAccentGreen), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    };

    private TextWatcher onEmailChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every keystroke in the focused email field is sent to the controller. Its answer
            // comes back as EMAIL_FORMAT_ERROR, EMAIL_ON_START_CHECK or EMAIL_ON_RESULT_CHECK.
            if (RegistrationActivity.this.getCurrentFocus()==emailInput) {
                controller.checkEmailValid(s.toString());
            }
        }
    };

    private TextWatcher onUsernameChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.log("beforeTextChanged!");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.log("onTextChanged!");
        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.log("afterTextChanged!");
            // Same flow as the email watcher, for the username. The answer comes back as one of
            // the USERNAME_ events registered in onCreate.
            if (RegistrationActivity.this.getCurrentFocus() == usernameInput) {
                controller.checkUsernameValid(s.toString());
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate. It leaves the screen the same way
        // a successful registration does.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getActivity() is cast to OnDateSetListener, so this fragment works only inside an activity
     * that implements it, as RegistrationActivity does.
     */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Default to nineteen years before today
            final Calendar c = Calendar.getInstance();
            // Starting one year past the age limit means accepting the initial date always passes
            // the 18-year check in onDateSet.
            int year = c.get(Calendar.YEAR) - 19;
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_DARK, (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
        }

    }
}
