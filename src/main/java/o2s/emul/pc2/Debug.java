/*
 * Draws a text overlay of emulator state. Each draw first blacks out the whole view, then prints
 * the static LH5801 fields (A, X, Y, U, PC, ST, the flag and interrupt fields, the timer), the
 * text LH5801.__desass gives for the program counter, and the LH5811 port, direction and __inKeys
 * values. A touch either flips __cont or sets __sst. Key reads __cont to decide whether a key
 * releases when the finger lifts.
 */
package o2s.emul.pc2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

class Debug extends View {
    private static final String __D_TAG = "PC2-Debug";

    /**
     * Text is laid out in five rows at baselines 15, 30, 45, 60 and 75, in fixed x columns.
     * Boolean interrupt lines print as 0 or 1.
     */
    private static void draw_Debug(Canvas c) {
        Paint p = new Paint();
        p.setARGB(255, 255, 255, 255);
        p.setTextSize(14);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.MONOSPACE);
        c.drawText(String.format("A: %02X", LH5801.__a), 0, 15, p);
        c.drawText(String.format("X: %02X %02X", LH5801.__xh, LH5801.__xl), 100, 15, p);
        c.drawText(String.format("Y: %02X %02X", LH5801.__yh, LH5801.__yl), 200, 15, p);
        c.drawText(String.format("U: %02X %02X", LH5801.__uh, LH5801.__ul), 300, 15, p);
        c.drawText(String.format("PC: %04X", LH5801.__pc), 0, 30, p);
        c.drawText(String.format("ST: %04X", LH5801.__st), 100, 30, p);
        c.drawText(String.format("C: %X", LH5801.__c), 200, 30, p);
        c.drawText(String.format("Z: %X", LH5801.__z), 250, 30, p);
        c.drawText(String.format("H: %X", LH5801.__h), 300, 30, p);
        c.drawText(String.format("V: %X", LH5801.__v), 350, 30, p);
        c.drawText(String.format("I: %X", LH5801.__ie), 400, 30, p);
        c.drawText(String.format("IR0: %X", LH5801.__ir0 ? 1 : 0), 450, 30, p);
        c.drawText(String.format("IR1: %X", LH5801.__ir1 ? 1 : 0), 510, 30, p);
        c.drawText(String.format("IR2: %X", LH5801.__ir2 ? 1 : 0), 570, 30, p);
        c.drawText(LH5801.__desass(LH5801.__pc), 0, 45, p);
        c.drawText(__cont ? "CONT" : "SST", 0, 60, p);
        c.drawText(String.format("OPA: %02X/%02X OPB: %02X/%02X OPC: %02X", LH5811.__opa, LH5811.__dda,
                LH5811.__opb, LH5811.__ddb, LH5811.__opc), 0, 75, p);
        c.drawText(String.format("IN: %02X TIMER: %03X", LH5811.__inKeys, LH5801.__timer), 300, 75, p);
    }

    /**
     * An opaque black rectangle over the measured size hides the text of earlier frames, so it
     * must be drawn before draw_Debug.
     */
    private void drawEmpty(Canvas c) {
        Paint p = new Paint();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        Rect r = new Rect(0, 0, w, h);
        p.setARGB(255, 0, 0, 0);
        c.drawRect(r, p);
    }

    /**
     * When false, a pressed key stays down after the finger lifts, until it is tapped again.
     */
    public static boolean __cont = true;
    public static boolean __sst = false;

    /**
     * Only a first finger going down does anything. Left of x 640 it flips __cont; at 640 or
     * further right it sets __sst, which nothing here clears. Returning true for every event keeps
     * the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float curX = e.getX(0);

        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (curX < 640) {
                __cont = !__cont;
            } else {
                __sst = true;
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        drawEmpty(c);
        draw_Debug(c);
    }

    public Debug(Context c) {
        super(c);
        setFocusable(false);
    }
}
