package com.eldevex.envy.activities;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.onboarding.OnboardingIntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Launch routing (job 1).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

  @Test
  public void startsOnOnboardingWithoutAToken() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> true);
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_0") instanceof OnboardingIntroFragment);
    assertTrue(visibleText(activity.getWindow().getDecorView()).contains("Terms of Use"));
  }
}
