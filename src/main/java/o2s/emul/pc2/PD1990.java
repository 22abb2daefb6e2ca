package o2s.emul.pc2;

import java.util.Calendar;

/**
 * Emulates a serial clock-calendar chip. State 0 is idle, 1 is shifting bits on the clock line,
 * and 2 is pulse output.
 */
class PD1990 
{
  private static final String __D_TAG = "pc2-pd1990";

  private static int __dataOut = 0, __dataIn = 0;
  private static int __stb = 0, __clk = 0, __c0 = 0, __c1 = 0, __c2 = 0;
  private static int __cmd = 0;
  private static int __tp = 0, __cpt = 0, __ntp = 0;
  public static int __state = 0;
  
  // calendar data
  private static long __data = 0;
  private static int __inD = 0;

  /**
   *  "Simulates" the in operation, considering what was sent before 
   *  and what is pending 
   */
  public static void in(int data)
  {
    // Input bits: bit 0 is data in, bit 1 strobe, bit 2 clock, bits 3 to 5 the command.
    int nstb = ((data & 2) == 2) ? 1 : 0;
    int nclk = ((data & 4) == 4) ? 1 : 0;
    __dataIn = ((data & 1) != 0) ? 1 : 0;
    __c0 = ((data & 8) != 0) ? 1 : 0;
    __c1 = ((data & 16) != 0) ? 1 : 0;
    __c2 = ((data & 32) != 0) ? 1 : 0;

    if (__state != 1)
    {
    	/** if "state" is 0 or 2 and stobe has a rising edge, get __cmd */
      if (__stb == 0 && nstb == 1)
      {
        __state = 1;
        // For example c2=0, c1=1, c0=1 gives command 3, a time read.
        __cmd = (__c2 << 2) | (__c1 << 1) | __c0;
        __cpt = 0; // reset clock
        switch (__cmd)
        {
          case 0: // register shift
            __state = 0; // no pulse
            break;

          case 1: // time set and counter hold
          case 2: // time set & counter read 
            break;

          case 3: // time read
          {
            // Packs ten BCD nibbles, month first, then weekday and two digits each for day, hour,
            // minute and second. For example March, weekday 1, 07 14:05:09 gives 0x3107140509. The
            // lowest bit goes out first, and one bit is presented at once on the strobe.
            Calendar c = Calendar.getInstance();
            int value = c.get(Calendar.MONTH) + 1;
            __data = value;
            value =  c.get(Calendar.DAY_OF_WEEK);
            __data <<= 4; __data |= value;
            value = c.get(Calendar.DAY_OF_MONTH);
            __data <<= 4; __data |= value/10;
            __data <<= 4; __data |= value%10;
            value = c.get(Calendar.HOUR_OF_DAY);
            __data <<= 4; __data |= value/10;
            __data <<= 4; __data |= value%10;
            value = c.get(Calendar.MINUTE);
            __data <<= 4; __data |= value/10;
            __data <<= 4; __data |= value%10;
            value = c.get(Calendar.SECOND);
            __data <<= 4; __data |= value/10;
            __data <<= 4; __data |= value%10;
            __dataOut = (int)(__data & 1);
            __data = __data >> 1;
            __tp = 1;
          } 
          break;
          
          case 4: // 1 Hz
            // __ntp is set only here and in the two cases below, which also set state 2, so calc
            // never divides by zero.
            __ntp = 10160; 
            __state = 2; break;
          case 5: // 4 Hz
            __ntp = 2540; __state = 2; break;
          case 6: // 32 Hz
            __ntp = 317; __state = 2; break;
          default:
            __tp = 0;
            __state = 0;
        } 
      }
    }
    else if (__state == 1) // state == 1
    {
      if (nclk == 1 && __clk == 0) // clk rising edge
      {
        if (__cmd == 3)
        {
          __dataOut = (int)__data & 1;
          __data = __data >> 1;
          __tp = 1; // tp is high
        }
        __cpt++;
      }
      if (nclk == 0 && __clk == 1) // clk falling edge
      {
        // After 40 rising edges, one per packed bit, the next falling edge returns the chip to
        // idle.
        if (__cpt == 40)
          __state = 0;
        __tp = 0; // tp is low
      }
    }
    __stb = nstb;
    __clk = nclk;
    __inD = data;
  }

  /**
   * In pulse mode tp is a square wave toggling every __ntp cycles.
   * Returns dataout (bit 6) and tp (bit 5).
   */
  public static int calc(int cycles)
  {
    if (__state == 2)
      __tp = (cycles / __ntp) & 1;
    return (__dataOut <<6) | (__tp<<5); // dataout & tp
  }
}
