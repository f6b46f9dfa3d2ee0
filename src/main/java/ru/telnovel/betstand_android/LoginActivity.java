/*
 * A login screen that sends the typed username and password to the application controller's
 * fastLogin, with one shared result listener. Submit clears the previous error and shows a
 * non-cancelable loader. Success closes the screen, a refusal shows the server's message under the
 * form, and a connection failure goes to the app-wide connection listener.
 */
package ru.telnovel.betstand_android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.telnovel.betstand_android.promise_transport.PromiseItem;

/**
 * Login screen. A successful login closes it; the lobby then checks the server state and shows
 * the account. A refused login shows the server's message here.
 */
public class LoginActivity extends BaseActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView errorText;

    private PromiseItem.PromiseListener onLoginResult = new PromiseItem.PromiseListener() {
        @Override
        public void onItemSuccess() {
            hidePreloader();
            finish();
        }

        @Override
        public void onItemFail(String errorMessage) {
            hidePreloader();
            errorText.setText(errorMessage);
        }

        @Override
        public void onConnectionFail(PromiseItem request) {
            // Every outcome hides the loader first, so it never stays up after a reply.
            hidePreloader();
            // The failed request is handed to the app-wide connection listener, and this screen
            // shows nothing itself.
            ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(request);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        errorText = (TextView) findViewById(R.id.login_error);
        findViewById(R.id.login_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the old error before sending means the text below the form always
                // belongs to the latest attempt.
                errorText.setText("");
                showPreloader(false);
                // The fields are sent exactly as typed, without trimming.
                ApplicationContext.getInstance().applicationController.fastLogin(
                        usernameInput.getText().toString(), passwordInput.getText().toString(), onLoginResult);
            }
        });
    }
}
