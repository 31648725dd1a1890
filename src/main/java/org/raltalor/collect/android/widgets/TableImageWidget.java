/*
 * Shows one image answer as a table cell, with capture, select and sketch actions and a preview
 * scaled to the cell's width. The constructor inflates the layout, wires one click handler to all
 * three actions and calls setAnswer, which reads the answer's file from the instance folder and
 * updates the buttons and the preview. setAnswer fills the shared bitmap field and onSizeChanged
 * fills parentWidth. scaleDownWidthView resizes only once both are known, so whichever of the two
 * runs last applies the height. A static helper rotates a JPEG file losslessly, using its EXIF
 * orientation or an explicit angle.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.mediautil.image.jpeg.AbstractImageInfo;
import android.mediautil.image.jpeg.Entry;
import android.mediautil.image.jpeg.Exif;
import android.mediautil.image.jpeg.LLJTran;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

public class TableImageWidget extends ImageWidget implements
        IFormViewQuestionWidget {

    private static final String TAG = "TableImageWidget";

    private QuestionView.OnQuestionViewChangeListener qvChangeListener;
    /**
     * Filled lazily from the parent by getQuesionView when the constructor was given null.
     */
    private QuestionView questionView;

    /**
     * Bitmap last loaded by setAnswer; its width and height drive scaleDownWidthView.
     */
    private Bitmap bitmap;
    /**
     * Width last reported by onSizeChanged; zero means not yet measured, so scaling is skipped.
     */
    private int parentWidth = 0;

    public TableImageWidget(Context context,
                            final FormEntryPrompt fep, final QuestionView qv,
                            String instanceFolder,
                            final QuestionView.OnQuestionViewChangeListener listener) {
        super(context, instanceFolder);
        qvChangeListener = listener;
        this.questionView = qv;

        mBinaryName = fep.getAnswerText();
        // This path is built once, from the answer at construction time. The sketch action builds
        // its path from the current mBinaryName, so it follows later setAnswer calls.
        final String imgFilePath = mInstanceFolder + "/" + mBinaryName;

        LayoutInflater.from(getContext())
                .inflate(R.layout.tablet_grid_image_widget, this);
        mFormEntryPrompt = fep;

        OnClickListener gridClick = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Resolving here uses the parent at click time; getQuesionView throws if the
                // widget has no parent.
                if (questionView == null) {
                    questionView = getQuesionView();
                }

                if (qvChangeListener != null && questionView != null) {
                    qvChangeListener.onButtonClicked(questionView);
                }

                // Clears the "ImageWidgetLastAction" extra on the intent of app before any action
                // starts.
                app.getIntent().removeExtra("ImageWidgetLastAction");

                final int id = v.getId();
                if (id == R.id.capture) {

                    captureImage();

                } else if (id == R.id.select) {

                    selectImage();

                } else if (id == R.id.sketch) {

                    // The button stays disabled until the posted sketch call returns, so extra
                    // taps while it is queued do nothing.
                    v.setEnabled(false);
                    v.post(new Runnable() {
                        public void run() {
                            sketch(mInstanceFolder + "/" + mBinaryName);
                            v.setEnabled(true);
                        }
                    });
                }
            }
        };

        TextView capture = (TextView) findViewById(R.id.capture);
        capture.setOnClickListener(gridClick);
        // A read-only prompt disables all three actions but leaves them visible.
        capture.setEnabled(!fep.isReadOnly());

        TextView select = (TextView) findViewById(R.id.select);
        select.setOnClickListener(gridClick);
        select.setEnabled(!fep.isReadOnly());

        TextView sketch = (TextView) findViewById(R.id.sketch);
        sketch.setEnabled(!fep.isReadOnly());
        sketch.setOnClickListener(gridClick);

        // Select is hidden whenever image selection is not allowed, even on an editable prompt.
        if (!fep.isAllowImgSel()) {
            select.setVisibility(View.GONE);
        }

        // Runs after the views are wired, so an existing answer shows its image and replacement
        // labels at once.
        setAnswer(fep);
    }

    /**
     * The parent is cast to QuestionView, so any other parent type throws ClassCastException, and
     * a detached widget throws NullPointerException.
     */
    @Override
    public QuestionView getQuesionView() {
        if (questionView == null) {
            questionView = (QuestionView) getParent();
        }

        if (questionView == null) {
            throw new NullPointerException("Please attach widget to a viewgroup");
        }

        return questionView;
    }

    @Override
    public void buildView(FormEntryPrompt fep) {
        // The children inflated by the constructor are removed first, so the super build does not
        // add a second set.
        removeAllViews();
        super.buildView(fep);
    }

    @Override
    public void setAnswer(FormEntryPrompt fep) {
        Log.i(TAG, "setAnswer 2");

        mBinaryName = fep.getAnswerText();
        final String imgFilePath = mInstanceFolder + "/" + mBinaryName;

        ImageView image = (ImageView) findViewById(R.id.img);
        // Cleared first, so a null answer or a missing file leaves an empty preview rather than
        // the previous image.
        image.setImageBitmap(null);

        if (mBinaryName != null) {

            TextView capture = (TextView) findViewById(R.id.capture);
            TextView select = (TextView) findViewById(R.id.select);
            TextView sketch = (TextView) findViewById(R.id.sketch);

            File fileImage = new File(imgFilePath);
            // With no file on disk, the labels and visibility are left as they were.
            if (fileImage.exists()) {
                // CAPTURE relabels capture with mReplaceText and hides select, and SELECT does the
                // reverse; any other value keeps both labels and their visibility.
                String imgAction = getLastAction(fileImage.getName());
                if ("CAPTURE".equals(imgAction)) {
                    capture.setText(getContext().getString(mReplaceText));
                    select.setVisibility(View.GONE);
                } else if ("SELECT".equals(imgAction)) {
                    select.setText(getContext().getString(mReplaceText));
                    capture.setVisibility(View.GONE);
                }
                sketch.setVisibility(View.VISIBLE);

                image.setVisibility(View.VISIBLE);
                bitmap = loadImageFromPath(imgFilePath);
                image.setImageBitmap(bitmap);
                // Takes effect only if onSizeChanged has already stored a width; otherwise that
                // later call applies it.
                scaleDownWidthView(image);
            }

        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Stores the new cell width and reapplies the scaling, since the preview height depends on
        // it.
        if (parentWidth != w) {
            parentWidth = w;
        }
        View view = findViewById(R.id.img);
        if (view != null) {
            scaleDownWidthView(view);
        }
    }

    /**
     * Picture bitmap will be scaled by fitting the parent's width.
     */
    private void scaleDownWidthView(View view) {

        // With no measured width or no bitmap there is nothing to fit.
        if (parentWidth == 0 || bitmap == null) {
            return;
        }

        int width = bitmap.getWidth();
        try {
            // Throws ClassCastException when the view's params are not LinearLayout params; the
            // catch logs it and leaves the view unchanged.
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) view
                    .getLayoutParams();

            if (layout == null) {
                layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            // Images no wider than the cell keep their natural height; only the height parameter
            // is ever changed, never the width.
            if (parentWidth >= width) {
                layout.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            } else {

                // Keeps the aspect ratio: an 800x600 bitmap in a 400-wide cell gives scale 0.5 and
                // height 300.
                float scale = (float) parentWidth / (float) width;

                int bitmapHeight = bitmap.getHeight();
                int height = (int) (bitmapHeight * scale);
                layout.height = height;

            }

            view.setLayoutParams(layout);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * When isLargeScreen is true it uses a cached thumbnail, creating it from a full decode on the
     * first miss; otherwise it decodes the file and shrinks it with scaleToWidth. Returns null if
     * the file cannot be decoded.
     */
    private Bitmap loadImageFromPath(String path) {

        Bitmap bmp = null;
        // The context must be an Activity, or the cast throws.
        if (CommonUtils.getInstance().isLargeScreen((Activity) getContext())) {
            bmp = getImageThumbnail(getContext(), path);

            if (bmp == null) {
                Bitmap bmpTemp = CommonUtils.getInstance().decodeFile(path);
                if (bmpTemp != null) {
                    // The full-size decode is recycled once the thumbnail is stored, and the
                    // thumbnail is read back so the cached copy is returned.
                    setImageThumbnail(getContext(), bmpTemp, path);
                    bmpTemp.recycle();
                    bmp = getImageThumbnail(getContext(), path);
                }
            }

        } else {
            Bitmap bmpTemp = CommonUtils.getInstance().decodeFile(path);
            bmp = scaleToWidth(bmpTemp);
            // scaleToWidth may hand back its input, so the original is recycled only when a
            // different bitmap came back.
            if (bmp != bmpTemp && bmpTemp != null) {
                bmpTemp.recycle();
            }
        }

        return bmp;
    }

    /**
     * Returns true after writing the rotated image, and false for a blank or missing source or any
     * exception. With a non-blank dest, the source is copied and only the copy is rotated;
     * otherwise the source file is overwritten.
     */
    public static boolean losslessRotateImage(String src, String dest, int degrees) {
        if (src == null || src.trim().equals("")) {
            Log.w(TAG, "Illegal source path - " + src);
            return false;
        }

        File fSrc = new File(src);
        if (!fSrc.exists() || !fSrc.isFile()) {
            Log.w(TAG, "File not found!");
            return false;
        }

        File fDest = fSrc;
        if (dest != null && !dest.trim().equals("")) {
            fDest = new File(dest);
            FileUtils.copyFile(fSrc, fDest);
        }

        if (!fDest.exists()) {
            Log.w(TAG, "File not found!");
            return false;
        }

        try {
            LLJTran llj = new LLJTran(fDest);
            // This first read happens before the image info is examined; the image data read comes
            // only after an operation is chosen.
            llj.read(1, true);

            AbstractImageInfo<?> imageInfo = llj.getImageInfo();
            if (!(imageInfo instanceof Exif)) {
                throw new Exception("Image has no EXIF data");
            }

            Exif exif = (Exif) imageInfo;
            // Get orientation value (EXIF orientation tag)
            int orientation = 1;
            Entry orientationTag = exif.getTagValue(274, true);
            if (orientationTag != null) {
                orientation = (Integer) orientationTag.getValue(0);
            }

            // Discover the operation we need
            int operation = 0;
            // Orientation values outside the bounds of opToCorrectOrientation leave the operation
            // at zero.
            if (orientation > 0 && orientation < Exif.opToCorrectOrientation.length) {
                operation = Exif.opToCorrectOrientation[orientation];
            }
            // Nothing to do when EXIF needs no correction and no angle was asked for; the
            // exception makes the method return false.
            if (operation == 0 && degrees == 0) {
                throw new Exception("Image orientation is already correct");
            }

            // An explicit 90, 180 or 270 overrides the EXIF-derived operation, so degrees 180
            // gives ROT_180 whatever the tag says; any other angle keeps the EXIF operation.
            switch (degrees) {
            case 90:
                operation = LLJTran.ROT_90;
                break;
            case 180:
                operation = LLJTran.ROT_180;
                break;
            case 270:
                operation = LLJTran.ROT_270;
                break;
            default:
                break;
            }

            OutputStream os = null;
            try {
                // Load image data for transforming
                llj.read(3, true);
                // Rotate image
                llj.transform(operation, 793);

                os = new BufferedOutputStream(new FileOutputStream(fDest));
                llj.save(os, 768);
            } finally {
                // Memory is freed only if the stream was opened; a failure while closing reaches
                // the outer catch and returns false.
                if (os != null) {
                    os.close();
                    llj.freeMemory();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
