/*
 * Takes a category name typed into one text field and, when send is tapped, hands it to an email
 * app as the body of a message to support, then closes the screen. The top bar shows a back button
 * and its own title, and the bottom menu bar is hidden.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.eldevex.envy.R;

/**
 * Lets the user suggest a missing category. The suggestion goes to support by email, the same
 * support address the post menu uses.
 */
public class SuggestCategory extends CustomFontActivity {

    private EditText mCategory;

    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return CustomFontActivity.TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    @Override
    protected String customNavbarText() {
        return "SUGGEST A CATEGORY";
    }

    @Override
    protected boolean showBottomMenuBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_category);

        mCategory = (EditText) findViewById(R.id.category);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Surrounding spaces are trimmed first, so input of only spaces counts as empty
                // and shows the dialog instead of starting an email.
                String category = mCategory.getText().toString().trim();
                if (category.length() == 0) {
                    simpleDialog("Please enter a category");
                    return;
                }
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                email.putExtra(Intent.EXTRA_SUBJECT, "Category suggestion");
                email.putExtra(Intent.EXTRA_TEXT, category);
                startActivity(Intent.createChooser(email, "Send email..."));
                // The screen closes as soon as the chooser is launched, without knowing whether
                // the email was actually sent.
                finish();
            }
        });
    }
}
