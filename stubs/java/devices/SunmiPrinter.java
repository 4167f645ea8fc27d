// Stand-in for the SUNMI built-in printer service (woyou IWoyouService), which can't be had here.
// It prints nothing: it only keeps what was printed, in the static list `printed`.
package devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SunmiPrinter {
    /** Texts printed while bound, oldest first. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private static volatile boolean bound;

    private SunmiPrinter() {
    }

    public static void bind() {
        bound = true;
    }

    public static void unbind() {
        bound = false;
    }

    public static boolean isBound() {
        return bound;
    }

    public static void printText(String text) {
        if (!bound) {
            throw new IllegalStateException("Sunmi Printer Service Not Bound!!");
        }
        printed.add(text);
    }
}
