/*
 * Draws a half-transparent black mask with an oval face window cut out of it, then draws a dashed
 * oval drawable slightly outside that window. Like the document overlay, the mask is rendered into
 * a cached offscreen bitmap: dispatchDraw builds it when the cache is null, and onLayout drops it.
 * The oval has no shape options or listener, and its geometry comes only from fixed dp margins
 * against the current view size.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class SelfieOverlayView extends View {

    private Bitmap bitmap;

    BitmapFactory.Options dimensions;

    public SelfieOverlayView(Context context) {
        this(context, null);
    }

    public SelfieOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelfieOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The cache is null on the first draw and after each layout pass.
        if (bitmap == null) {
            createWindowFrame();
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    protected void createWindowFrame() {
        bitmap = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas osCanvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Alpha 128 out of 255 gives about half opacity. It must come after setColor, which
        // replaces the alpha as well.
        paint.setAlpha(128);

        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
        osCanvas.drawRect(outerRectangle, paint);

        // SRC_OUT cuts the face oval out of the translucent background
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        int marginTop = Util.dpToPx(getContext(), 72);
        int marginStart = Util.dpToPx(getContext(), 68);
        int marginBottom = Util.dpToPx(getContext(), 232);

        // Example on a 360x640 dp view: the oval spans 360 - 2*68 = 224 dp across and 640 - 72 -
        // 232 = 336 dp down, with the larger bottom margin leaving room below the face.
        RectF innerRect = new RectF(marginStart, marginTop,
                getWidth() - marginStart, getHeight() - marginBottom);
        osCanvas.drawOval(innerRect, paint);

        // the dashed outline sits slightly outside the cut-out oval
        marginTop = Util.dpToPx(getContext(), 67);
        // Each outline margin is 5dp smaller than the matching cut-out margin, so the outline
        // bounds are 10dp wider and 10dp taller than the oval.
        marginStart = Util.dpToPx(getContext(), 63);
        marginBottom = Util.dpToPx(getContext(), 227);
        Drawable dashedOvalCornerVector = getResources().getDrawable(R.drawable.ic_ellipse, null);
        // If the drawable cannot be created, only the mask and the cut-out are drawn.
        if(dashedOvalCornerVector!=null) {
            dashedOvalCornerVector.setBounds(marginStart, marginTop, getWidth() - marginStart,
                    getHeight() - marginBottom);
            dashedOvalCornerVector.draw(osCanvas);
        }
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass drops the cache, so the oval is recomputed for the new bounds on the
        // next draw.
        bitmap = null;
    }
}
