/*
 * Drives the invite-friends screen under Robolectric against a fake contacts provider that is
 * registered before each test. The Contacts provider answers the aggregate-contacts query from the
 * CONTACTS table and answers per-contact email or phone queries with matching rows. It also serves
 * a generated PNG for the one contact with a photo URI. The main test signs in through TestData,
 * opens the screen from the feed and checks the letter-headed rows and the search filter. It then
 * uses pick and started to choose an entry in the chooser dialog and capture the SMS or email
 * intent, and finally stops the server to reach the error dialog.
 */
package com.eldevex.envy.activities;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.eldevex.envy.AppTestBase;
import com.eldevex.envy.R;
import com.eldevex.envy.TestData;
import com.eldevex.envy.contacts.CircularContactView;
import com.eldevex.envy.contacts.PinnedHeaderListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.eldevex.envy.activities.ProfileActivityTest.dialogText;
import static com.eldevex.envy.activities.ProfileActivityTest.home;
import static com.eldevex.envy.activities.ProfileActivityTest.open;
import static com.eldevex.envy.activities.ProfileActivityTest.row;
import static com.eldevex.envy.activities.ProfileActivityTest.tapDialogButton;
import static com.eldevex.envy.activities.ProfileActivityTest.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Invite friends: the contacts with letter headers and search; invite by email and by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteFriendsActivityTest extends AppTestBase {

  /** The device's contacts, as the contacts provider serves them: id, name, email, phone. */
  static final String[][] CONTACTS = {
      {"1", "Alice Smith", "alice@example.com", null},
      {"2", "bob Jones", null, "(555) 123-4567"},
      {"3", "Anna Lee", "anna@example.com", "555 987"},
      {"4", "Zed", null, null},
  };

  /** The contacts provider: aggregate contacts, their email and phone rows, and Alice's photo. */
  public static class Contacts extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // The aggregate query fills each row positionally as id, lookup key ("lookup" plus id), name
      // and photo URI, so the caller's projection must name exactly four columns in that order;
      // MatrixCursor.addRow rejects an array whose length differs from the column count.
      if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] c : CONTACTS) {
          // Only contact "1" gets a photo URI, which the screen later opens through openFile
          // below; every other contact gets null.
          String photo = c[0].equals("1") ? "content://com.android.contacts/contacts/1/photo" : null;
          cursor.addRow(new Object[] {Long.parseLong(c[0]), "lookup" + c[0], c[1], photo});
        }
        return cursor;
      }
      // Any URI other than the aggregate one counts as a data query: the Email content URI reads
      // column 2 and everything else reads column 3, the phone.
      int column = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? 2 : 3;
      // The column names are fixed and do not follow the requested projection.
      MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", ContactsContract.Data.DATA1});
      for (String[] c : CONTACTS) {
        // args[0] must carry the contact id, so a query without selection arguments fails here. A
        // null value adds no row: contact "4" yields empty cursors for both kinds, and contact "2"
        // yields only a phone row.
        if (c[0].equals(args[0]) && c[column] != null) {
          cursor.addRow(new Object[] {c[0], c[column]});
        }
      }
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The URI and mode are ignored. Each call rewrites one 80x80 solid green PNG in the cache
      // directory and hands it back read-only, so the photo always decodes the same way.
      File file = new File(getContext().getCacheDir(), "alice.png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        Bitmap photo = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (IOException e) {
        // openFile may only throw FileNotFoundException, so a write failure is rethrown as one and
        // keeps its message.
        throw new FileNotFoundException(e.toString());
      }
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Read only.
    @Override public String getType(Uri uri) { return null; }
    /**
     * The three write operations change nothing and report null or zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Before
  public void freshApp() {
    // Registering under ContactsContract.AUTHORITY routes the screen's ContentResolver calls to
    // Contacts. It has to happen before the activity starts, because the screen queries contacts
    // when it opens.
    ProviderInfo info = new ProviderInfo();
    info.authority = ContactsContract.AUTHORITY;
    Robolectric.buildContentProvider(Contacts.class).create(info);
  }

  /**
   * Scans the latest dialog's list for an item whose toString equals the entry and taps it. Only
   * the newest dialog is searched, and a missing entry fails the test with AssertionError.
   */
  static void pick(String entry) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = dialog.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      if (items.getItemAtPosition(i).toString().equals(entry)) {
        tapRow(items, i);
        return;
      }
    }
    throw new AssertionError("no entry " + entry);
  }

  /** Waits for the screen to start an activity with the action; returns its intent. */
  static Intent started(android.app.Activity activity, String action) {
    // peekNextStartedActivity leaves the queue untouched, so the wait keeps going while the head
    // intent is missing or has another action; getNextStartedActivity then removes that same
    // intent.
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
        && action.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void contactsWithHeadersSearchAndInvitesByEmailAndSms() {
    // A second user's post keeps the feed from being empty, and the permission grant means the
    // screen reads contacts without asking.
    TestData data = new TestData(server.origin());
    String carl = data.register("carl@example.com", "Carl");
    data.post(carl, data.place(carl, "Pizza Place", 37.0, -122.0), "c5", "Great pizza");
    data.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    MainActivity main = home();

    // Feed row 1 leads to the invite screen, which open then expects.
    row((ListView) main.findViewById(R.id.feed), 1).performClick();
    InviteFriendsActivity invite = open(main, InviteFriendsActivity.class);
    PinnedHeaderListView list = invite.findViewById(R.id.friendslistview);
    // Three rows appear, and the contact with neither email nor phone is absent.
    waitFor(() -> list.getChildCount() == 3);
    CircularContactView alice = row(list, 0).findViewById(R.id.listview_item__friendPhotoImageView);
    // Hiding the circle's text means the provider's photo has loaded for the first contact.
    waitFor(() -> !alice.getTextView().isShown());
    // The first contact shows its section letter and name only, because its photo replaced the
    // initial. The second is under the same "A" section and so shows only its initial. The
    // lowercase "bob" row is grouped under "B" and shows both header and initial.
    assertEquals("A\nAlice Smith\n", visibleText(row(list, 0)));
    assertEquals("A\nAnna Lee\n", visibleText(row(list, 1)));
    assertEquals("B\nB\nbob Jones\n", visibleText(row(list, 2)));

    ((SearchView) invite.findViewById(R.id.search)).setQuery("BO", false);
    waitFor(() -> list.getChildCount() == 1);
    assertEquals("B\nbob Jones\n", visibleText(row(list, 0)));
    tapRow(list, 0);
    // The chosen phone "(555) 123-4567" arrives as address "5551234567", with every non-digit
    // dropped.
    pick("(555) 123-4567");
    Intent sms = started(invite, Intent.ACTION_VIEW);
    assertEquals("vnd.android-dir/mms-sms", sms.getType());
    assertEquals("5551234567", sms.getStringExtra("address"));
    assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches(
        "Hi bob Jones, Ann invites you to join Envy.\nhttp://127.0.0.1:\\d+/invite/\\w+"));

    ((SearchView) invite.findViewById(R.id.search)).setQuery("", false);
    waitFor(() -> list.getChildCount() == 3);
    tapRow(list, 1);
    assertEquals("Anna Lee\nanna@example.com\n555 987\n", dialogText());
    pick("anna@example.com");
    Intent mail = started(invite, Intent.ACTION_SEND);
    assertArrayEquals(new String[] {"anna@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi Anna Lee, Ann invites you to join Envy.\nhttp://"));
    // The address's MD5, each byte as two hex digits.
    assertTrue(server.log().toString().contains(" by Email to 6b56db1f84a3997b902509d3fbf0a306"));

    // With the server stopped, both the email and the SMS invite fail with the same retry message;
    // the first dialog is dismissed with its positive button before the second row is tapped.
    server.stop();
    tapRow(list, 1);
    pick("anna@example.com");
    waitFor(() -> dialogText().equals("Please try again later\nOK\n"));
    tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    tapRow(list, 2);
    pick("(555) 123-4567");
    waitFor(() -> dialogText().equals("Please try again later\nOK\n"));
  }

  @Test
  public void deniedContactsPermissionClosesTheScreen() {
    // Without a granted permission, setup asks for READ_CONTACTS, and a denied answer makes the
    // screen finish.
    InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
    String[] asked = shadowOf(invite).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked);
    invite.onRequestPermissionsResult(41, asked, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(invite.isFinishing());
  }
}
