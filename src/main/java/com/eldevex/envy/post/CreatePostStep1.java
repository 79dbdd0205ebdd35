/*
 * Lets the user fill three square image slots for a new post, from the camera preview or the
 * gallery, then passes the filled slots to the next step. Both sources crop to a centred square
 * with getSquare, store the result in bitmaps at activeThumb, show that slot's edit icon and move
 * activeThumb on, stopping at the last slot. Editing hands a slot's bitmap to EditBitmapActivity
 * through dataSingleton, and onStart copies dataSingleton.editingBitmap back into slot editedThumb
 * when didEditBitmap is set. Next copies the non-null slots, in slot order, into
 * dataSingleton.postBitmaps and opens CreatePostStep2. The camera is started in onStart, or once
 * permission is granted, and stopped in onStop.
 */
package com.eldevex.envy.post;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eldevex.envy.R;
import com.eldevex.envy.activities.EditBitmapActivity;
import com.eldevex.envy.fragments.BaseFragment;
import com.eldevex.envy.singleton.dataSingleton;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;
import com.wonderkiln.camerakit.CameraListener;
import com.wonderkiln.camerakit.CameraView;

public class CreatePostStep1 extends BaseFragment {

    CameraView camera;
    CameraListener listener;
    View view;
    /**
     * Slot that the next camera or gallery picture fills, from 0 to 2; setActiveThumbs highlights
     * it, and only a capture, a pick or a tap on a slot container changes it.
     */
    int activeThumb = 0;
    /** Index of the slot whose edit icon opened the editor. */
    int editedThumb = 0;
    /**
     * The three id arrays are parallel: index x names the container, the image and the edit icon
     * of slot x, and matches bitmaps at x.
     */
    int[] thumbHolders = new int[]{R.id.container1, R.id.container2, R.id.container3};
    int[] thumbIds = new int[]{R.id.thumb1, R.id.thumb2, R.id.thumb3};
    int[] thumbEdit = new int[]{R.id.edit1, R.id.edit2, R.id.edit3};
    String [] paths = new String []{"", "", ""};
    /**
     * Picture held by each slot, null while the slot is empty; Next skips the null entries and
     * onStart redraws only the non-null ones.
     */
    Bitmap[] bitmaps = new Bitmap[]{null, null, null};
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_create_post_step1, container, false);
        view.findViewById(R.id.takepic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picture does not come back from this call; it arrives later in the
                // listener's onPictureTaken.
                if(hasCameraPermission() && camera !=null){
                    camera.captureImage();

                }
                else{
                    askForCameraPermission();
                }
            }
        });

        hideKeyboard();
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean bitmapsExist = false;
                // Cleared first so the list holds only the current slots, with gaps closed up:
                // with slots 0 and 2 filled, postBitmaps gets two entries, slot 0's at index 0 and
                // slot 2's at index 1.
                dataSingleton.getInstance().postBitmaps.clear();
                for(int x=0; x<bitmaps.length; x++){
                    if(bitmaps[x]!=null){
                        bitmapsExist = true;
                        dataSingleton.getInstance().postBitmaps.add(bitmaps[x]);
                    }
                }
                if(bitmapsExist){
                    replaceFragmentAddBackstack(new CreatePostStep2());
                }
                else{
                    simpleDialog("Please add at least one image");
                }
            }
        });

        view.findViewById(R.id.library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickSetup setup = new PickSetup()
                        .setPickTypes(EPickType.GALLERY);

                PickImageDialog.build(setup)
                        .setOnPickResult(new IPickResult() {
                            @Override
                            public void onPickResult(PickResult r) {
                                // A pick that reports an error leaves every slot and activeThumb
                                // as they were.
                                if(r.getError() == null){
                                    Bitmap bitmap = getSquare(r.getBitmap());

                                    ImageView imageView = (ImageView) CreatePostStep1.this.view.findViewById(thumbIds[activeThumb]);
                                    imageView.setImageBitmap(bitmap);

                                    CreatePostStep1.this.view.findViewById(thumbEdit[activeThumb]).setVisibility(View.VISIBLE);
                                    bitmaps[activeThumb] = bitmap;
                                    dataSingleton.getInstance().editingBitmap = bitmap;
                                    // The index stops at 2, so once the last slot is filled each
                                    // further pick replaces slot 2 until the user taps another
                                    // slot.
                                    if(activeThumb<2){
                                        activeThumb++;
                                    }
                                    setActiveThumbs();
                                }

                            }
                        })
                        .setOnPickCancel(new IPickCancel() {
                            @Override
                            public void onCancelClick() {
                                //clicked cancel button.
                            }
                        }).show(getFragmentManager());
            }
        });

        // finalI is a fresh copy on each pass, so each container's listener selects its own slot
        // and not the loop's last value.
        for(int x=0; x<thumbHolders.length; x++){
            final int finalI = x;
            view.findViewById(thumbHolders[x]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeThumb = finalI;
                    setActiveThumbs();
                }
            });
        }
        // initCamera sets camera and listener, which onStart and onRequestPermissionsResult then
        // use to start the preview.
        initCamera();
        setActiveThumbs();
        return view;
    }


    @Override
    public void onStart(){
        super.onStart();
        // Without permission the preview is not started here; onRequestPermissionsResult starts it
        // once the request is granted.
        if(hasCameraPermission()){
            if(camera !=null){
                camera.start();
                camera.setCameraListener(listener);
            }

        }
        else{
            askForCameraPermission();
        }
        // Redraws each slot from its own picture, so an empty slot stays empty.
        for(int x = 0; x < bitmaps.length; x++){
            if(bitmaps[x] == null){
                continue;
            }
            view.findViewById(thumbHolders[x]).setVisibility(View.VISIBLE);
            view.findViewById(thumbEdit[x]).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(thumbIds[x])).setImageBitmap(bitmaps[x]);
        }
        hideKeyboard();

        // The flag is cleared before use, so an edited bitmap is applied to the edited slot only
        // once.
        if(dataSingleton.getInstance().didEditBitmap){
            dataSingleton.getInstance().didEditBitmap = false;
            ((ImageView)view.findViewById(thumbIds[editedThumb])).setImageBitmap(dataSingleton.getInstance().editingBitmap);
            view.findViewById(thumbEdit[editedThumb]).setVisibility(View.VISIBLE);
            bitmaps[editedThumb] = dataSingleton.getInstance().editingBitmap;
        }

    }


    @Override
    public void onStop() {
        // Stopped before super.onStop so the preview does not keep running while the fragment is
        // not visible.
        if(camera!=null){
            camera.stop();
        }
        super.onStop();
    }

    /**
     * Clears the border on all three containers, then borders only activeThumb; it also binds
     * every edit icon again, each listener keeping its own slot index so the icon edits its own
     * slot.
     */
    void setActiveThumbs(){
        for(int x=0; x<thumbHolders.length; x++){
            view.findViewById(thumbHolders[x]).setBackgroundResource(R.drawable.transp);
        }
        view.findViewById(thumbHolders[activeThumb]).setBackgroundResource(R.drawable.whiteborder_all_nopadding);
        for(int x=0; x<thumbEdit.length; x++){
            final int finalI = x;
            view.findViewById(thumbEdit[x]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editedThumb = finalI;
                    editBitmap(bitmaps[finalI]);
                }
            });
        }
    }

    /**
     * Crops the centre square whose side is the shorter edge. A 400x300 picture gives x = 200 -
     * 150 = 50, y = 0 and a 300x300 crop; a 300x400 picture gives x = 0, y = 50. Integer division
     * keeps the crop inside the source, e.g. 401x300 gives x = 50 and the crop ends at column 350.
     */
    Bitmap getSquare(Bitmap bitmap){
        Bitmap bitmapCrop;
        if(bitmap.getWidth()>=bitmap.getHeight()){
            bitmapCrop = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );
        }
        else{
            bitmapCrop = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        return bitmapCrop;
    }

    /**
     * Stores the bitmap as both the working copy and the original before opening the editor;
     * editedThumb must already name the slot, because onStart writes the outcome back there from
     * didEditBitmap and editingBitmap.
     */
    void editBitmap(Bitmap editingBitmap){
        dataSingleton.getInstance().editingBitmap = editingBitmap;
        dataSingleton.getInstance().editingOriginal = editingBitmap;
        Intent myIntent = new Intent(getActivity(), EditBitmapActivity.class);
        startActivityForResult(myIntent, 1);

    }


    /**
     * Ties the request made in askForCameraPermission to its answer in onRequestPermissionsResult.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 101;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE: {
                // Counts as granted only when exactly one result came back and it is granted; a
                // denial leaves the preview stopped and changes nothing else.
                if (grantResults.length == 1&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(camera!=null){
                        camera.start();
                        camera.setCameraListener(listener);
                    }

                }
                break;
            }
        }
    }

    void initCamera(){
        camera = (CameraView) view.findViewById(R.id.camera);
        camera.setJpegQuality(50);
        camera.setCropOutput(true);
        camera.setPermissions(2);
        camera.setMethod(1);

        // Decodes each captured JPEG and squares it, then posts the slot update through
        // runOnUiThread so the views and slot state change on the UI thread; this same listener
        // object is attached again in onStart and after permission is granted.
        listener = new CameraListener() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
                super.onPictureTaken(jpeg);
                // Create a bitmap
                final Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                final Bitmap resized = getSquare(result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) view.findViewById(thumbIds[activeThumb])).setImageBitmap(resized);
                        view.findViewById(thumbEdit[activeThumb]).setVisibility(View.VISIBLE);
                        dataSingleton.getInstance().editingBitmap = resized;
                        bitmaps[activeThumb] = resized;
                        // Same limit as the gallery path: the active slot moves forward to at most
                        // 2, so later captures replace slot 2.
                        if(activeThumb<2){
                            activeThumb++;
                        }
                        setActiveThumbs();
                    }
                });
            }
        };
        camera.setCameraListener(listener);

    }
    private boolean hasCameraPermission() {
        // Returns false while the fragment has no context, so callers then ask for permission
        // instead of capturing.
        return getContext() != null && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void askForCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
    }

}
