/*
 * Follows a flag through the screens: TestData makes Bob's post and signs Ann in, and the test
 * goes from the feed row to the detail, its menu and FlagActivity. ProfileActivityTest's open
 * builds each next screen. The info button must start a mail chooser and leave the screen open.
 * Sending the flag must close it, and the server log must record the post and Ann's id.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.widget.ListView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.eldevex.envy.activities.ProfileActivityTest.home;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Flag a post: post detail, its menu, the flag screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagActivityTest extends AppTestBase {

  @Test
  public void flagAPostFromItsMenu() {
    TestData data = new TestData(server.origin());
    String bob = data.register("bob@example.com", "Bob");
    String post = data.post(bob, data.place(bob, "Pizza Place", 37.0, -122.0), "c5", "Great pizza");
    // signIn returns the id the server gave Ann, which the log line at the end must name.
    String ann = data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    MainActivity main = home();

    tapRow((ListView) main.findViewById(R.id.feed), 2);
    PostDetailActivity detail = open(main, PostDetailActivity.class);
    detail.findViewById(R.id.menu).performClick();
    DetailPopupActivity menu = open(detail, DetailPopupActivity.class);
    menu.findViewById(R.id.flag).performClick();
    // Tapping flag closes the menu as it starts the flag screen.
    assertTrue(menu.isFinishing());
    FlagActivity flag = open(menu, FlagActivity.class);

    flag.findViewById(R.id.info).performClick();
    Intent chooser = shadowOf(flag).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
    assertFalse(flag.isFinishing());

    flag.findViewById(R.id.flagpost).performClick();
    // The flag goes to the server, so the close is awaited before reading the log.
    waitFor(flag::isFinishing);
    assertTrue(server.log().contains("post " + post + " flagged by " + ann));
  }
}
