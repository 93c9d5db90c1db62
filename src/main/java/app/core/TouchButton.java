/*
 * Draws a button on a Canvas from two pre-rendered bitmaps, one for the normal state and one for
 * the pressed state, and tests whether a touch point falls inside it. rebuildBitmaps recycles the
 * old pair and renders both images from the background drawables, the optional icon and the
 * optional text. It runs whenever the bounds, text or text size change. draw then copies the
 * cached bitmap that matches pressed, and disabled buttons neither draw nor report hits. Bounds
 * must be set before containsPoint is used.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TouchButton {

    /**
     * Position of the button on the target canvas. The drawables and bitmaps use only its width
     * and height, starting at 0,0.
     */
    public Rect bounds;

    public Drawable normalDrawable;

    public Drawable pressedDrawable;

    public String text;

    public Drawable icon;

    public boolean enabled;

    public boolean pressed;

    /**
     * Cached renders sized to bounds. They stay null until bounds is non-null.
     */
    public Bitmap normalBitmap;

    public Bitmap pressedBitmap;

    public Paint paint;

    public TouchButton(String text, Drawable icon, Drawable normalDrawable, Drawable pressedDrawable, Rect bounds) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.text = text;
        this.icon = icon;
        this.normalDrawable = normalDrawable;
        this.pressedDrawable = pressedDrawable;
        this.bounds = bounds;
        this.pressed = false;
        this.enabled = true;
        if (bounds != null) {
            // Text size is a third of the height in whole pixels, so a 100-pixel-tall button gets
            // 33. Both background drawables must be non-null here.
            this.paint.setTextSize(bounds.height()/3);
            this.normalDrawable.setBounds(0,0,bounds.width(),bounds.height());
            this.pressedDrawable.setBounds(0,0,bounds.width(),bounds.height());
        }
        rebuildBitmaps();
    }

    /**
     * Coordinates are truncated to int before the test, so 9.9 counts as 9. Rect.contains includes
     * the left and top edges but not the right and bottom ones.
     */
    public boolean containsPoint(float x, float y) {
        if (enabled) {
            return bounds.contains((int)x, (int)y);
        } else {
            return false;
        }
    }

    public boolean containsPoint(int x, int y) {
        if (enabled) {
            return bounds.contains(x,y);
        } else {
            return false;
        }
    }

    public final Bitmap renderBitmap(boolean pressed) {
        // Allocates a new bitmap on each call. Bounds with zero width or height make createBitmap
        // throw.
        Bitmap bmp = Bitmap.createBitmap(bounds.width(),bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if (pressed) {
            this.pressedDrawable.draw(canvas);
        } else {
            this.normalDrawable.draw(canvas);
        }
        // Leaves a one-pixel margin: for a 100 by 40 button the area is 98 by 38, starting at 1,1.
        Rect validArea = new Rect(1,1,bounds.width()-1,bounds.height()-1);
        int textColor = pressed ? Color.RED : Color.BLACK;
        if (this.text != null && this.icon != null) {
            // Icon on the right, text on the left
            int iconSize = validArea.height()*7/8;
            int x1 = validArea.right - validArea.width()/32;
            int y1 = validArea.centerY() + iconSize/2;
            this.icon.setBounds(x1-iconSize,y1-iconSize,x1,y1);
            this.icon.draw(canvas);
            int x = validArea.left+validArea.width()/16;
            // The text baseline sits two thirds of the way down the area, and the left edge is
            // inset by a sixteenth of the width.
            int y = validArea.top+validArea.height()*2/3;
            drawLines(canvas, this.text, textColor, x, y);
        } else if (this.icon != null) {
            // An icon with no text is centred and uses two thirds of the area height.
            int iconSize = validArea.height()*2/3;
            int x1 = validArea.centerX() + iconSize/2;
            int y1 = validArea.centerY() + iconSize/2;
            this.icon.setBounds(x1-iconSize,y1-iconSize,x1,y1);
            this.icon.draw(canvas);
        } else if (this.text != null) {
            // Centring measures the whole text string, not each line separately.
            int x = (int)(validArea.centerX()-paint.measureText(this.text)/2);
            int y = validArea.top+validArea.height()*2/3;
            drawLines(canvas, this.text, textColor, x, y);
        }
        return bmp;
    }

    // Draws one line, or the first two lines of a multi-line text around y.
    public final void drawLines(Canvas canvas, String text, int textColor, int x, int y) {
        String[] lines = text.split("\n");
        if (lines.length == 1) {
            drawShadowedText(canvas,text,textColor,x,y);
        } else {
            // Lines sit 3/5 of the text size above and below y, so with 30-pixel text they are
            // drawn at y-18 and y+18.
            int lineSpacing = Math.round(paint.getTextSize()*3/5);
            drawShadowedText(canvas,lines[0],textColor,x,y-lineSpacing);
            drawShadowedText(canvas,lines[1],textColor,x,y+lineSpacing);
        }
    }

    public final void drawShadowedText(Canvas canvas, String text, int textColor, int x, int y) {
        // A gray copy one pixel down and to the right is drawn first, so the coloured text lands
        // on top of its shadow.
        paint.setColor(Color.GRAY);
        canvas.drawText(text,x+1,y+1,paint);
        paint.setColor(textColor);
        canvas.drawText(text,x,y,paint);
    }

    /**
     * After recycling, the fields still point at the old bitmaps. draw checks isRecycled and skips
     * them until new ones are rendered.
     */
    public final void recycleBitmaps() {
        if (normalBitmap != null) {
            normalBitmap.recycle();
        }
        if (pressedBitmap != null) {
            pressedBitmap.recycle();
        }
    }

    public void draw(Canvas canvas) {
        if (enabled) {
            // Pressed text is baked in red and normal text in black. Nothing is drawn while the
            // matching bitmap is missing or recycled.
            if (pressed && pressedBitmap != null && !pressedBitmap.isRecycled()) {
                canvas.drawBitmap(pressedBitmap,bounds.left,bounds.top,paint);
            } else if (!pressed && normalBitmap != null && !normalBitmap.isRecycled()) {
                canvas.drawBitmap(normalBitmap,bounds.left,bounds.top,paint);
            }
        }
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isPressed() {
        return this.pressed;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A null rectangle recycles the current bitmaps and leaves nothing to draw. Any other
     * rectangle re-renders both states at its size.
     */
    public void setBounds(Rect r) {
        this.bounds = r;
        if (bounds != null) {
            this.paint.setTextSize(bounds.height()/3);
            this.normalDrawable.setBounds(0,0,bounds.width(),bounds.height());
            this.pressedDrawable.setBounds(0,0,bounds.width(),bounds.height());
        }
        rebuildBitmaps();
    }

    /**
     * Only changes which cached bitmap draw uses, so no re-render is needed.
     */
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void setText(String text) {
        this.text = text;
        rebuildBitmaps();
    }

    public final void rebuildBitmaps() {
        recycleBitmaps();
        if (bounds != null) {
            normalBitmap = renderBitmap(false);
            pressedBitmap = renderBitmap(true);
        }

    }

    /**
     * Overrides the height-based size until the next setBounds, which resets it to a third of the
     * height.
     */
    public void setTextSize(float size) {
        this.paint.setTextSize(size);
        rebuildBitmaps();
    }
}
