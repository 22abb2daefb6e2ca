/*
 * Draws the calculator keyboard from a skin bitmap and passes touches to LH5811 as keyboard-matrix
 * signals. setSize must run first. It lays out 68 keys in five rows in skin reference pixels,
 * scales them to screen pixels and cuts a released and a pressed image for each key from
 * Util.__skinUp and Util.__skinDn. View 0 paints the whole skin, and after a press or release it
 * repaints only that key. Views 1 and 2 paint only the bands around the top row. Pressed state
 * lives in shared static arrays, so pressOn and releaseOn can change key 1 without a touch.
 */
package o2s.emul.pc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

class Key extends View {
    private static final String __D_TAG = "PC2-Key";

    public static Key __onKey;
    /**
     * Saved together with __skinNum by saveStateBuff and read back by loadStateBuff; null is
     * stored as the line None.
     */
    public static String __skinFile = null;
    public static int __skinNum = 0;

    /**
     * One entry per view index: 0 is the keyboard, 1 and 2 are the fill bands. The constructors
     * fill it, and pressOn and releaseOn need entry 0 to exist.
     */
    private static Key[] __keys = new Key[3];

    /**
     * Key rectangles in skin reference pixels, indexed by the key number findKey returns. They
     * choose which part of the skin each key image is cut from.
     */
    private static final int[] __xKey = new int[68];
    private static final int[] __yKey = new int[68];
    private static final int[] __wKey = new int[68];
    private static final int[] __hKey = new int[68];

    /**
     * The same rectangles scaled to screen pixels. findKey hit-tests against these.
     */
    private static final int[] __xKeyi = new int[68];
    private static final int[] __yKeyi = new int[68];
    private static final int[] __wKeyi = new int[68];
    private static final int[] __hKeyi = new int[68];

    private static final float[] __xKeyd = new float[68];
    private static final float[] __yKeyd = new float[68];
    private static final float[] __wKeyd = new float[68];
    private static final float[] __hKeyd = new float[68];

    private static final Rect[] __src = new Rect[68];
    private static final Rect[] __dst = new Rect[68];
    private static final RectF[] __dstF = new RectF[68];

    /**
     * Fill band geometry in reference pixels. Only entries 1 and 2 are set, and band 1's x and y
     * stay 0.
     */
    private static final int[] __xFill = new int[5];
    private static final int[] __yFill = new int[5];

    private static final int[] __wFill = new int[5];
    private static final int[] __hFill = new int[5];

    /**
     * Lays out, in reference pixels, a top row of 10 keys, then rows of 15, 15, 14 and 14 keys.
     * Each value is scaled horizontally by Util.__width over Util.__widthRef and vertically by
     * Util.__hd_key over Util.__heightKRef.
     */
    public static void setSize(int w, int h) {
    	int k = 0;
    	// Worked example with __widthRef 960: k3 = 41, lx = (960-615)/30 = 11, dx5 = 64, dx9 =
    	// 512/6 = 85. Then lx becomes 11+192-170 = 33, and the top row starts at xk = 33-20 = 13.
    	int k3 = Util.__widthRef * 65 / 100 / 15;

    	int lx = (Util.__widthRef - (k3 * 15)) / 30;

    	int dx5 = Util.__widthRef / 15;
    	// dy10 is the height shared by all keys. With __heightKRef 600 it is 40 + (600-200)*10/55
    	// = 40 + 72 = 112.
    	int dy10 = Util.__heightKRef * 40 / 100 / 6 + ((Util.__heightKRef - (Util.__heightKRef * 40 / 100 / 6 * 5)) * 10 / 55);
    	int dx9 = dx5 * 8 / 6;
    	lx = lx + dx5 * 3 - dx9 * 2;


    	int xk = lx - (k3 / 2);
    	int yk = 20;
    	// the remaining rows start at the left edge
    	lx = 0;

		// Nine keys dx9 wide sit side by side. After the ninth, xk jumps to 14 columns from the
		// left edge, since lx is now 0, so the tenth key, dx5 wide, lines up with the last column
		// of the lower rows.
		for (int i = 0; i < 10; i++) {
			__xKey[k] = xk;
			__yKey[k] = yk;
			__wKey[k] = (i != 9) ? dx9 : dx5;
			__hKey[k] = dy10;

			// Multiplying before dividing keeps precision in integer maths. Each position and size
			// is truncated separately.
			__xKeyi[k] = Util.__width * xk / Util.__widthRef;
			__yKeyi[k] = Util.__hd_key * yk / Util.__heightKRef;
			__wKeyi[k] = Util.__width * __wKey[k] / Util.__widthRef;
			__hKeyi[k] = Util.__hd_key * dy10 / Util.__heightKRef;
			k++;

			if (i == 8)
				xk = lx + dx5 * 14;
			else
				xk += dx9;
		}

		xk = lx;
		// The lower rows start at reference y 120 and are stacked dy10 apart.
		yk = 120;

		for (int i = 0; i < 15; i++) {
			__xKey[k] = xk;
			__yKey[k] = yk;
			__wKey[k] = dx5;
			__hKey[k] = dy10;

			__xKeyi[k] = Util.__width * xk / Util.__widthRef;
			__yKeyi[k] = Util.__hd_key * yk / Util.__heightKRef;
			// In these rows the screen width is a fifteenth of Util.__width, not dx5 scaled.
			__wKeyi[k] = Util.__width / 15;
			__hKeyi[k] = Util.__hd_key * dy10 / Util.__heightKRef;
			k++;

			xk += dx5;
		}

		xk = lx;
		yk += dy10;

		for (int i = 0; i < 15; i++) {
			__xKey[k] = xk;
			__yKey[k] = yk;
			__wKey[k] = dx5;
			__hKey[k] = dy10;

			__xKeyi[k] = Util.__width * xk / Util.__widthRef;
			__yKeyi[k] = Util.__hd_key * yk / Util.__heightKRef;
			__wKeyi[k] = Util.__width / 15;
			__hKeyi[k] = Util.__hd_key * dy10 / Util.__heightKRef;
			k++;

			xk += dx5;
		}

		xk = lx;
		yk += dy10;

		// The last two rows hold 14 keys, so their fifteenth column has no key.
		for (int i = 0; i < 14; i++) {
			__xKey[k] = xk;
			__yKey[k] = yk;
			__wKey[k] = dx5;
			__hKey[k] = dy10;

			__xKeyi[k] = Util.__width * xk / Util.__widthRef;
			__yKeyi[k] = Util.__hd_key * yk / Util.__heightKRef;
			__wKeyi[k] = Util.__width / 15;
			__hKeyi[k] = Util.__hd_key * dy10 / Util.__heightKRef;
			k++;

			xk += dx5;
		}

		xk = lx;
		yk += dy10;

		for (int i = 0; i < 14; i++) {
			__xKey[k] = xk;
			__yKey[k] = yk;
			__wKey[k] = dx5;
			__hKey[k] = dy10;

			__xKeyi[k] = Util.__width * xk / Util.__widthRef;
			__yKeyi[k] = Util.__hd_key * yk / Util.__heightKRef;
			__wKeyi[k] = Util.__width / 15;
			__hKeyi[k] = Util.__hd_key * dy10 / Util.__heightKRef;
			k++;

			xk += dx5;
		}

		// Keys 57 and 59 are double width and absorb 58 and 60. findKey never returns 58 or 60, but
		// their images and rectangles are still built.
		__wKey[57] += __wKey[58];
		__wKeyi[57] += __wKeyi[58];

		__wKey[59] += __wKey[60];
		__wKeyi[59] += __wKeyi[60];

		// Fill views 1 and 2 show the key-free bands above the top row and below it.
		__wFill[1] = __wFill[2] = Util.__widthRef;
		// Band 1 starts at y 0 because __yFill[1] is never set. Band 2 ends where key 10's row
		// begins. Views 1 and 2 read these values in their constructors, so setSize must have run
		// before they are built.
		__hFill[1] = __yKey[0];
		__yFill[2] = __yKey[0] + __hKey[0];
		__hFill[2] = __yKey[10] - __yFill[2];

		// Images are cut at reference coordinates, so each rectangle must lie inside both skin
		// bitmaps or createBitmap throws. The destination rectangles use the scaled values, which
		// for keys 57 and 59 already include the merged width.
		for (int i = 0; i < k; i++) {
			__up[i] = Bitmap.createBitmap(Util.__skinUp, __xKey[i], __yKey[i], __wKey[i], __hKey[i]);
			__dn[i] = Bitmap.createBitmap(Util.__skinDn, __xKey[i], __yKey[i], __wKey[i], __hKey[i]);

			__xKeyd[i] = __xKeyi[i];
			__yKeyd[i] = __yKeyi[i];
			__wKeyd[i] = __wKeyi[i];
			__hKeyd[i] = __hKeyi[i];

			__src[i] = new Rect(0, 0, __wKey[i], __hKey[i]);
			__dst[i] = new Rect(__xKeyi[i], __yKeyi[i], __xKeyi[i] + __wKeyi[i], __yKeyi[i] + __hKeyi[i]);
			__dstF[i] = new RectF(__xKeyd[i], __yKeyd[i], __xKeyd[i] + __wKeyd[i], __yKeyd[i] + __hKeyd[i]);
		}
    }

    // keyboard matrix input line of each key
    private static final short[] __in = new short[] {1, 0, 6, 1, 4, 5, 7, 2, 3, 0, 6, 1, 4, 5,
                                                     7, 0, 2, 3, 3, 5, 2, 0, 7, 4, 6, 6, 1, 4,
                                                     5, 7, 0, 2, 3, 3, 5, 2, 0, 7, 4, 6, 6, 1,
                                                     4, 5, 7, 0, 2, 3, 3, 0, 2, 0, 7, 1, 6, 1,
                                                     4, 5, 5, 3, 3, 5, 6, 7, 2, 1, 3, 4};

    // keyboard matrix output mask of each key
    private static final short[] __out = new short[] {4, 0, 16, 16, 16, 16, 16, 16, 16, 16, 32, 32, 32, 32,
                                                      32, 32, 32, 32, 4, 4, 4, 4, 4, 4, 4, 8, 8, 8,
                                                      8, 8, 8, 8, 8, 2, 1, 2, 2, 2, 2, 2, 64, 64,
                                                      64, 64, 64, 64, 64, 64, 1, 128, 1, 1, 1, 2, 128, 128,
                                                      128, 128, 128, 128, 128, 2, 1, 128, 128, 1, 128, 1};

    /**
     * Sized 69, but setSize fills only keys 0 to 67.
     */
    private static Bitmap[] __up = new Bitmap[69];
    private static Bitmap[] __dn = new Bitmap[69];
    /**
     * _i is this view's index in __keys; _up is the bitmap it paints, and _w and _h are that
     * bitmap's size.
     */
    private int _i = 0;
    private Bitmap _up = null;
    private int _h = 0;
    private int _w;

    /**
     * Registers this view in __keys, so i must be 0, 1 or 2. View 0 copies the whole skin and
     * takes touches. Views 1 and 2 cut their band using the fill arrays and do not respond to
     * clicks.
     */
    public Key(Context context, int i) {
        super(context);
        _i = i;
        __keys[_i] = this;
        if (_i == 0) {
            setOnTouchListener(__ontouch);
            _up = Bitmap.createBitmap(Util.__skinUp);
            _w = Util.__widthRef;
            _h = Util.__heightKRef;
        } else {
            _up = Bitmap.createBitmap(Util.__skinUp, __xFill[_i], __yFill[_i], __wFill[_i], __hFill[_i]);
            _w = __wFill[_i];
            _h = __hFill[_i];
            setClickable(false);
            setLongClickable(false);
        }
        _paint = new Paint();
        _paint.setFilterBitmap(true);
        _src = new Rect(0, 0, _w, _h);
    }

    /**
     * Releases key 1 without a touch: it clears the flag, calls LH5811.setOnTouched(false) and
     * invalidates only key 1's rectangle, so onDraw repaints that single key.
     */
    public static void releaseOn() {
        __pressed[1] = false;
        LH5811.setOnTouched(false);
        __keys[0].invalidate(__dst[1]);
    }

    /**
     * Presses key 1 the same way. Unlike a touch, it calls no setKbdOr.
     */
    public static void pressOn() {
        __pressed[1] = true;
        LH5811.setOnTouched(true);
        __keys[0].invalidate(__dst[1]);
    }

    private static boolean[] __pressed = new boolean[75];
    /**
     * Slot 0 holds the key found at the last touch-down, or -1, so a lift releases that key even
     * if the finger has slid off it.
     */
    private static int[] __index = new int[10];

    private int _k = 0;


    /**
     * Returns the key under a screen point, or -1. Bounds are strict, so a point exactly on an
     * edge misses. Each test compares x with the next key's left edge.
     */
    private static int findKey(int x, int y) {

        int k = -1;

        // Top row: a point between key 8's right edge and key 9's left edge, or exactly on key 9's
        // left edge, returns -1.
        if (y > __yKeyi[0] && y < (__yKeyi[0] + __hKeyi[0])) {// 0 - 9

            if (x < __xKeyi[1])
                k = 0;
            else if (x < __xKeyi[2])
                k = 1;
            else if (x < __xKeyi[3])
                k = 2;
            else if (x < __xKeyi[4])
                k = 3;
            else if (x < __xKeyi[5])
                k = 4;
            else if (x < __xKeyi[6])
                k = 5;
            else if (x < __xKeyi[7])
                k = 6;
            else if (x < __xKeyi[8])
                k = 7;
            else if (x < (__xKeyi[8] + __wKeyi[8]))
                k = 8;
            else if (x > __xKeyi[9])
                k = 9;

        } else if (y > (__yKeyi[10]) && y < (__yKeyi[25])) { // 10 - 24
            // All lower rows use the column edges of keys 11 to 24, since every lower key is one
            // column wide. Example with __width equal to __widthRef 960: __xKeyi[11] is 64 and
            // __xKeyi[12] is 128, so x 100 in this row gives 11. The last key takes any x further
            // right.
            if (x < __xKeyi[11])
                k = 10;
            else if (x < __xKeyi[12])
                k = 11;
            else if (x < __xKeyi[13])
                k = 12;
            else if (x < __xKeyi[14])
                k = 13;
            else if (x < __xKeyi[15])
                k = 14;
            else if (x < __xKeyi[16])
                k = 15;
            else if (x < __xKeyi[17])
                k = 16;
            else if (x < __xKeyi[18])
                k = 17;
            else if (x < __xKeyi[19])
                k = 18;
            else if (x < __xKeyi[20])
                k = 19;
            else if (x < __xKeyi[21])
                k = 20;
            else if (x < __xKeyi[22])
                k = 21;
            else if (x < __xKeyi[23])
                k = 22;
            else if (x < __xKeyi[24])
                k = 23;
            else
                k = 24;
        } else if (y > __yKeyi[25] && y < __yKeyi[40]) {
            if (x < __xKeyi[11])
                k = 25;
            else if (x < __xKeyi[12])
                k = 26;
            else if (x < __xKeyi[13])
                k = 27;
            else if (x < __xKeyi[14])
                k = 28;
            else if (x < __xKeyi[15])
                k = 29;
            else if (x < __xKeyi[16])
                k = 30;
            else if (x < __xKeyi[17])
                k = 31;
            else if (x < __xKeyi[18])
                k = 32;
            else if (x < __xKeyi[19])
                k = 33;
            else if (x < __xKeyi[20])
                k = 34;
            else if (x < __xKeyi[21])
                k = 35;
            else if (x < __xKeyi[22])
                k = 36;
            else if (x < __xKeyi[23])
                k = 37;
            else if (x < __xKeyi[24])
                k = 38;
            else
                k = 39;
        } else if (y > __yKeyi[40] && y < __yKeyi[54]) {
            // A 14-key row: x at or beyond the fifteenth column leaves k at -1.
            if (x < __xKeyi[11])
                k = 40;
            else if (x < __xKeyi[12])
                k = 41;
            else if (x < __xKeyi[13])
                k = 42;
            else if (x < __xKeyi[14])
                k = 43;
            else if (x < __xKeyi[15])
                k = 44;
            else if (x < __xKeyi[16])
                k = 45;
            else if (x < __xKeyi[17])
                k = 46;
            else if (x < __xKeyi[18])
                k = 47;
            else if (x < __xKeyi[19])
                k = 48;
            else if (x < __xKeyi[20])
                k = 49;
            else if (x < __xKeyi[21])
                k = 50;
            else if (x < __xKeyi[22])
                k = 51;
            else if (x < __xKeyi[23])
                k = 52;
            else if (x < __xKeyi[24])
                k = 53;
        } else if (y > __yKeyi[54]) {
            // This row has no lower bound. Key 57 takes x up to the sixth column's edge and key 59
            // up to the eighth's, matching their doubled widths.
            if (x < __xKeyi[11])
                k = 54;
            else if (x < __xKeyi[12])
                k = 55;
            else if (x < __xKeyi[13])
                k = 56;
            else if (x < __xKeyi[15])
                k = 57;
            else if (x < __xKeyi[17])
                k = 59;
            else if (x < __xKeyi[18])
                k = 61;
            else if (x < __xKeyi[19])
                k = 62;
            else if (x < __xKeyi[20])
                k = 63;
            else if (x < __xKeyi[21])
                k = 64;
            else if (x < __xKeyi[22])
                k = 65;
            else if (x < __xKeyi[23])
                k = 66;
            else if (x < __xKeyi[24])
                k = 67;
        }

        return k;
    }

    private Paint _paint = null;
    private RectF _dst = null;
    private Rect _src = null;
    private Rect _rect = new Rect();

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        // Built on the first draw, when the measured size is known.
        if (_dst == null) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            _dst = new RectF(0, 0, w, h);
        }
        if (_i == 0) {

            // A key's invalidated rectangle gives a narrow clip centred on that key, so findKey
            // recovers which key to repaint. A centre on no key draws nothing.
            c.getClipBounds(_rect);
            // a wide clip means a full redraw, a narrow one a single key
            if ((_rect.right - _rect.left) > 400) {
                c.drawBitmap(_up, _src, _dst, _paint);
            } else {
                _k = findKey(_rect.centerX(), _rect.centerY());
                if (_k >= 0) {

                    // The pressed flag picks the image, so callers change the flag before they
                    // invalidate.
                    if (__pressed[_k]) {
                        c.drawBitmap(__dn[_k], __src[_k], __dstF[_k], _paint);
                    } else {
                        c.drawBitmap(__up[_k], __src[_k], __dstF[_k], _paint);
                    }


                }
            }

        } else {
            c.drawBitmap(_up, _src, _dst, _paint);
        }
    }

    /**
     * Tracks only one key at a time, through __index[0].
     */
    private OnTouchListener __ontouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent e) {

            boolean state = true;
            int k = -1;

            switch (e.getActionMasked()) {
            // A new press passes the key's output mask and input line to LH5811.setKbdOr, gives
            // haptic feedback and repaints the key. Key 1 also calls LH5811.setOnTouched(true).
            case MotionEvent.ACTION_DOWN: {
                int p = 0;

                int xk = (int) e.getX();
                int yk = (int) e.getY();

                k = findKey(xk, yk);
                // -1 is stored too, so a lift after a miss releases nothing.
                __index[p] = k;

                if (k >= 0) {

                    if (__pressed[k] == false) {
                        __pressed[k] = true;

                        if (k == 1)
                            LH5811.setOnTouched(true);

                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                        LH5811.setKbdOr(__out[k], __in[k]);

                        invalidate(__dst[k]);
                    } else {

                        // Tapping a key that is already down releases it only while __cont is
                        // false; otherwise the tap is ignored.
                        if (Debug.__cont == false) {
                            __pressed[k] = false;

                            if (k == 1)
                                LH5811.setOnTouched(false);

                            LH5811.setKbdNand(__out[k], __in[k]);

                            invalidate(__dst[k]);
                        }
                    }
                }
            }
                break;

            // A lift or cancel releases the key from the down event only while __cont is true.
            // With __cont false, keys stay latched between taps.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int p = 0;
                k = __index[p];
                if (k >= 0 && Debug.__cont == true && __pressed[k]) {
                    __pressed[k] = false;

                    if (k == 1)
                        LH5811.setOnTouched(false);

                    LH5811.setKbdNand(__out[k], __in[k]);
                    invalidate(__dst[k]);
                }
            }
                break;

            // Moves, extra fingers and other actions return false.
            default:
                state = false;
            }

            return state;
        }
    };

    /**
     * Reads the two lines saveStateBuff writes: the skin number, then the skin file, with None
     * meaning null. A non-number, a read error or a missing line is caught and gives false, and
     * __skinNum may already have changed by then.
     */
    public static boolean loadStateBuff(BufferedReader br) {
        boolean ok = false;
        try {
            __skinNum = Integer.parseInt(br.readLine());
            __skinFile = br.readLine();
            if (__skinFile.compareTo("None") == 0)
                __skinFile = null;

            ok = true;
        } catch (Exception e) {
        }

        return ok;
    }

    /**
     * Writes each value on its own line in the format loadStateBuff expects. IO errors go to the
     * caller.
     */
    public static void saveStateBuff(BufferedWriter bw) throws IOException {
        bw.write(String.valueOf(__skinNum) + "\n");
        if (__skinFile == null)
            bw.write("None\n");
        else
            bw.write(__skinFile + "\n");
    }
}
