/*
 * Login screen of onboarding: wires buttons for email login, Facebook login, password recovery,
 * terms and sign-up, and sends the user to MainActivity in a new task once login succeeds. Every
 * login path first requires the terms checkbox, then calls the data provider, whose callbacks
 * switch to the UI thread before touching views or dialogs. Password recovery runs
 * ForgotPasswordActivity for a result, and a returned new password is put into the password field
 * and logged in straight away. Facebook login needs the host activity to be MainActivity, whose
 * callback manager receives the Facebook result.
 */
package com.eldevex.envy.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.eldevex.envy.R;
import com.eldevex.envy.activities.ForgotPasswordActivity;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.utils.TextUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class OnboardingIntroFragment extends BaseFragment {

  /**
   * Matches the ForgotPasswordActivity result in onActivityResult; other request codes go to the
   * superclass.
   */
  private static final int RESET_PASSWORD_REQUEST_CODE = 111;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_onboarding_intro, container, false);
    baseInit(view);
    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == RESET_PASSWORD_REQUEST_CODE) {
      // Only an OK result that carries "new_password" does anything; a cancelled reset leaves the
      // form as it was.
      if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("new_password")) {
        String password = data.getStringExtra("new_password");
        if (password != null && getView() != null) {
          TextView passwordV = (TextView)getView().findViewById(R.id.password);
          passwordV.setText(password);
          // loginUser re-reads both fields, so the automatic login uses the new password with
          // whatever email is in the form, and it still checks the terms box.
          loginUser();
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Listeners are attached once per inflated view; each handler reads the form fields only when
   * clicked.
   */
  private void baseInit(View view) {
    if(view == null) {
      return;
    }

    //facebook
    view.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginWithFacebook();
      }
    });

    //forgot
    view.findViewById(R.id.forgot_password_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        forgotPassword();
      }
    });

    //terms
    view.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/end-user-license-agreement/"));
        startActivity(browserIntent);
      }
    });

    //login
    view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginUser();
      }
    });

    //signup
    view.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard();
        // The keyboard is hidden before the swap so it does not stay open over the sign-up form.
        // That form goes on the back stack, so Back returns here.
        replaceFragmentAddBackstack(new SignUpFragment());
      }
    });

  }

  private void loginUser() {
    if(getView() == null) {
      return;
    }

    // Checks run in this order: terms box, empty fields, email format. The first failure shows its
    // dialog and stops, so one tap shows at most one message.
    String email = ((TextView)getView().findViewById(R.id.email)).getText().toString();

    CheckBox checkbox = (CheckBox)getView().findViewById(R.id.checkbox);
    if(!checkbox.isChecked()){
      simpleDialog("You must read and accept the Terms of Use to continue");
      return;
    }

    String password = ((TextView)getView().findViewById(R.id.password)).getText().toString();
    if(email.length() == 0 || password.length() == 0) {
      simpleDialog("Invalid login credentials");
      return;
    }

    if(!TextUtils.isValidEmail(email)) {
      simpleDialog("Email is invalid.");
      return;
    }

    // The indicator stays up until a callback hides it on the UI thread.
    showIndicator();

    getDataProvider().login(getContext(), email, password, new HttpResponse<UserEntity>() {
      @Override
      public void onSuccess(UserEntity response) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideIndicator();
            goHome();
          }
        });
      }

      @Override
      public void onError(final String message) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideIndicator();
            if(message != null) {
              simpleDialog(message);
            }
          }
        });
      }
    });
  }

  void goHome() {
    Intent i = new Intent(getActivity(), MainActivity.class);
    // CLEAR_TASK together with NEW_TASK empties the current task, so Back from MainActivity cannot
    // return to onboarding.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
  }

  void loginWithFacebook(String facebook_user_id, String facebook_access_token) {
    showIndicator();
    // Passes the Facebook user id and access token to the data provider. On success it goes home;
    // on error it hides the indicator and shows the server message if there is one.
    getDataProvider().loginWithFacebook(getContext(), facebook_user_id, facebook_access_token, new HttpResponse<UserEntity>() {
      @Override
      public void onSuccess(final UserEntity response) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            goHome();
          }
        });
      }

      @Override
      public void onError(final String message) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideIndicator();
            if (message != null) {
              simpleDialog(message);
            }
          }
        });
      }
    });
  }

  private void forgotPassword() {
    if(getView() == null) {
      return;
    }

    CheckBox checkbox = (CheckBox)getView().findViewById(R.id.checkbox);
    if(!checkbox.isChecked()){
      simpleDialog("You must read and accept the Terms of Use to continue");
      return;
    }

    TextView emailView = (TextView)getView().findViewById(R.id.email);

    String email = "";
    if(emailView != null && emailView.getText() != null) {
      email = emailView.getText().toString();
    }

    if(email.length() == 0) {
      simpleDialog(getString(R.string.Please_fill_out_email_field));
      return;
    }

    Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
    i.putExtra("email",email);
    startActivityForResult(i, RESET_PASSWORD_REQUEST_CODE);
  }

  private void loginWithFacebook() {
    // With no view the terms dialog is also shown, because the checkbox cannot be read.
    if(getView() == null || !((CheckBox)getView().findViewById(R.id.checkbox)).isChecked()){
      simpleDialog("You must read and accept the Terms of Use to continue");
      return;
    }

    // WEB_VIEW_ONLY keeps the Facebook login inside a web dialog rather than handing it to another
    // app.
    LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
    LoginManager.getInstance().registerCallback(((MainActivity)getActivity()).mCallbackManager, new FacebookCallback<LoginResult>() {

      @Override
      public void onSuccess(LoginResult loginResult) {
        // After Facebook login, the Graph "me" request supplies the user id; the email is only
        // logged. If the Graph response has an error, nothing further happens and no dialog is
        // shown.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
          @Override
          public void onCompleted(JSONObject object, GraphResponse response) {
            if (response.getError() == null) {
              String email = object.optString("email");
              String facebook_user_id = object.optString("id");
              Log.w("", "email:" + email);
              Log.w("", "id:" + facebook_user_id);
              // sign in with the Facebook user id and access token
              loginWithFacebook(facebook_user_id, loginResult.getAccessToken().getToken());
            }
          }
        });
        request.executeAsync();
      }

      @Override
      public void onCancel() {
        Log.w("", "canceled");
      }

      @Override
      public void onError(FacebookException e) {
        Log.w("", e.toString());
      }
    });

    // The callback must be registered before this call, since the login result reaches it through
    // MainActivity's callback manager.
    LoginManager.getInstance().logInWithReadPermissions(this.getActivity(), Arrays.asList("email", "public_profile"));
  }
}
