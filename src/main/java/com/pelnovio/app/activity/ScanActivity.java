/*
 * Only sets inherited fields in its constructor, before onCreate reads titleRes; everything else
 * comes from FullScanActivity.
 */
package com.pelnovio.app.activity;

import com.pelnovio.app.R;

/**
 * The quick scan: the full scan screen running and showing scan type 1 (the installed apps).
 */
public class ScanActivity extends FullScanActivity {

    public ScanActivity() {
        titleRes = R.string.quick_scan;
        scanType = 1;
    }
}
