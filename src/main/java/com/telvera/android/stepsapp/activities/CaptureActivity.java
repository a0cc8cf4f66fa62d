package com.telvera.android.stepsapp.activities;

/**
 * The scanner screen IntentIntegrator starts (MainActivity.qrScan sets it as the capture
 * activity). The library's activity does the scanning and returns the result.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
