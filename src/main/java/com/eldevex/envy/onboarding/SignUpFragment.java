/*
 * Sign-up form of onboarding: collects email, password, name, a gender choice and an account type,
 * registers through the data provider, and opens MainActivity in a new task on success. Gender and
 * type are held as small indexes that the tap listeners set. setGenderSelection and
 * setTypeSelection mirror those indexes by bolding the matching label, and signup converts them to
 * the strings it sends. baseInit must run after _view is inflated, since every method here looks
 * up views through it.
 */
package com.eldevex.envy.onboarding;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.activities.MainActivity;
import com.eldevex.envy.data.HttpResponse;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.models.UserEntity;
import com.eldevex.envy.utils.TextUtils;

public class SignUpFragment extends BaseFragment {

  /**
   * Root of the inflated layout, set in onCreateView and used by all later view lookups.
   */
  View _view;
  /**
   * 0, 1 or 2 for the gender1, gender2 and gender3 labels; starts at 0.
   */
  int genderSelection = 0;
  /**
   * 0 for type1, 1 for type2; starts at 0, which signup sends as "Personal".
   */
  int typeSelection = 0;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    _view = inflater.inflate(R.layout.fragment_sign_up, container, false);
    baseInit();
    return _view;
  }

  void goHome() {
    Intent i = new Intent(getActivity(), MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
  }

  private void baseInit() {
    //signup
    _view.findViewById(R.id.postsignup).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signup();
      }
    });

    //terms
    _view.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/end-user-license-agreement/"));
        startActivity(browserIntent);
      }
    });

    //gender
    _view.findViewById(R.id.gender1).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        genderSelection = 0;
        setGenderSelection();
      }
    });
    _view.findViewById(R.id.gender2).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        genderSelection = 1;
        setGenderSelection();
      }
    });
    _view.findViewById(R.id.gender3).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        genderSelection = 2;
        setGenderSelection();
      }
    });

    //type
    _view.findViewById(R.id.type1).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        typeSelection = 0;
        setTypeSelection();
      }
    });
    _view.findViewById(R.id.type2).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        typeSelection = 1;
        setTypeSelection();
      }
    });

    // Applying both once at the end bolds the default choices before any tap.
    setGenderSelection();
    setTypeSelection();
  }

  void signup() {

    CheckBox checkbox = (CheckBox)_view.findViewById(R.id.checkbox);
    if(!checkbox.isChecked()){
      simpleDialog("You must read and accept the Terms of Use to continue");
      return;
    }

    String email = ((TextView)_view.findViewById(R.id.email)).getText().toString();
    String password = ((TextView)_view.findViewById(R.id.password)).getText().toString();
    String name = ((TextView)_view.findViewById(R.id.name)).getText().toString();

    // Index 0 maps to "Male", 1 to "Female", and 2 leaves gender as the empty string, so tapping
    // gender3 sends "".
    String gender = "";
    if(genderSelection == 1) {
      gender = "Female";
    } else if(genderSelection == 0) {
      gender = "Male";
    }

    String type = "Personal";
    if(typeSelection == 1) {
      type = "Business";
    }

    // The name is not checked, so an empty name is still passed to register.
    if(email.length() == 0 || password.length() == 0) {
      simpleDialog("Please fill out all fields");
      return;
    }

    if(!TextUtils.isValidEmail(email)) {
      simpleDialog("Email is invalid.");
      return;
    }

    showIndicator();

    getDataProvider().register(getContext(), email, name, gender, type, password, new HttpResponse<UserEntity>() {
      @Override
      public void onSuccess(UserEntity response) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // goHome clears the task, so this form and the login screen are gone once registration
            // succeeds.
            goHome();
          }
        });
      }

      @Override
      public void onError(String message) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideIndicator();
            // The server message decides only whether a dialog appears; the text shown is always
            // the fixed retry message.
            if(message != null) {
              simpleDialog("Please try again later");
            }
          }
        });
      }
    });
  }

  /**
   * Resets all three labels to normal before bolding one, so exactly one is bold for an index from
   * 0 to 2 and none for any other value.
   */
  private void setGenderSelection() {
    ((TextView)_view.findViewById(R.id.gender1)).setTypeface(null,Typeface.NORMAL);
    ((TextView)_view.findViewById(R.id.gender2)).setTypeface(null,Typeface.NORMAL);
    ((TextView)_view.findViewById(R.id.gender3)).setTypeface(null,Typeface.NORMAL);
    switch (genderSelection) {
      case 0: {
        ((TextView)_view.findViewById(R.id.gender1)).setTypeface(null,Typeface.BOLD);
        break;
      }
      case 1: {
        ((TextView)_view.findViewById(R.id.gender2)).setTypeface(null,Typeface.BOLD);
        break;
      }
      case 2: {
        ((TextView)_view.findViewById(R.id.gender3)).setTypeface(null,Typeface.BOLD);
        break;
      }
    }
  }

  /**
   * Same pattern for the two type labels: index 0 bolds type1 and index 1 bolds type2.
   */
  private void setTypeSelection() {
    ((TextView)_view.findViewById(R.id.type1)).setTypeface(null,Typeface.NORMAL);
    ((TextView)_view.findViewById(R.id.type2)).setTypeface(null,Typeface.NORMAL);
    switch (typeSelection) {
      case 0: {
        ((TextView)_view.findViewById(R.id.type1)).setTypeface(null,Typeface.BOLD);
        break;
      }
      case 1: {
        ((TextView)_view.findViewById(R.id.type2)).setTypeface(null,Typeface.BOLD);
        break;
      }
    }
  }
}
