package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Profile;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;

/**
 * Shows the user's own Facebook id as a QR code. A friend who scans it adds the user as a friend
 * (MainActivity.onActivityResult treats a numeric scan as a user id).
 */
public class MyQRActivity extends Activity {

    private static final String TAG = "MyQRActivity";
    private static final int QR_SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.my_qr_activity);

        ImageView qrImage = findViewById(R.id.my_qr_image);
        String myId = Profile.getCurrentProfile().getId();
        try {
            Bitmap qr = new BarcodeEncoder().encodeBitmap(myId, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            qrImage.setImageBitmap(qr);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        findViewById(R.id.my_qr_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.finish(MyQRActivity.this);
            }
        });
    }
}
