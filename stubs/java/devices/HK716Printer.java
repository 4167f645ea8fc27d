// Stand-in for the HK716 printer device, which can't be had here.
// It prints nothing: it only keeps what was printed (static list `printed`) and counts the cuts.
package devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HK716Printer {
    /** Texts printed on any HK716Printer, oldest first. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /** Paper cuts made on any HK716Printer. */
    public static volatile int cuts;

    private boolean opened;

    public void open() {
        opened = true;
    }

    public void printText(String text) {
        Check();
        printed.add(text);
    }

    public void cutPaper() {
        Check();
        synchronized (HK716Printer.class) {
            cuts++;
        }
    }

    public void close() {
        opened = false;
    }

    private void Check() {
        if (!opened) {
            throw new IllegalStateException("HK716 Printer Not Open!!");
        }
    }
}
