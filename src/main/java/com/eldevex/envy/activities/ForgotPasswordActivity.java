/*
 * Runs a two-step password reset for the address in the "email" extra. onCreate asks for a reset
 * code at once, or finishes if there is no address. The user then enters the code and a new
 * password, and resetPasswordClicked sends the final request. On success the password is returned
 * under "new_password" with RESULT_OK. Failures in the first step close the screen, while a failed
 * final step with a message keeps it open; back is disabled.
 */
package com.eldevex.envy.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.models.internal.PasswordResetResponse;

public class ForgotPasswordActivity extends CustomFontActivity {
    private String mEmail;
    // The password sent with the last reset, handed back to the caller once it is set.
    private String mNewPassword;

    @Override
    protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return null;
    }

    @Override
    protected String customNavbarText() {
        return null;
    }

    @Override
    protected boolean showTopNavbar() {
        return false;
    }

    @Override
    protected boolean showBottomMenuBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        // Starting from an empty string lets a missing extra fall through to finish() below; a
        // null extra is caught by the same check.
        mEmail = "";

        if (getIntent() != null && getIntent().hasExtra("email")) {
            mEmail = getIntent().getStringExtra("email");
        }

        if (mEmail != null && mEmail.length() > 0) {
            getDataProvider().initPasswordReset(this, mEmail, initPasswordResetResponse);
        }
        else finish();
    }

    private HttpResponse<PasswordResetResponse> initPasswordResetResponse = new HttpResponse<PasswordResetResponse>() {
        @Override
        public void onSuccess(PasswordResetResponse item) {
            // Success only shows a notice, and the screen stays open for code entry.
            if (item != null && item.success) {
                simpleDialog(getString(R.string.Please_check_your_email_for_reset_instructions));
            }
            else {
                if (item != null && item.message != null) {
                    simpleDialog("Error", item.message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                else {
                    finish();
                }
            }
        }

        @Override
        public void onError(final String error) {
            // The base error handling runs first; then a non-empty error shows a dialog that
            // closes the screen when dismissed, and a null or empty error closes it straight away.
            ForgotPasswordActivity.this.onError(error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideIndicator();

                    if (error != null && error.length() > 0) {
                        simpleDialog("Error", error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                    else finish();
                }
            });
        }
    };

    private HttpResponse<PasswordResetResponse> finalizePasswordResetResponse = new HttpResponse<PasswordResetResponse>() {
        @Override
        public void onSuccess(PasswordResetResponse item) {
            if (item != null && item.success) {
                Intent intent = new Intent();
                // mNewPassword holds the value captured in resetPasswordClicked just before the
                // request.
                intent.putExtra("new_password", mNewPassword);
                setResult(RESULT_OK, intent);
                finish();
            }
            else {
                if (item != null && item.message != null) {
                    // The message is shown without finishing, so the user can change the code or
                    // password and submit again.
                    simpleDialog("Error", item.message);
                }
                else finish();
            }
        }

        @Override
        public void onError(String error) {
            ForgotPasswordActivity.this.onError(error);
        }
    };

    @Override
    public void onBackPressed() {
    }

    public void resetPasswordClicked(View v) {
        TextView codeT = findViewById(R.id.code);
        TextView newPasswordT = findViewById(R.id.new_password);

        // A null view or null text becomes "", so the length check below treats missing and blank
        // fields alike.
        String code = codeT != null && codeT.getText() != null ? codeT.getText().toString() : "";
        String newPw = newPasswordT != null && newPasswordT.getText() != null ? newPasswordT.getText().toString() : "";

        if (code.length() != 0 && newPw.length() != 0) {
            mNewPassword = newPw;
            getDataProvider().finalizePasswordReset(this, mEmail, newPw, code, finalizePasswordResetResponse);
        }
        else simpleDialog(getString(R.string.Please_fill_out_all_fields));
    }

    public void cancelClicked(View v) {
        // The listener passed here closes the screen without a result being set.
        simpleDialogYesNo(getString(R.string.Warning), getString(R.string.Are_you_really_sure_you_want_to_abort_reset_password_process), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
