package app.util;

import f.a_2;
import f.d_2;

public class ScanUtils {

    public static void stopScan(d_2 scanHolder) {
        // Does nothing when the holder returns no scanner.
        a_2 scanner = scanHolder.V();
        if (scanner != null) {
            scanner.k();
        }
    }

}
