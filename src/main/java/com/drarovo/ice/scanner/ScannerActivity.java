package com.drarovo.ice.scanner;

import android.content.Intent;
import android.os.Bundle;

import com.drarovo.ice.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;

/**
 * Camera preview that reads one QR code and returns its text as "scanned_id" with RESULT_OK.
 * Back returns RESULT_CANCELED. The caller asks for the camera permission first.
 */
public class ScannerActivity extends BaseActivity implements BarcodeCallback {
    private DecoratedBarcodeView mBarcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBarcodeView = new DecoratedBarcodeView(this);
        mBarcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        setContentView(mBarcodeView);

        mBarcodeView.decodeSingle(this);
    }

    /** zxing's answer for the first decoded code. */
    @Override
    public void barcodeResult(BarcodeResult result) {
        setResult(RESULT_OK, new Intent().putExtra("scanned_id", result.getText()));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }
}
