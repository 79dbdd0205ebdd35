/*
 * Edits a bitmap that the caller leaves in dataSingleton.editingBitmap, with editingOriginal kept
 * as the untouched version. Three tool buttons (blur, black bar, crop) each show their own view:
 * BlurView, BlackView or CropImageView. The plain ImageView imagev shows the committed result.
 * Switching tools or pressing done copies the open tool's bitmap back into editingBitmap, while
 * reset puts editingOriginal back. Save sets didEditBitmap and closes, and trash restores the
 * original and closes; the caller then reads the result from the singleton.
 */
package com.eldevex.envy.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.eldevex.envy.R;
import com.eldevex.envy.post.BlackView;
import com.eldevex.envy.post.BlurView;
import com.eldevex.envy.singleton.dataSingleton;
import com.theartofdev.edmodo.cropper.CropImageView;

public class EditBitmapActivity extends CustomFontActivity {

    @Override
    protected CustomFontActivity.TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour() {
        return CustomFontActivity.TOP_NAVBAR_BEHAVIOUR.BACK;
    }

    /**
     * Index order matters: 0 is blur, 1 is bar and 2 is crop, matching the switch cases in the
     * tool handler, updateMenu and done.
     */
    int[] menu = new int[] {R.id.blur, R.id.bar, R.id.crop};
    /**
     * -1 means no tool has been chosen; otherwise this is an index into menu.
     */
    int currentOption = -1;
    CropImageView cropImageView;
    BlackView blackView;
    BlurView blurView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bitmap);

        for(int i = 0; i < menu.length; i++) {
            // Copied into a final local because the anonymous listener can only capture
            // effectively final variables.
            final int finalI = i;
            findViewById(menu[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This commits the result of the option being left before switching. -1 (no
                    // option yet) skips the switch.
                    if(currentOption >= 0) {
                        switch(currentOption) {
                            case 0:
                                dataSingleton.getInstance().editingBitmap = blurView.mBitmap;
                                ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
                                break;
                            case 1:
                                dataSingleton.getInstance().editingBitmap = blackView.mBitmap;
                                ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
                                break;
                            case 2:
                                // Takes the area currently selected in the crop view as the new
                                // working bitmap.
                                dataSingleton.getInstance().editingBitmap = cropImageView.getCroppedImage();
                                ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
                                break;
                        }
                    }
                    // updateMenu then loads the just-committed bitmap into the new tool. For
                    // example, going from blur to crop commits the blurred bitmap at case 0, and
                    // the crop view then receives that blurred bitmap.
                    currentOption = finalI;
                    updateMenu();
                }
            });
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save does not copy the open tool's bitmap itself; in this class only switching
                // tools or done do that.
                dataSingleton.getInstance().didEditBitmap = true;
                finish();
            }
        });

        findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Puts the original back into the working slot, so the caller gets the untouched
                // image.
                dataSingleton.getInstance().editingBitmap = dataSingleton.getInstance().editingOriginal;
                finish();
            }
        });

        // These fields are assigned after the listeners above are set up; that works because the
        // handlers run only on later clicks.
        cropImageView = (CropImageView)findViewById(R.id.cropImageView);
        blackView = (BlackView)findViewById(R.id.imageblack);
        blurView = (BlurView)findViewById(R.id.imageblur);
        cropImageView.setImageBitmap(dataSingleton.getInstance().editingBitmap);
        ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
    }

    void updateMenu() {
        for(int i = 0; i < menu.length; i++) {
            // All tool buttons are dimmed to 0.6 and then the current one is set to full opacity;
            // with -1, all stay dimmed.
            findViewById(menu[i]).setAlpha(.6f);
        }
        if(currentOption >= 0)   findViewById(menu[currentOption]).setAlpha(1);

        // The result view is hidden whenever a tool opens; done and reset show it again.
        findViewById(R.id.imagev).setVisibility(View.GONE);
        switch(currentOption) {
            case 0:
                setFooter2();
                // The blur view gets the working bitmap itself, not a copy.
                blurView.mBitmap = dataSingleton.getInstance().editingBitmap;
                blurView.invalidate();
                cropImageView.setVisibility(View.GONE);
                findViewById(R.id.imageblack).setVisibility(View.GONE);
                findViewById(R.id.imageblur).setVisibility(View.VISIBLE);
                break;
            case 1:
                // The black-bar view gets a mutable ARGB_8888 copy, so its edits reach
                // editingBitmap only when they are committed.
                blackView.mBitmap = dataSingleton.getInstance().editingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                blackView.invalidate();
                cropImageView.setVisibility(View.GONE);
                setFooter2();
                findViewById(R.id.imageblur).setVisibility(View.GONE);
                findViewById(R.id.imageblack).setVisibility(View.VISIBLE);
                break;
            case 2:
                cropImageView.setImageBitmap(dataSingleton.getInstance().editingBitmap);
                cropImageView.setVisibility(View.VISIBLE);
                setFooter2();
                findViewById(R.id.imageblur).setVisibility(View.GONE);
                findViewById(R.id.imageblack).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Swaps footer1 for footer2 and binds reset and done each time a tool opens.
     * setOnClickListener replaces the earlier listener, so the handlers do not stack.
     */
    private void setFooter2() {
        findViewById(R.id.footer1).setVisibility(View.GONE);
        findViewById(R.id.footer2).setVisibility(View.VISIBLE);

        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // currentOption keeps its value, so the next tool switch still commits that tool's
                // bitmap, which reset has pointed back at the original.
                dataSingleton.getInstance().editingBitmap = dataSingleton.getInstance().editingOriginal;
                blurView.mBitmap = dataSingleton.getInstance().editingBitmap;
                blackView.mBitmap = dataSingleton.getInstance().editingBitmap;
                blackView.invalidate();
                blurView.invalidate();
                cropImageView.setImageBitmap(dataSingleton.getInstance().editingBitmap);
                ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
                findViewById(R.id.imageblack).setVisibility(View.GONE);
                findViewById(R.id.imageblur).setVisibility(View.GONE);
                findViewById(R.id.cropImageView).setVisibility(View.GONE);
                findViewById(R.id.imagev).setVisibility(View.VISIBLE);
                findViewById(R.id.footer1).setVisibility(View.VISIBLE);
                findViewById(R.id.footer2).setVisibility(View.GONE);
            }
        });

        // Closes the open tool and commits its bitmap, using the same cases as the tool-switch
        // handler.
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.imageblack).setVisibility(View.GONE);
                findViewById(R.id.imageblur).setVisibility(View.GONE);
                findViewById(R.id.cropImageView).setVisibility(View.GONE);
                findViewById(R.id.imagev).setVisibility(View.VISIBLE);
                findViewById(R.id.footer1).setVisibility(View.VISIBLE);
                findViewById(R.id.footer2).setVisibility(View.GONE);
                switch(currentOption) {
                    case 0:
                        dataSingleton.getInstance().editingBitmap = blurView.mBitmap;
                        ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
                        break;
                    case 1:
                        dataSingleton.getInstance().editingBitmap = blackView.mBitmap;
                        ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
                        break;
                    case 2:
                        dataSingleton.getInstance().editingBitmap = cropImageView.getCroppedImage();
                        ((ImageView)findViewById(R.id.imagev)).setImageBitmap(dataSingleton.getInstance().editingBitmap);
                        break;
                }
            }
        });
    }

    @Override
    protected String customNavbarText() {
        return null;
    }


}
