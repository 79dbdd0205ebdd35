package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the PickImage library (com.vansuita.pickimage), which no registry serves here.
 * A headless fragment: once shown, it asks the system for an image (ACTION_GET_CONTENT,
 * "image/*"), decodes what comes back, writes it as a JPEG into the cache folder for
 * PickResult.getPath(), and hands the result, on the UI thread, to the listener set, else to the
 * host activity when that implements IPickResult. A cancel goes to IPickCancel the same way.
 */
public class PickImageDialog extends Fragment {

  private static final String TAG = "PickImageDialog";
  private static final int REQUEST_PICK = 1;

  private IPickResult onPickResult;
  private IPickCancel onPickCancel;

  public static PickImageDialog build(PickSetup setup) {
    return new PickImageDialog();
  }

  public PickImageDialog setOnPickResult(IPickResult onPickResult) {
    this.onPickResult = onPickResult;
    return this;
  }

  public PickImageDialog setOnPickCancel(IPickCancel onPickCancel) {
    this.onPickCancel = onPickCancel;
    return this;
  }

  public PickImageDialog show(FragmentActivity activity) {
    return show(activity.getSupportFragmentManager());
  }

  public PickImageDialog show(FragmentManager manager) {
    manager.beginTransaction().add(this, TAG).commit();
    return this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fragment restored with a recreated host is still waiting for its answer.
    if (savedInstanceState == null) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      startActivityForResult(intent, REQUEST_PICK);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Activity host = getActivity();
    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
      PickResult result = read(data.getData());
      IPickResult listener = onPickResult;
      if (listener == null && host instanceof IPickResult) {
        listener = (IPickResult) host;
      }
      if (listener != null) {
        listener.onPickResult(result);
      }
    } else {
      IPickCancel listener = onPickCancel;
      if (listener == null && host instanceof IPickCancel) {
        listener = (IPickCancel) host;
      }
      if (listener != null) {
        listener.onCancelClick();
      }
    }
    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
  }

  private PickResult read(Uri uri) {
    try {
      Bitmap bitmap;
      try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
        bitmap = BitmapFactory.decodeStream(in);
      }
      if (bitmap == null) {
        return new PickResult(null, null, new IOException("The picked file is not an image"));
      }
      File file = new File(getContext().getCacheDir(), "pickimage.jpg");
      try (OutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      return new PickResult(bitmap, file.getAbsolutePath(), null);
    } catch (IOException e) {
      return new PickResult(null, null, e);
    }
  }
}
