/*
 * Emulates the registers of an I/O chip as static state that the CPU side reads and writes by port
 * number. Writes to the direction and port A registers recompute the keyboard input from the
 * per-row key bits. The ON key is tracked on port B bit 7, and it can raise the `__ir2` flag on
 * LH5801. Port C writes go to `PD1990`, and port B reads merge in `PD1990.calc`. All state
 * round-trips through text, one decimal value per line.
 */
package o2s.emul.pc2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

class LH5811 {
    private static final String TAG = "PC2-Io";

    /** data latch, acts like txd buffer */
    private static int dataLatch = 0x0;
    /** incoming data */
    private static int serialData = 0x0;
    /** output register G */
    private static int portG = 0x0;
    /** output register F */
    private static int portF = 0x0;
    /** interrupt register, only saved and restored */
    private static int ifReg = 0x0;
    /** interrupt mask (low 4 bits) */
    private static int interruptMask = 0x0;

    /** output port A, its low bits select the keyboard rows to scan */
    public static int __opa = 0x0;
    /** output port B */
    public static int __opb = 0x0;
    /** output port C, also fed to the clock chip */
    public static int __opc = 0x0;
    /** direction of data I/O port A */
    public static int __dda = 0x0;
    /** direction of data I/O port B */
    public static int __ddb = 0x0;
    /**
     * `serialFlag`, `clockFlag` and `irqFlags` are only reported through the INT register and
     * saved or restored within this class. `txDone` and `rxDone` appear as SIO bits 3 and 2.
     */
    private static int serialFlag = 0x0;
    private static int clockFlag = 0x0;
    private static int irqFlags = 0x0;
    private static int txDone = 0x0;
    private static int rxDone = 0x0;
    private static int ifFlag1 = 0x0;
    private static int ifFlag0 = 0x0;

    /**
     * Holds the ON key state so that `checkOn` can raise the interrupt again while the key stays
     * pressed.
     */
    public static boolean __onPressed = false;
    // Keyboard
    private static int[] keys = new int[8];
    /**
     * Active low: a cleared bit means a pressed key in one of the selected rows.
     */
    public static int __inKeys = 0;

    private static int cycles;
    private static int programCounter;

    /**
     * Raises the interrupt only when PB7 is an input (DDB bit 7 clear) and INT mask bit 1 is set.
     * It runs after DDB and INT writes, so enabling the mask while ON is held still fires.
     */
    public static void checkOn() {
        if (__onPressed && ((__ddb & 0x80) == 0) && ((interruptMask & 0x2) != 0)) {
            LH5801.__ir2 = true;
        }
    }

    /**
     * On press, `ifFlag1` is set only on the edge where PB7 was clear. `wake` is called on every
     * press, even when the mask blocks the interrupt. A release changes PB7 and `ifFlag1` only
     * when PB7 is an input.
     */
    public static void setOnTouched(boolean touch) {
        __onPressed = touch;
        if (touch) {
            if ((__ddb & 0x80) == 0) {
                if ((__opb & 0x80) == 0) {
                    ifFlag1 = 1;
                }
                __opb |= 0x80;
            }
            if (((__ddb & 0x80) == 0) && ((interruptMask & 0x2) != 0)) {
                LH5801.__ir2 = true;
            }
            LH5801.wake();
        } else {
            if ((__ddb & 0x80) == 0) {
                __opb &= 0x7f;
                ifFlag1 = 0;
            }
        }
    }

    /**
     * `in` must be 0 to 7 or the array access throws; `out` holds the key bits, which are ORed
     * into that row.
     */
    public static void setKbdOr(short out, short in) {
        keys[in] |= out;
        calcIn();
    }

    public static void setKbdNand(short out, short in) {
        keys[in] &= ~out;
        calcIn();
    }

    /**
     * A row is scanned when its OPA bit is low and its DDA bit is set. Example: `__dda` 0xff,
     * `__opa` 0xfe, `keys[0]` 0x05 gives `in` 0x05, so `__inKeys` becomes 0xfa.
     */
    public static void calcIn() {
        int in = 0;
        if (((__opa & 1) == 0) && ((__dda & 1) != 0)) {
            in = in | keys[0];
        }
        if (((__opa & 2) == 0) && ((__dda & 2) != 0)) {
            in = in | keys[1];
        }
        if (((__opa & 4) == 0) && ((__dda & 4) != 0)) {
            in = in | keys[2];
        }
        if (((__opa & 8) == 0) && ((__dda & 8) != 0)) {
            in = in | keys[3];
        }
        if (((__opa & 0x10) == 0) && ((__dda & 0x10) != 0)) {
            in = in | keys[4];
        }
        if (((__opa & 0x20) == 0) && ((__dda & 0x20) != 0)) {
            in = in | keys[5];
        }
        if (((__opa & 0x40) == 0) && ((__dda & 0x40) != 0)) {
            in = in | keys[6];
        }
        if (((__opa & 0x80) == 0) && ((__dda & 0x80) != 0)) {
            in = in | keys[7];
        }
        __inKeys = in ^ 0xff;
    }

    /**
     * Stores `dcycles` for `PD1990.calc`. TXD, PF and unknown ports read as 0xff, and every result
     * is cut to 8 bits.
     */
    public static int read(int port, int pc, int dcycles) {
        cycles = dcycles;
        programCounter = pc;
        int ret = 0xff;
        switch (port) {
        case 0xc: // DDA
            ret = __dda;
            break;
        case 0xd: // DDB
            ret = __ddb;
            break;
        case 0xe: // OPA
            ret = __opa;
            break;
        case 0x5: // RXD
            ret = serialData;
            // Reading RXD clears `rxDone`, so SIO bit 2 drops until it is set again.
            rxDone = 0;
            break;
        case 0xb: // SIO
            ret = (txDone << 3) | (rxDone << 2) | (ifFlag1 << 1) | (ifFlag0 << 0);
            break;
        case 0x9: // PG
            ret = portG;
            break;
        case 0x8: // PC
            ret = __opc;
            break;
        case 0xa: // INT
            // Bit 7 is clockFlag, bit 6 is serialFlag, bit 5 is PB7 (0x80 >> 2), from bit 4 up is
            // irqFlags, and the low 4 bits are the mask. Example: mask 0x2 with PB7 set gives
            // 0x22.
            ret = interruptMask | (clockFlag << 7) | (serialFlag << 6) | ((__opb & 0x80) >> 2) | (irqFlags << 4);
            break;
        case 0xf: // PORTB
            // Reading port B rebuilds `__opb`. It keeps bit 7, forces bit 3 on, and drops the
            // other bits, such as those set by `setPB6` or `setPB5`, unless `PD1990.calc` returns
            // them.
            __opb = (__opb & 0x80) | 0x8;
            __opb = __opb | PD1990.calc(cycles);
            ret = __opb;
            break;
        case 0x6: // TXD
            break;
        case 0x7: // PF
            break;
        default:
            break;
        }
        return ret & 0xff;
    }

    public static void setPB6(boolean value) {
        if (value) {
            __opb |= 0x40;
        } else {
            __opb &= ~0x40;
        }
    }

    public static void setPB5(boolean value) {
        if (value) {
            __opb |= 0x20;
        } else {
            __opb &= ~0x20;
        }
    }

    /**
     * DDB and INT writes recheck the ON interrupt; DDA and OPA writes recompute the keyboard
     * input.
     */
    public static void write(int port, int data) {
        switch (port) {
        case 0xd: // DDB
            __ddb = data;
            checkOn();
            break;
        case 0xc: // DDA
            __dda = data;
            calcIn();
            break;
        case 0xe: // OPA
            __opa = data;
            calcIn();
            break;
        case 0x6: // TXD
            dataLatch = data;
            // Clearing `txDone` makes SIO bit 3 read 0 after each byte is latched.
            txDone = 0;
            break;
        case 0xb: // SIO
            // Only bits 1 and 0 are taken; the transfer bits 2 and 3 cannot be written here.
            ifFlag1 = (data & 0x2) >> 1;
            ifFlag0 = (data & 0x1);
            break;
        case 0x9: // PG
            portG = data;
            break;
        case 0x8: // PC, also passed to the clock chip
            __opc = data;
            PD1990.in(data);
            break;
        case 0xa: // INT
            interruptMask = (data & 0xf);
            checkOn();
            break;
        case 0x7: // PF
            portF = data;
            break;
        case 0xf: // PORTB
            // Replaces every bit, including the PB7 ON state kept by `setOnTouched`.
            __opb = data;
            break;
        default:
            break;
        }
    }

    public static void launchTimers() {
    }

    /**
     * Values must come in the same order `saveStateBuff` writes them. A missing line or a bad
     * number returns false, and any fields read before the failure keep their new values.
     */
    public static boolean loadStateBuff(BufferedReader br) {
        try {
            dataLatch = Integer.decode(br.readLine());
            serialData = Integer.decode(br.readLine());
            portG = Integer.decode(br.readLine());
            portF = Integer.decode(br.readLine());
            ifReg = Integer.decode(br.readLine());
            interruptMask = Integer.decode(br.readLine());
            __opa = Integer.decode(br.readLine());
            __opb = Integer.decode(br.readLine());
            __opc = Integer.decode(br.readLine());
            __dda = Integer.decode(br.readLine());
            __ddb = Integer.decode(br.readLine());
            serialFlag = Integer.decode(br.readLine());
            clockFlag = Integer.decode(br.readLine());
            irqFlags = Integer.decode(br.readLine());
            txDone = Integer.decode(br.readLine());
            rxDone = Integer.decode(br.readLine());
            ifFlag1 = Integer.decode(br.readLine());
            ifFlag0 = Integer.decode(br.readLine());
        } catch (Exception e) {
            return false; // wrong format
        }
        return true;
    }

    /**
     * Writes the 18 fields as decimal lines, and any `IOException` from the writer propagates to
     * the caller.
     */
    public static void saveStateBuff(BufferedWriter bw) throws IOException {
        bw.write(String.format("%d\n", dataLatch));
        bw.write(String.format("%d\n", serialData));
        bw.write(String.format("%d\n", portG));
        bw.write(String.format("%d\n", portF));
        bw.write(String.format("%d\n", ifReg));
        bw.write(String.format("%d\n", interruptMask));
        bw.write(String.format("%d\n", __opa));
        bw.write(String.format("%d\n", __opb));
        bw.write(String.format("%d\n", __opc));
        bw.write(String.format("%d\n", __dda));
        bw.write(String.format("%d\n", __ddb));
        bw.write(String.format("%d\n", serialFlag));
        bw.write(String.format("%d\n", clockFlag));
        bw.write(String.format("%d\n", irqFlags));
        bw.write(String.format("%d\n", txDone));
        bw.write(String.format("%d\n", rxDone));
        bw.write(String.format("%d\n", ifFlag1));
        bw.write(String.format("%d\n", ifFlag0));
    }

}
