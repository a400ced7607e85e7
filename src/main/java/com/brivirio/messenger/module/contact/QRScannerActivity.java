/*
 * Opens a camera scanner for a contact, checks each scanned text against that contact through the
 * security manager, and returns the text to the caller as an activity result. The caller starts it
 * with startFor, which passes the contact id. The contact is looked up in onCreate. The camera
 * runs between onResume and onPause. handleResult counts the scans that failed the check and, past
 * a limit, returns the next text without checking it.
 */
package com.brivirio.messenger.module.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;

import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Screen allow scan & parse qr codes, barcodes
 */
public class QRScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * The caller matches this request code in onActivityResult and reads the scanned text under
     * ARG_KEY_CODE.
     */
    public static final int REQUEST_CODE_SCAN_RESULT = 66;
    public static final String ARG_KEY_CODE = "arg_key_code";

    @Bind(R.id.qrdecoderview)
    protected ZXingScannerView qrCodeReaderView;
    /**
     * handleResult checks scans while mScanCount is 0 through 3, which makes four checked scans.
     * On the fifth scan the count is 4, which is over this limit, so that text is returned without
     * a check.
     */
    private static final int MAX_TRY_COUNT = 3;

    private int mScanCount = 0;
    private Contact mContact;

    public static void startFor(Activity activity, Contact contact) {
        Intent intent = new Intent(activity, QRScannerActivity.class);
        // Only the id is passed. onCreate loads the contact again by this id.
        intent.putExtra("arg_key_contact_id", contact.getId());
        activity.startActivityForResult(intent, REQUEST_CODE_SCAN_RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_decoder);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.scan_the_code);
        // A missing extra gives 0, which is then passed to find.
        long contactId = getIntent().getLongExtra("arg_key_contact_id", 0);
        mContact = getCoreService().getContactsManager().find(contactId);

        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_vector);
        // Tints the back arrow white so it shows on the action bar.
        backArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        // Wraps the current title in a white font tag, so setTitle must run before this line.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + (getSupportActionBar().getTitle()) + "</font>"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is registered again on every resume, before the camera starts, so results
        // reach this activity after it comes back from the background.
        qrCodeReaderView.setResultHandler(this); // Register ourselves as a handler for scan results.
        qrCodeReaderView.startCamera(); // Start camera on resume
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground, and onResume starts it
        // again.
        qrCodeReaderView.stopCamera(); // Stop camera on pause
    }

    //verify code
    @Override
    public void handleResult(Result rawResult) {
        // Once the count is over the limit, the text is returned as RESULT_OK without calling
        // checkPayload.
        if (mScanCount > MAX_TRY_COUNT) {
            Intent intent = new Intent();
            intent.putExtra(ARG_KEY_CODE, rawResult.getText());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // checkPayload compares the scanned text with the loaded contact. On success the text
            // goes back as RESULT_OK and the activity finishes.
            boolean valid = getCoreService().getSecurityManager().checkPayload(mContact, rawResult.getText());
            if (valid) {
                Intent intent = new Intent();
                intent.putExtra(ARG_KEY_CODE, rawResult.getText());
                setResult(RESULT_OK, intent);
                finish();
            }
            // Runs for every checked scan, valid or not, so the counter also rises after a
            // successful check.
            logger.debug("try {}, valid {}", mScanCount, valid);
            mScanCount++;
            // The scanner stops delivering results after each scan, so the preview must be resumed
            // to get the next one.
            qrCodeReaderView.resumeCameraPreview(this);
        }
    }
}
