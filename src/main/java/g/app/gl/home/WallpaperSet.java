/*
 * An activity that lets the user pick a gallery image, zoom, pan and rotate it inside an
 * ImageView, and then saves what the view shows. The result becomes the wallpaper, an owner or
 * guest picture file, or a custom icon written to DragDropDatabase. onCreate first obtains the
 * storage permission, either directly or through a rationale dialog. setupCropScreen then picks
 * the layout and crop type from the "which" extra, waits for the first layout to learn the view
 * size, checks free space and opens the picker. onActivityResult loads the image into the static
 * bitmap and updateImageMatrix fits it to the view; onTouch then turns gestures into a clamped
 * scale and pan matrix. onCropImageButton captures the view on a worker thread, saves it through
 * applyCroppedImage and reports back on the UI thread through CropCallback.
 */
package g.app.gl.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.gl.drag.DragDropDatabase;
import app.gl.drag.ItemInfo;
import g.app.gl.al.gesture.PanGestureDetector;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperSet extends Activity implements View.OnTouchListener {
    /**
     * Static, so it outlives a single instance. It holds the picked image, is replaced by the view
     * capture while cropping, and is nulled after saving and in onDestroy.
     */
    private static Bitmap bitmap;
    private CropCallback cropCallback;

    private int bitmapHeight;
    private int bitmapWidth;

    /**
     * One of "owner", "guest", "DIY" or "wallpaper"; applyCroppedImage and the success callback
     * branch on it.
     */
    private String cropType = "";

    private SharedPreferences prefs;
    private Matrix matrix = new Matrix();
    private float scale = 1f;
    private ImageView imageView;
    private int viewHeight;
    private int viewWidth;
    /**
     * Lowest allowed scale; set by updateImageMatrix and enforced in onTouch.
     */
    private float minScale;
    /**
     * The shown height and width are the bitmap's sizes, swapped when rotation is 90 or 270.
     */
    private int shownHeight;
    private int shownWidth;

    private float offsetX;
    private float offsetY;

    /**
     * Pan offsets accumulated by PanListener; onTouch keeps each between (view size − scaled size)
     * and 0.
     */
    private float panX = 0f;
    private float panY = 0f;

    /**
     * These shifts correct the position after a 90 or 270 degree turn about the centre of the
     * unrotated scaled bitmap.
     */
    private float verticalShift;
    private float horizontalShift;

    private ProgressDialog progressDialog;
    private boolean rotated90 = false;
    /**
     * Degrees, cycled through 0, 90, 180 and 270 by rotateImage.
     */
    private float rotation = 0f;
    private YesNoDialog dialog;

    private ScaleGestureDetector scaleDetector;
    private PanGestureDetector gestureDetector;

    private final int mode = 1;
    /**
     * "HOME" means a DIY icon for an existing home item addressed by diyInfo.id; any other value
     * targets a drawer entry.
     */
    private String source = "";
    private ItemInfo diyInfo = new ItemInfo();
    /**
     * Replaced from the "label" extra in DIY mode and written to drawer_edit_table.
     */
    private String label = "[!]";


    /**
     * getIdentifier returns 0 when the platform has no such dimen, giving a height of 0.
     */
    private int getStatusBarHeight() {
        final Resources res = getResources();
        final int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? res.getDimensionPixelSize(resId) : 0;
    }


    /**
     * Global on-screen visible bounds of the view; their size is used as the crop area size.
     */
    private Rect getVisibleRect(View v) {
        final Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return r;
    }

    /**
     * Replaces any open dialog and cannot be cancelled. Yes on "wallpaper_permission" asks again,
     * yes on any other type opens this app's system settings page, and no calls onBackPressed.
     */
    private void showPermissionDialog(final String message, final String title, final String type) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new YesNoDialog(this, new YesNoDialog.Callback() {
            @Override
            public void onResult(final YesNoDialog dialog, final boolean isSure, final String type) {
                if (isSure) {
                    if (type.equals("wallpaper_permission")) {
                        requestStoragePermission();
                    } else {
                        final Uri uri = Uri.parse("package:" + getPackageName());
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        startActivity(intent);
                    }
                } else {
                    onBackPressed();
                }
            }
        }, message, title, type);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void requestStoragePermission() {
        // Request code 500 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 500);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 500) {
            // An empty result array counts as a denial; the follow-up dialog's type leads to the
            // settings page rather than another request.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(getString(R.string.storage_deny_toast), getString(R.string.no_permission), "wallpaper_permission_allow");
                return;
            }
            setupCropScreen();
        }
    }

    private boolean isFromHome() {
        return source.equals("HOME");
    }

    /**
     * Chooses the layout and crop type, then defers image picking until the image view has been
     * laid out.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    private void setupCropScreen() {
        // External storage must be mounted before anything else is shown.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showMessageDialog(R.string.mount_media_if_not_mounted);
            return;
        }
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("which").equals("OWNER")) {
                setContentView(R.layout.activity_crop_face);
                cropType = "owner";
            } else if (extras.getString("which").equals("GUEST")) {
                setContentView(R.layout.activity_crop_face);
                cropType = "guest";
            } else if (extras.getString("which").equals("DIYicon")) {
                setContentView(R.layout.activity_crop_face);
                findViewById(R.id.crop_face_text).setVisibility(View.GONE);
                cropType = "DIY";

                // DIY mode copies the target item's identity and labels from the extras; id
                // defaults to 0.
                diyInfo.packageName = extras.getString("packageName");
                diyInfo.className = extras.getString("className");
                diyInfo.label = extras.getString("currentLabel");
                source = extras.getString("from");
                label = extras.getString("label");
                diyInfo.id = extras.getInt("id", 0);
            } else {
                setContentView(R.layout.activity_crop);
                cropType = "wallpaper";
            }
        } else {
            setContentView(R.layout.activity_crop);
            cropType = "wallpaper";
        }

        // onCreate makes the status bar translucent on these versions, so the controls are pushed
        // down by its height plus 5 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final RelativeLayout layout_controls = (RelativeLayout) findViewById(R.id.controls_host);
            final RelativeLayout.LayoutParams params_controls = (RelativeLayout.LayoutParams) layout_controls.getLayoutParams();
            params_controls.setMargins(0, getStatusBarHeight() + 5, 0, 0);
            layout_controls.setLayoutParams(params_controls);
        }
        imageView = (ImageView) findViewById(R.id.cp_img);
        // The view's size is known only after layout. The listener removes itself at the end, so
        // it runs once and the picker opens once. The threshold 5242880 bytes is 5 MiB.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect cropViewRect = getVisibleRect(imageView);
                setViewSize(cropViewRect.height(), cropViewRect.width());
                // AppPrefs.hasFreeSpace returns a string. Any value other than "true" or "false" is
                // taken to mean storage is not mounted.
                switch (AppPrefs.hasFreeSpace(WallpaperSet.this, 5242880)) {
                    case "true":
                        // Opens the gallery picker right away; the view argument is not used.
                        onChangeImageButton(null);
                        break;
                    case "false":
                        showMessageDialog(R.string.free_memory_and_try_again);
                        break;
                    default:
                        showMessageDialog(R.string.mount_internal_if_not_mounted);
                        break;
                }
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        imageView.setOnTouchListener(this);
        // Both detectors must exist before onTouch receives events, since it calls them without a
        // null check.
        scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
        gestureDetector = new PanGestureDetector(getApplicationContext(), new PanListener());
    }

    private void setViewSize(final int height, final int width) {
        viewHeight = height;
        viewWidth = width;
    }

    /**
     * Writes the current static bitmap as PNG to an app-private file, replacing any previous one.
     * The quality value has no effect for PNG, and the stream is closed even if compress throws.
     */
    private void saveBitmap(final String filename) throws IOException {
        final FileOutputStream fileOutputStream = openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Runs on the worker thread. A wallpaper gets the view size as the suggested dimensions; owner
     * and guest save a file and set a flag; DIY stores icon bytes; any other type does nothing.
     */
    private void applyCroppedImage() throws IOException {
        switch (cropType) {
            case "wallpaper":
                final WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                wallpaperManager.suggestDesiredDimensions(viewWidth, viewHeight);
                wallpaperManager.setBitmap(bitmap);
                return;
            case "owner":
                saveBitmap("ownerimg");
                // The flag is written only the first time; later crops just overwrite the file.
                if (!prefs.getBoolean("OWNERIMG", false)) {
                    prefs.edit().putBoolean("OWNERIMG", true).apply();
                    return;
                }
                return;
            case "guest":
                saveBitmap("guestimg");
                if (!prefs.getBoolean("GUESTIMG", false)) {
                    prefs.edit().putBoolean("GUESTIMG", true).apply();
                    return;
                }
                return;
            case "DIY":
                saveDiyIcon();
                return;
            default:
        }
    }

    private byte[] toPngBytes() {
        if (bitmap == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns without writing when there is no bitmap. Otherwise a home item's current_icon row is
     * updated by id; for the drawer, the package is marked customized and a row keyed by pname and
     * cname is updated, or inserted when no row matched.
     */
    private void saveDiyIcon() {
        diyInfo.customIconBytes = toPngBytes();
        if (diyInfo.customIconBytes == null) {
            return;
        }
        final SQLiteDatabase db = DragDropDatabase.getDatabase();
        if (isFromHome()) {
            final ContentValues cv = new ContentValues();
            cv.put("current_icon", diyInfo.customIconBytes);
            db.update("drag_drop_table", cv, "id=?", new String[]{String.valueOf(diyInfo.id)});
        } else {
            DragDropDatabase.setCustomized(diyInfo.packageName, true);
            final ContentValues cv = new ContentValues();
            cv.put("pname", diyInfo.packageName);
            cv.put("cname", diyInfo.className);
            cv.put("icon", diyInfo.customIconBytes);
            cv.put("label", label);
            if (db.update("drawer_edit_table", cv, "pname=? AND cname=?", new String[]{diyInfo.packageName, diyInfo.className}) < 1) {
                db.insert("drawer_edit_table", null, cv);
            }
        }
    }

    private void showLoadedImage() {
        // The decode-failure dialog type keeps the activity open so another image can be picked.
        if (bitmap == null) {
            showMessageDialog(R.string.cant_decode_img_select_less_size);
        } else {
            imageView.setImageBitmap(bitmap);
            updateImageMatrix();
        }
    }

    /**
     * Fits a freshly loaded or rotated image: it sets minScale, resets the pan and rebuilds the
     * matrix.
     */
    private void updateImageMatrix() {
        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();
        rotated90 = ((rotation == 90.0f) || (rotation == 270.0f));
        this.shownHeight = rotated90 ? this.bitmapWidth : this.bitmapHeight;
        this.shownWidth = rotated90 ? this.bitmapHeight : this.bitmapWidth;
        // smallest scale at which the image still covers the whole view
        this.minScale = (float) (Math.max((this.viewWidth - (double) this.shownWidth) / (this.shownWidth / 100d) / 100d, (this.viewHeight - (double) this.shownHeight) / (this.shownHeight / 100d) / 100d) + 1.0d);
        this.scale = this.minScale;
        this.matrix.reset();
        this.matrix.postScale(this.scale, this.scale);
        // Rotation is about the centre of the scaled, unrotated bitmap.
        this.matrix.postRotate(this.rotation, (((float) this.bitmapWidth) * this.scale) / 2.0f, (((float) this.bitmapHeight) * this.scale) / 2.0f);
        this.panY = 0.0f;
        this.panX = this.panY;
        // Example: a 2000×1000 bitmap at 90 degrees and scale s gives verticalShift −500s and
        // horizontalShift 500s. Translating by (−500s, 500s) moves the rotated box from x
        // 500s..1500s and y −500s..1500s to start at the origin.
        if (this.rotated90) {
            this.verticalShift = (((float) this.bitmapHeight) * this.scale) - (((float) this.bitmapWidth) * this.scale);
            this.verticalShift /= 2.0f;
            this.horizontalShift = -this.verticalShift;
            this.matrix.postTranslate(-this.horizontalShift, -this.verticalShift);
        } else {
            this.matrix.postTranslate(0.0f, 0.0f);
        }
        this.imageView.setImageMatrix(this.matrix);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, including a cancelled picker, closes the activity.
        if (resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == 1) {
            try {
                // The whole image is loaded at full size. Any failure is swallowed and reported
                // with a dialog that closes the activity on yes.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                showLoadedImage();
            } catch (final Exception e) {
                ErrorSilencer.swallow(e);
                showMessageDialog(R.string.cant_operate_inform_us);
            }
        }
    }

    /**
     * The picker result comes back to onActivityResult with request code 1.
     */
    public void onChangeImageButton(final View v) {
        final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 1);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // A placeholder layout, replaced by setupCropScreen once the permission is held.
        setContentView(R.layout.plain);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, a dialog explains first; otherwise the request is made
            // directly. Either way setupCropScreen waits for the grant.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(String.format(getString(R.string.request_permission_with_detail), getString(R.string.reason_permission_storage)), getString(R.string.permission_needed), "wallpaper_permission");
                return;
            } else {
                requestStoragePermission();
                return;
            }
        }
        setupCropScreen();
    }

    /**
     * The crop is exactly what the image view shows under the current matrix, captured from its
     * drawing cache.
     */
    public void onCropImageButton(final View view) {
        // The callback is created before the thread starts because the thread calls it.
        cropCallback = new CropCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Screen updates run on the UI thread after the work is saved. A DIY icon
                        // goes to an existing home item by id, or else to its drawer entry.
                        if (cropType.equals("DIY")) {
                            if (isFromHome()) {
                                AppPrefs.home.setIconData(diyInfo.id, diyInfo.customIconBytes, diyInfo.label);
                            } else {
                                AppPrefs.home.updateDrawerEntry(diyInfo.packageName, diyInfo.className, decodeDrawable(diyInfo.customIconBytes), diyInfo.label);
                            }
                        } else if (cropType.equals("owner") || cropType.equals("guest")) {
                            AppPrefs.home.showUserPicture();
                        }
                        finish();
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        showMessageDialog(R.string.try_again_please);
                    }
                });
            }
        };
        // The non-cancellable spinner blocks input until a callback dismisses it.
        progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.just_a_moment));
        progressDialog.show();
        imageView.buildDrawingCache(true);
        imageView.setDrawingCacheEnabled(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bitmap = imageView.getDrawingCache(true);
                    applyCroppedImage();
                    imageView.setDrawingCacheEnabled(false);
                    // The static bitmap is cleared only on success; on error it keeps the capture.
                    bitmap = null;
                    cropCallback.onSuccess();
                } catch (Exception e) {
                    ErrorSilencer.swallow(e);
                    cropCallback.onError();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static bitmap here stops the image from outliving this activity.
        bitmap = null;
        scaleDetector = null;
        gestureDetector = null;
        matrix = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setupCropScreen reads getIntent, so later setups see the new extras.
        setIntent(intent);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent ev) {
        // Both detectors see every event, and their listeners change scale and pan before the
        // clamping below.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.handleEvent(ev);
        if (scale > 10f) {
            scale = 10f;
        }
        // The scale is capped at 10 and then raised to minScale, so minScale wins when it exceeds
        // 10.
        scale = (Math.max(minScale, scale));
        // keep the image edges outside the view while panning
        int minX = viewWidth - (int) (shownWidth * scale);
        int minY = viewHeight - (int) (shownHeight * scale);
        float maxX = 0;
        float maxY = 0;
        if (minX > 0) {
            minX = 0;
        }
        if (minY > 0) {
            minY = 0;
        }
        if (panX < minX) {
            panX = (minX);
        } else if (panX > maxX) {
            panX = (maxX);
        }
        if (panY < minY) {
            panY = (minY);
        } else if (panY > maxY) {
            panY = (maxY);
        }
        if (rotated90) {
            // The same shift as in updateImageMatrix; the scale is widened to double through its
            // string form.
            double dVS = (bitmapHeight * Double.parseDouble("" + scale)) - (bitmapWidth * Double.parseDouble("" + scale));
            verticalShift = (float) (dVS / 2d);
            horizontalShift = -verticalShift;
            // The pan is applied on top of the rotation correction.
            offsetX = (panX - horizontalShift);
            offsetY = (panY - verticalShift);
        } else {
            offsetX = (panX);
            offsetY = (panY);
        }
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation, (bitmapWidth * scale) / 2, (bitmapHeight * scale) / 2);
        matrix.postTranslate(offsetX, offsetY);
        imageView.setImageMatrix(matrix);

        return true;
    }

    /**
     * Does nothing until an image is loaded. Each turn adds 90 degrees, wrapping 360 to 0, and
     * refits, which resets zoom and pan.
     */
    public void rotateImage(final View view) {
        if (bitmap == null) {
            return;
        }
        rotation += 90.0f;
        rotation = (rotation >= 360.0f ? 0.0f : rotation);
        updateImageMatrix();
    }

    private void showMessageDialog(final int resID) {
        final String message = getString(resID);
        // Only the decode-failure message keeps the activity open; for the others, yes closes it.
        final String type = (resID == R.string.cant_decode_img_select_less_size) ? "wallpaper_not_exit" : "wallpaper_exit";
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new YesNoDialog(this, new YesNoDialog.Callback() {
            @Override
            public void onResult(final YesNoDialog dialog, final boolean isSure, final String type) {
                if (isSure && type.equals("wallpaper_exit")) {
                    finish();
                }
            }
        }, message, getString(R.string.info), type);
        dialog.show();
    }

    /**
     * Returns null for undecodable bytes or on any exception, such as null input.
     */
    private Drawable decodeDrawable(byte[] bytes) {
        try {
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return (decodedBitmap == null) ? null : new BitmapDrawable(getResources(), decodedBitmap);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Called from the worker thread; the implementation in onCropImageButton moves its work to the
     * UI thread.
     */
    interface CropCallback {
        void onSuccess();

        void onError();
    }


    /**
     * Adds each pan delta to panX and panY; bounds are applied in onTouch.
     */
    private class PanListener extends PanGestureDetector.DefaultListener {
        @Override
        public boolean onPan(final PanGestureDetector det) {
            final PointF translate = det.getTranslation();
            panX += translate.x;
            panY += translate.y;
            return true;
        }
    }

    /**
     * Multiplies the scale by each gesture step's factor; limits are applied in onTouch after the
     * event.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            return true;
        }
    }
}
