/*
 * Renders an emulated 156×7 dot-matrix display and its 16 status indicators as a set of Android
 * views that share static bitmaps and state. Memory writes arrive through write, which updates
 * pixels of the shared dot bitmap or the indicator flags and then marks the matching view for
 * redraw. A single background thread polls those marks and posts invalidations, so the actual
 * drawing happens on the UI thread in onDraw. Each instance draws one slice of a shared background
 * chosen by its kind, and only kinds 0 and 1 also draw emulated content; those two views must
 * exist before writes, refreshes or the thread's first pass.
 */
package o2s.emul.pc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

class Lcd extends View {

	@SuppressWarnings("unused")
	private static final String __D_TAG = "PC2-Lcd";
	
	/**
	 * __b_lcd holds one pixel per dot, black for on and light grey for off; __back_lcd is a plain
	 * grey bitmap covering every band and is sliced per view; __b_annun supplies indicator images
	 * read from 18-pixel-high strips.
	 */
	private static Bitmap __b_lcd = null;
	private static Bitmap __back_lcd = null;
	private static Bitmap __b_annun = null;
	
	/**
	 * Set by the constructors for kinds 0 and 1; write, refreshAll, display_on/off and the display
	 * thread dereference them without further checks.
	 */
	private static Lcd __lcd = null;
	private static Lcd __annunciators = null;
	
	/**
	 * True while the display thread sleeps, so refresh knows to interrupt it instead of waiting up
	 * to a second for the next pass.
	 */
	private static boolean __sleep = false;
	
	private static __Display __display = null;
	
	private Bitmap _background = null;

	/**
	 * Reused on every draw rather than allocated per frame. __onDrawDstRectF also serves as the
	 * lock that orders pixel writes, refresh marks and drawing.
	 */
	private static RectF	__lcdDstRectF = new RectF();
	private static RectF	__annsDstRectF = new RectF();
	private static Rect		__annsSrcRect = new Rect();
	
	private static RectF	__onDrawDstRectF = new RectF();
	
	/**
	 * When __enable is false, onDraw hides both dots and indicators; __blink is only set and
	 * cleared in this class.
	 */
	public static boolean __enable = true;
	public static boolean __blink = false;

	private int 			_kind = -1;
	private boolean			_refresh = false;
	
	public static Context	__context = null;

	
	/**
	 * Per indicator i: source x and width in the indicator bitmap, and destination x in eighths of
	 * a zoom unit. Entries 11 and 15 have width 0 and draw nothing.
	 */
	private static final int __annun_x_o[] = {  2,  50, 103, 138, 192, 211, 225, 234, 271, 298, 314, 353, 357, 440, 479, 519 };
	private static final int __annun_w_o[] = { 44,  49,  31,  50,  15,  10,   5,  33,  23,  12,  35,   0,  79,  35,  36,   0 };
	private static final float __annun_x[] = { 16, 128, 192, 256,1180,1160,1140,1052, 412, 436, 448,   0, 880, 752, 624,   0 };
	/**
	 * One flag per indicator, driven by the bytes at offsets 78 and 79; the three scaled arrays
	 * are filled by setSize.
	 */
	private static boolean __annun[]  = new boolean[16];
	private static float __annun_xd[] = new float[16];
	private static float __annun_wd[] = new float[16];
	private static float __annun_hd[] = new float[16];
	
	
	static private Paint __annP = new Paint();
	
	/**
	 * The first instance records the context and lazily builds the shared bitmaps, which persist
	 * until setSize or remove clears the background. Kind then picks the slice: 4 top band, 1
	 * indicator band, 5 middle band, 2/0/3 the left, centre and right parts of the dot band,
	 * anything else the bottom band.
	 */
	public Lcd(Context context, int kind) {
		super(context);
		if( __context == null ) {
			__context = context;
		}
        if( __b_lcd == null ) {
        	__b_lcd = Bitmap.createBitmap(156, 7, Bitmap.Config.ARGB_8888);
            __b_lcd.eraseColor(0xffe0e0e0);
        }
        if( __back_lcd == null ) {
        	createBackLcd();
        }
        if( __b_annun == null ) {
            __b_annun = BitmapFactory.decodeResource( getResources(), R.drawable.trspc2ann );
        }
        setFocusable(false);
        setFocusableInTouchMode(false);
        _kind = kind;
        if( kind == 0 ) {
        	__lcd = this;
        	// The dot band starts at y = ftop + ann + fmid; the centre part starts at x =
        	// __wd_fill_l and is __wd_center wide.
        	_background = Bitmap.createBitmap( __back_lcd, Util.__wd_fill_l, Util.__hd_ftop+Util.__hd_ann+Util.__hd_fmid, Util.__wd_center, Util.__hd_lcd);
        	setClickable(false);
        	__lcd.refresh();
        } else if( kind == 1 ) {
        	__annunciators = this;
        	_background = Bitmap.createBitmap( __back_lcd, 0, Util.__hd_ftop, Util.__width, Util.__hd_ann);
        	setClickable(false);
        	setFocusable(true);
        	setFocusableInTouchMode(true);
        } else if( kind == 2 ){
        	_background = Bitmap.createBitmap( __back_lcd, 0, Util.__hd_ftop+Util.__hd_ann+Util.__hd_fmid, Util.__wd_fill_l, Util.__hd_lcd);
        	setClickable(false);
        	setFocusable(true);
        	setFocusableInTouchMode(true);
        } else if( kind == 3 ) {
        	_background = Bitmap.createBitmap( __back_lcd, Util.__wd_fill_l+Util.__wd_center, Util.__hd_ftop+Util.__hd_ann+Util.__hd_fmid, Util.__wd_fill_r, Util.__hd_lcd);
        	setClickable(false);
        } else if( kind == 4 ) {
        	_background = Bitmap.createBitmap( __back_lcd, 0, 0, Util.__width, Util.__hd_ftop );
        	setClickable(false);
        } else if( kind == 5 ) {
        	_background = Bitmap.createBitmap( __back_lcd, 0, Util.__hd_ftop+Util.__hd_ann, Util.__width, Util.__hd_fmid );
        	setClickable(false);
        } else {
        	_background = Bitmap.createBitmap( __back_lcd, 0, Util.__hd_ftop+Util.__hd_ann+Util.__hd_fmid+Util.__hd_lcd, Util.__width, Util.__hd_fbot );
        	setClickable(false);
        }
        // Only one display thread exists; it is created here but runs only after start().
        if( __display == null ) {
        	__display = new __Display();
        }
	}
	
	/**
	 * Dropping the background makes the next constructed view rebuild it from the current Util
	 * sizes, so views should be created after this call. Example with __zoomX 4: indicator 1 goes
	 * to x 128*4/8 = 64 with width 49*4/8 = 24.5. The dot rect spans 156*zoomX by 7*zoomY from
	 * __wd_fill_l, so each dot becomes zoomX by zoomY pixels.
	 */
	static public void setSize( int width, int height ) {
		__back_lcd = null;
		for( int i=0; i<16; i++ ) {
			__annun_xd[i] = __annun_x[i]*Util.__zoomX/8f;
			__annun_wd[i] = __annun_w_o[i]*Util.__zoomX/8f;
			__annun_hd[i] = 18f*Util.__zoomY/8f;
		}
		float l, t, r, b;
		// Both modes produce the same dot rectangle.
		if( Util.__mode == 0 ) {
			l = Util.__wd_fill_l;
			t = 0;
			r = l + Util.__zoomX*156;
			b = t + Util.__zoomY*7;
		} else {
			l = Util.__wd_fill_l;
			t = 0;
			r = l + Util.__zoomX*156;
			b = t + Util.__zoomY*7;
		}
		__lcdDstRectF.set(l, t, r, b);
		__annP.setAntiAlias(true);
	}
	
	
	/**
	 * Rebuilds the whole dot bitmap from 78 bytes at 0x7000 and 78 at 0x7100, using the same
	 * layout as write. Each even/odd address pair covers one column: the even byte gives rows 0–3,
	 * the odd byte rows 4–6, low nibble at column x and high nibble 78 columns right. The 0x7000
	 * bank fills columns 0–38 and 78–116, the 0x7100 bank 39–77 and 117–155.
	 */
	private static void __buildLcd() {
        int addr0me=0x7000;
        int addr1me=0x7100;
		int x1 = 0;
        int x3 = 39;
        int x2 = x1+78;
        int x4 = x3+78;
        byte b;
		for(int i=0;i<78;i++) {
			b = (byte)LH5801.read(addr0me);
        	if( (addr0me & 1 ) == 0 ) {
        		if( (b&(1<<0)) != 0) __b_lcd.setPixel( x1, 0, 0xff000000);
        		else __b_lcd.setPixel( x1, 0, 0xffe0e0e0);
        		if( (b&(1<<1)) != 0 ) __b_lcd.setPixel( x1, 1, 0xff000000);
        		else __b_lcd.setPixel( x1, 1, 0xffe0e0e0);
        		if( (b&(1<<2)) != 0 ) __b_lcd.setPixel( x1, 2, 0xff000000);
        		else __b_lcd.setPixel( x1, 2, 0xffe0e0e0);
        		if( (b&(1<<3)) != 0 ) __b_lcd.setPixel( x1, 3, 0xff000000);
        		else __b_lcd.setPixel( x1, 3, 0xffe0e0e0);
        		if( (b&(1<<4)) != 0 ) __b_lcd.setPixel( x2, 0, 0xff000000);
        		else __b_lcd.setPixel( x2, 0, 0xffe0e0e0);
        		if( (b&(1<<5)) != 0 ) __b_lcd.setPixel( x2, 1, 0xff000000);
        		else __b_lcd.setPixel( x2, 1, 0xffe0e0e0);
        		if( (b&(1<<6)) != 0 ) __b_lcd.setPixel( x2, 2, 0xff000000);
        		else __b_lcd.setPixel( x2, 2, 0xffe0e0e0);
        		if( (b&(1<<7)) != 0 ) __b_lcd.setPixel( x2, 3, 0xff000000);
        		else __b_lcd.setPixel( x2, 3, 0xffe0e0e0);
        	} else {
        		if( (b&(1<<0)) != 0 ) __b_lcd.setPixel( x1, 4, 0xff000000);
        		else __b_lcd.setPixel( x1, 4, 0xffe0e0e0);
        		if( (b&(1<<1)) != 0 ) __b_lcd.setPixel( x1, 5, 0xff000000);
        		else __b_lcd.setPixel( x1, 5, 0xffe0e0e0);
        		if( (b&(1<<2)) != 0 ) __b_lcd.setPixel( x1, 6, 0xff000000);
        		else __b_lcd.setPixel( x1, 6, 0xffe0e0e0);
        		if( (b&(1<<4)) != 0 ) __b_lcd.setPixel( x2, 4, 0xff000000);
        		else __b_lcd.setPixel( x2, 4, 0xffe0e0e0);
        		if( (b&(1<<5)) != 0 ) __b_lcd.setPixel( x2, 5, 0xff000000);
        		else __b_lcd.setPixel( x2, 5, 0xffe0e0e0);
        		if( (b&(1<<6)) != 0 ) __b_lcd.setPixel( x2, 6, 0xff000000);
        		else __b_lcd.setPixel( x2, 6, 0xffe0e0e0);
        		// Columns advance only after the odd byte, so two consecutive addresses share one
        		// column.
        		++x1;
        		++x2;
        	}
			b = (byte)LH5801.read(addr1me);
        	if( (addr1me & 1 ) == 0 ) {
        		if( (b&(1<<0)) != 0) __b_lcd.setPixel( x3, 0, 0xff000000);
        		else __b_lcd.setPixel( x3, 0, 0xffe0e0e0);
        		if( (b&(1<<1)) != 0 ) __b_lcd.setPixel( x3, 1, 0xff000000);
        		else __b_lcd.setPixel( x3, 1, 0xffe0e0e0);
        		if( (b&(1<<2)) != 0 ) __b_lcd.setPixel( x3, 2, 0xff000000);
        		else __b_lcd.setPixel( x3, 2, 0xffe0e0e0);
        		if( (b&(1<<3)) != 0 ) __b_lcd.setPixel( x3, 3, 0xff000000);
        		else __b_lcd.setPixel( x3, 3, 0xffe0e0e0);
        		if( (b&(1<<4)) != 0 ) __b_lcd.setPixel( x4, 0, 0xff000000);
        		else __b_lcd.setPixel( x4, 0, 0xffe0e0e0);
        		if( (b&(1<<5)) != 0 ) __b_lcd.setPixel( x4, 1, 0xff000000);
        		else __b_lcd.setPixel( x4, 1, 0xffe0e0e0);
        		if( (b&(1<<6)) != 0 ) __b_lcd.setPixel( x4, 2, 0xff000000);
        		else __b_lcd.setPixel( x4, 2, 0xffe0e0e0);
        		if( (b&(1<<7)) != 0 ) __b_lcd.setPixel( x4, 3, 0xff000000);
        		else __b_lcd.setPixel( x4, 3, 0xffe0e0e0);
        	} else {
        		if( (b&(1<<0)) != 0 ) __b_lcd.setPixel( x3, 4, 0xff000000);
        		else __b_lcd.setPixel( x3, 4, 0xffe0e0e0);
        		if( (b&(1<<1)) != 0 ) __b_lcd.setPixel( x3, 5, 0xff000000);
        		else __b_lcd.setPixel( x3, 5, 0xffe0e0e0);
        		if( (b&(1<<2)) != 0 ) __b_lcd.setPixel( x3, 6, 0xff000000);
        		else __b_lcd.setPixel( x3, 6, 0xffe0e0e0);
        		if( (b&(1<<4)) != 0 ) __b_lcd.setPixel( x4, 4, 0xff000000);
        		else __b_lcd.setPixel( x4, 4, 0xffe0e0e0);
        		if( (b&(1<<5)) != 0 ) __b_lcd.setPixel( x4, 5, 0xff000000);
        		else __b_lcd.setPixel( x4, 5, 0xffe0e0e0);
        		if( (b&(1<<6)) != 0 ) __b_lcd.setPixel( x4, 6, 0xff000000);
        		else __b_lcd.setPixel( x4, 6, 0xffe0e0e0);
        		++x3;
        		++x4;
        	}
			++addr1me;
			++addr0me;
		}
	}

	/**
	 * Column is the low address byte halved, plus 39 when bit 0x100 selects the second bank.
	 * Example: addr 0x105, value 0x11 gives x = 2 + 39 = 41; odd address, so bit 0 lights (41,4)
	 * and bit 4 lights (119,4). Low bytes 78 and 79 give x = 39 and update indicators instead;
	 * there the whole address must equal 78 or 79.
	 */
	static public void write(int addr, int bytevalue) {
		int x;
		byte b;
		
		x = ((addr & 0xFF) >> 1 );
		
		synchronized( __onDrawDstRectF ) {
        	if( x == 39 ) {
        		if( addr == 78 ) {
        			// Each flag flips only when it differs from its bit, so it ends equal to the
        			// bit. Byte 79 does not use bits 3 and 7, so indicators 11 and 15 are never
        			// set here.
        			if( (bytevalue & 0x01) != 0 ^ __annun[ 0] ) __annun[ 0] = ! __annun[ 0];
        			if( (bytevalue & 0x02) != 0 ^ __annun[ 1] ) __annun[ 1] = ! __annun[ 1];
        			if( (bytevalue & 0x04) != 0 ^ __annun[ 2] ) __annun[ 2] = ! __annun[ 2];
        			if( (bytevalue & 0x08) != 0 ^ __annun[ 3] ) __annun[ 3] = ! __annun[ 3];
        			if( (bytevalue & 0x10) != 0 ^ __annun[ 4] ) __annun[ 4] = ! __annun[ 4];
        			if( (bytevalue & 0x20) != 0 ^ __annun[ 5] ) __annun[ 5] = ! __annun[ 5];
        			if( (bytevalue & 0x40) != 0 ^ __annun[ 6] ) __annun[ 6] = ! __annun[ 6];
        			if( (bytevalue & 0x80) != 0 ^ __annun[ 7] ) __annun[ 7] = ! __annun[ 7];
					// Needs the kind 1 view to exist.
					__annunciators.refresh();
        		} else if( addr == 79 ) {
        			if( (bytevalue & 0x01) != 0 ^ __annun[ 8] ) __annun[ 8] = ! __annun[ 8];
        			if( (bytevalue & 0x02) != 0 ^ __annun[ 9] ) __annun[ 9] = ! __annun[ 9];
        			if( (bytevalue & 0x04) != 0 ^ __annun[10] ) __annun[10] = ! __annun[10];
        			if( (bytevalue & 0x10) != 0 ^ __annun[12] ) __annun[12] = ! __annun[12];
        			if( (bytevalue & 0x20) != 0 ^ __annun[13] ) __annun[13] = ! __annun[13];
        			if( (bytevalue & 0x40) != 0 ^ __annun[14] ) __annun[14] = ! __annun[14];
					__annunciators.refresh();
        		}
        	} else {
           		// Second bank starts 39 columns right, matching __buildLcd's x3 start.
           		if( (addr & 0x100 ) != 0 ) x += 39;
				b = (byte)bytevalue;
	        	if( (addr & 1 ) == 0 ) {
	        		if( (b&(1<<0)) != 0) __b_lcd.setPixel( x, 0, 0xff000000);
	        		else __b_lcd.setPixel( x, 0, 0xffe0e0e0);
	        		if( (b&(1<<1)) != 0 ) __b_lcd.setPixel( x, 1, 0xff000000);
	        		else __b_lcd.setPixel( x, 1, 0xffe0e0e0);
	        		if( (b&(1<<2)) != 0 ) __b_lcd.setPixel( x, 2, 0xff000000);
	        		else __b_lcd.setPixel( x, 2, 0xffe0e0e0);
	        		if( (b&(1<<3)) != 0 ) __b_lcd.setPixel( x, 3, 0xff000000);
	        		else __b_lcd.setPixel( x, 3, 0xffe0e0e0);
	        		// High nibble goes 78 columns right, into the second half of the bitmap.
	        		x += 78;
	        		if( (b&(1<<4)) != 0 ) __b_lcd.setPixel( x, 0, 0xff000000);
	        		else __b_lcd.setPixel( x, 0, 0xffe0e0e0);
	        		if( (b&(1<<5)) != 0 ) __b_lcd.setPixel( x, 1, 0xff000000);
	        		else __b_lcd.setPixel( x, 1, 0xffe0e0e0);
	        		if( (b&(1<<6)) != 0 ) __b_lcd.setPixel( x, 2, 0xff000000);
	        		else __b_lcd.setPixel( x, 2, 0xffe0e0e0);
	        		if( (b&(1<<7)) != 0 ) __b_lcd.setPixel( x, 3, 0xff000000);
	        		else __b_lcd.setPixel( x, 3, 0xffe0e0e0);
	        	} else {
	        		if( (b&(1<<0)) != 0 ) __b_lcd.setPixel( x, 4, 0xff000000);
	        		else __b_lcd.setPixel( x, 4, 0xffe0e0e0);
	        		if( (b&(1<<1)) != 0 ) __b_lcd.setPixel( x, 5, 0xff000000);
	        		else __b_lcd.setPixel( x, 5, 0xffe0e0e0);
	        		if( (b&(1<<2)) != 0 ) __b_lcd.setPixel( x, 6, 0xff000000);
	        		else __b_lcd.setPixel( x, 6, 0xffe0e0e0);
	        		x += 78;
	        		if( (b&(1<<4)) != 0 ) __b_lcd.setPixel( x, 4, 0xff000000);
	        		else __b_lcd.setPixel( x, 4, 0xffe0e0e0);
	        		if( (b&(1<<5)) != 0 ) __b_lcd.setPixel( x, 5, 0xff000000);
	        		else __b_lcd.setPixel( x, 5, 0xffe0e0e0);
	        		if( (b&(1<<6)) != 0 ) __b_lcd.setPixel( x, 6, 0xff000000);
	        		else __b_lcd.setPixel( x, 6, 0xffe0e0e0);
	        	}
        		__lcd.refresh();
        	}
		}
	}

	/**
	 * Copies each lit indicator's source strip to its scaled place at the top of the view; relies
	 * on tables that setSize fills, so setSize must have run.
	 */
	static private void drawAnns( Canvas canvas ) {
		int i;
		for( i=0; i<16; i++ ) {
			if( __annun[i] ) {
				__annsSrcRect.set(__annun_x_o[i], 0, __annun_x_o[i]+__annun_w_o[i], 18);
				__annsDstRectF.left = __annun_xd[i];
				__annsDstRectF.right = __annun_xd[i] + __annun_wd[i];
				__annsDstRectF.top = 0;
				__annsDstRectF.bottom = __annun_hd[i];
				canvas.drawBitmap( __b_annun, __annsSrcRect, __annsDstRectF, __annP);
			}
		}
	}
	
	/**
	 * Only marks the view; the thread posts the invalidate on its next pass, about 66 ms later or
	 * at once if it is woken from a long sleep.
	 */
	public void refresh() {
		synchronized( __onDrawDstRectF ) {
			if( __sleep ) {
				wake();
			}
			_refresh = true;
		}
	}
	
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw( canvas );
        float r = getMeasuredWidth();
        float b = getMeasuredHeight();
		__onDrawDstRectF.set(0, 0, r, b);
		synchronized( __onDrawDstRectF ) {
			if( _kind == 0 ) {
				canvas.drawBitmap( _background, null, __onDrawDstRectF, null );
				if( __enable && LH5801.__bf ) {
			        canvas.drawBitmap( __b_lcd, null, __lcdDstRectF, null );
				}
		    	_refresh = false;
			} else if( _kind == 1 ) {
				canvas.drawBitmap( _background, null, __onDrawDstRectF, null );
				if( __enable && LH5801.__bf ) {
					drawAnns( canvas );
				}
		    	_refresh = false;
			} else {
			    canvas.drawBitmap( _background, null, __onDrawDstRectF, null );
			}
		}
    }

	/**
	 * Checks only __lcd and assumes the indicator view exists whenever the dot view does.
	 */
	public static void refreshAll() {
		if( __lcd != null ) {
			__lcd.refresh();
			__annunciators.refresh();
		}
	}
	
	/**
	 * Acts only on a change; wake lets the blank display appear without waiting out a long sleep.
	 */
	public static void display_off() {
		if( __lcd != null ) {
			if( __enable ) {
				__enable = false;
				__lcd.refresh();
				__annunciators.refresh();
				wake();
			}
		}
	}
	
	public static void display_on() {
		if( __lcd != null ) {
			if( ! __enable ){
				__enable = true;
				__lcd.refresh();
				__annunciators.refresh();
				wake();
			}
		}
	}
	
	/**
	 * Only clears the flag; nothing here redraws.
	 */
	public static void display_blink_off() {
		if( __lcd != null ) {
			if( __blink ) {
				__blink = false;
			}
		}
	}
	
	public static void display_blink_on() {
		if( __lcd != null ) {
			if( ! __blink ){
				__blink = true;
			}
		}
	}
	
	/**
	 * Interrupting cuts short the thread's current sleep; it swallows the exception and goes on to
	 * check the marks.
	 */
	public static void wake() {
		if( __display != null ) __display.interrupt();
	}

	/**
	 * __run is cleared before the interrupt so the thread sees it right after waking, breaks, and
	 * clears __display.
	 */
	public static void kill() {
		if( __display != null ) {
			__display.__run = false;
			__display.interrupt();
		}
	}

	/**
	 * The isAlive check avoids starting a running thread twice; once a thread ends __display is
	 * null, so a new view must be constructed to get a fresh thread.
	 */
	public static void start() {
		if( __display != null ) {
			if( !__display.isAlive() ) {
				__display.start();
			}
		}
	}

	/**
	 * Reads in the order saveStateBuff writes: the enable line, then the flags through
	 * Util.readFlagBuff. Any exception returns false, possibly after __enable has already changed.
	 * Dot pixels are not part of this state; __buildLcd rebuilds them from memory when the thread
	 * starts.
	 */
	public static boolean loadStateBuff(BufferedReader br) {
		boolean rc = false;
    	try {
			__enable = Boolean.parseBoolean(br.readLine());
			Util.readFlagBuff(br, __annun, 0, 15);
			rc = true;
    	} catch( Exception e ) {}
    	return rc;
	}
	public static void saveStateBuff(BufferedWriter bw) throws IOException {
		bw.write(String.valueOf(__enable)+"\n");
		Util.writeFlagBuff(bw, __annun, 0, 15);
	}
	
	
	/**
	 * Height sums the five bands in the top-to-bottom order the constructor's slices assume.
	 */
	private static void createBackLcd() {
   		__back_lcd = Bitmap.createBitmap(Util.__width, Util.__hd_ftop+Util.__hd_ann+Util.__hd_fmid+Util.__hd_lcd+Util.__hd_fbot, Bitmap.Config.ARGB_8888);
   		__back_lcd.eraseColor(0xffe0e0e0);
	}
	
	/**
	 * Stops the thread and drops the background so later views rebuild it at the current size.
	 */
	public static void remove() {
		kill();
		__back_lcd = null;
	}

	/**
	 * Inner class, so it belongs to the instance that created it, while reading the shared static
	 * state.
	 */
	private class __Display extends Thread {

		private boolean __run = true;

		@Override
		public void run() {

			// First pass paints every dot from current memory before periodic redraws begin.
			if( __b_lcd != null ) __buildLcd();

			__lcd._refresh = true;
			__annunciators._refresh = true;

			while( __run ) {
				// Without a CPU it only polls once a second.
				if( LH5801.__cpu == null ) {
					try { __sleep = true; sleep(1000); } catch(InterruptedException e) {}
					__sleep = false;
					continue;
				}
				// 66 ms gives about 15 redraw checks per second; a sleeping CPU stretches this to
				// 1 s, with __sleep marking the wait as one refresh should interrupt.
				try { __sleep = LH5801.__sleep; sleep(__sleep ? 1000 : 66); } catch(InterruptedException e) {}
				__sleep = false;
				// After kill's interrupt the loop exits without posting.
				if( ! __run ) break;
				if( __lcd._refresh ) {
					// The mark is cleared before posting, so a refresh arriving later sets it
					// again for the next pass.
					__lcd._refresh = false;
					__lcd.postInvalidate();
				}
				if( __annunciators._refresh ) {
					__annunciators._refresh = false;
					__annunciators.postInvalidate();
				}
			}
			// Clearing the reference makes start do nothing and lets the next constructor create a
			// new thread.
			__display = null;
		}
	}
}
