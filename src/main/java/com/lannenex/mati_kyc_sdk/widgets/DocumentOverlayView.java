/*
 * Draws a black mask over the whole view with a rounded transparent window cut out of it,
 * optionally adds a corner-guide vector on top, and reports the window rectangle to a listener.
 * The mask is rendered into an offscreen bitmap that is cached. dispatchDraw builds it lazily
 * whenever the cache is null and then copies it onto the screen canvas. setType and onLayout clear
 * the cache, so the next draw rebuilds it with the new document shape or view size. mInnerRect is
 * written only during a rebuild, and getInnerRect and the listener both read it.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class DocumentOverlayView extends View {
    private boolean mShowCorner = true;
    private Bitmap bitmap;
    private IdentityDocument.Type mType;
    private RectF mInnerRect;
    private OnRectDrawnListener mOnRectDrawnListener;

    BitmapFactory.Options dimensions;

    public DocumentOverlayView(Context context) {
        this(context, null);
    }

    public DocumentOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocumentOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
        dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The cache is null on the first draw, after setType and after every layout pass.
        // Bitmap.createBitmap rejects a zero width or height, so the rebuild relies on the view
        // having a non-empty size by the time it is drawn.
        if (bitmap == null) {
            createWindowFrame();
        }

        // The mask is drawn at the origin on top of whatever super drew, at the size the view had
        // at the last rebuild.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    private void init(@Nullable AttributeSet attrs) {
        // A view created in code has no attributes, so mShowCorner keeps its default of true.
        if(attrs == null) return;

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DocumentOverlayView);
        mShowCorner = ta.getBoolean(R.styleable.DocumentOverlayView_showCorner, true);
        ta.recycle();
    }

    protected void createWindowFrame() {
        // ARGB_8888 keeps an alpha channel, which the transparent cut-out below needs.
        bitmap = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas osCanvas = new Canvas(bitmap);

        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        osCanvas.drawRect(outerRectangle, paint);

        // SRC_OUT cuts the rounded document window out of the dark background
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // The margins are 50dp on the left and right and 2dp on the top and bottom. With no
        // document type set, the window fills exactly this area.
        float marginStart = Util.dpToPx(getContext(), 50);
        float marginTop = Util.dpToPx(getContext(), 2);
        RectF innerRect = new RectF(marginStart, marginTop, getWidth() - marginStart, getHeight() - marginTop);
        if (mType != null) {
            // The window takes the document's shape (height / width: ID card, passport page, A4
            // sheet), centred in the margins.
            float ratio = mType == IdentityDocument.Type.PASSPORT ? 88f / 125f
                    : mType == IdentityDocument.Type.PROOF_OF_ADDRESS ? 297f / 210f : 54f / 85.6f;
            // The window is as wide as fits both the width and the height at this ratio. Example:
            // a 300x400 px area with the passport ratio 0.704 gives min(300, 400/0.704 = 568) =
            // 300 wide and 211.2 high, so the vertical inset is (400 - 211.2) / 2 = 94.4 px on
            // each side and the horizontal inset is 0.
            float width = Math.min(innerRect.width(), innerRect.height() / ratio);
            innerRect.inset((innerRect.width() - width) / 2, (innerRect.height() - width * ratio) / 2);
        }
        // The rectangle is stored in view pixels before the listener is called, so getInnerRect
        // already returns the new value inside the callback.
        mInnerRect = innerRect;
        float radius = Util.dpToPx(getContext(), 14);
        // The 14dp radius is used for both corner axes. With SRC_OUT and a transparent colour, the
        // rounded area becomes fully clear.
        osCanvas.drawRoundRect(innerRect, radius, radius, paint);

        if (mShowCorner) {
            int marginVector = Util.dpToPx(getContext(), 48);
            VectorDrawableCompat greenCornerVector = VectorDrawableCompat.create(
                    getContext().getResources(), R.drawable.bg_green_corner_large, null);
            if (greenCornerVector != null) {
                // The vector's bounds come from fixed 48dp side margins and the full height, not
                // from innerRect, so they do not follow the document shape.
                greenCornerVector.setBounds(marginVector, 0, getWidth() - marginVector, getHeight());
                greenCornerVector.draw(osCanvas);
            }
        }
        // The listener runs inside the draw pass on every rebuild, so it can fire many times, for
        // example once after each layout and after each setType.
        if (mOnRectDrawnListener != null) {
            mOnRectDrawnListener.onRectDrawn(mInnerRect);
        }
    }

    public void setType(IdentityDocument.Type pType) {
        mType = pType;
        // Dropping the cache makes the next dispatchDraw recompute the window for the new type,
        // and invalidate schedules that draw.
        bitmap = null;
        invalidate();
    }

    /**
     * The document window as last drawn, or null before the first draw.
     */
    @Nullable
    public RectF getInnerRect() {
        return mInnerRect;
    }

    public void setOnRectDrawnListener(OnRectDrawnListener pOnRectDrawnListener) {
        mOnRectDrawnListener = pOnRectDrawnListener;
    }

    public interface OnRectDrawnListener {
        void onRectDrawn(RectF pRectF);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass drops the cache, even when the size is unchanged, so the mask always
        // matches the current bounds.
        bitmap = null;
    }
}
