/*
 * Shows a QR code built from a security payload for one contact and lets the user scan the
 * contact's code to mark them verified. onCreate loads the contact and starts a dedicated
 * HandlerThread that renders the QR bitmap off the UI thread, then hands it back to the UI thread.
 * A scan result arrives through onActivityResult, is checked against the contact, stored, and
 * reflected in the verified overlay.
 */
package com.brivirio.messenger.module.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class VerifySecurityActivity extends BaseActivity {

    /**
     * Intent extra holding the contact id as a long; startFor writes it and onCreate reads it.
     */
    static final String ARG_KEY_CONTACT_ID = "arg_key_contact_id";

    @Bind(R.id.image)
    protected ImageView mImage;

    @Bind(R.id.progressBar)
    protected ProgressBar mProgressBar;

    @Bind(R.id.lockOkLayout)
    protected View mOkView;

    private Contact mContact;
    /**
     * Bound to the CreateQrThread looper made in onCreate; onDestroy quits that looper.
     */
    private Handler mHandler;
    /**
     * Set when a scanned code fails the check, so onPostResume shows the invalid-code dialog once
     * and then clears it.
     */
    private boolean mShowDialog = false;
    private boolean mHasQR = false;

    /**
     * Runs on the handler thread; any exception from payload generation or encoding is only
     * logged, which leaves the progress bar showing.
     */
    private Runnable mMakeQrRunnable = new Runnable() {
        @Override
        public void run() {
            QRCodeWriter writer = new QRCodeWriter();
            try {
                String payload = getCoreService().getSecurityManager().generatePayload(mContact);
                final BitMatrix bitMatrix = writer.encode(payload, BarcodeFormat.QR_CODE, 512, 512);
                // Width and height are read back from the matrix rather than assumed to be 512,
                // and RGB_565 suffices because every pixel is opaque black or white.
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }

                // Views may only be touched on the UI thread, so the finished bitmap is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImage.setImageBitmap(bmp);
                        mHasQR = true;
                        updateOverlay();
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                logger.error("error", e);
            }
        }
    };

    public void onEventMainThread(ContactUpdateEvent event) {
        // Only successful updates for the contact shown here matter; the verified overlay is
        // refreshed and the QR code regenerated on the worker thread.
        if (event.isOk() && mContact.getId().equals(event.getData().getId())) {
            updateOkView();
            mHandler.post(mMakeQrRunnable);
        }
    }

    public static void startFor(Context context, Contact contact) {
        Intent intent = new Intent(context, VerifySecurityActivity.class);
        intent.putExtra(ARG_KEY_CONTACT_ID, contact.getId());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_security_code);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.verify_contact);

        // A missing extra yields id 0.
        long contactId = getIntent().getLongExtra(ARG_KEY_CONTACT_ID, 0);
        mContact =  getCoreService().getContactsManager().find(contactId);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(ContactsUtil.getContactName(mContact));
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.requestLayout();
        }

        // Each activity instance owns its own rendering thread, and the first QR render is queued
        // right away.
        HandlerThread handlerThread = new HandlerThread("CreateQrThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mHandler.post(mMakeQrRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so contact updates arriving while the
        // activity is stopped are not delivered here.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    private void updateOkView() {
        mOkView.setVisibility(mContact.getIsVerified() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateOkView();
    }

    @Override
    protected void onDestroy() {
        // Pending renders are dropped and the looper quit so the thread ends together with the
        // activity.
        mHandler.removeCallbacks(mMakeQrRunnable);
        mHandler.getLooper().quit();
        super.onDestroy();
    }

    @OnClick(R.id.scan)
    protected void scan() {
        // When PermissionUtil reports the permission missing, it is requested with code 38, and a
        // grant comes back through onRequestPermissionsResult to call scan() again.
        if (PermissionUtil.isCanMakePhotoStorage(this)) {
            QRScannerActivity.startFor(this, mContact);
        } else {
            PermissionUtil.requestPermissionForMakePhotoStorage(this, 38);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Only granted results are dispatched; request codes other than 38 go to the superclass.
        if (PermissionUtil.isPermissionGranted(grantResults)) {
            switch (requestCode) {
                case 38:
                    scan();
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For request code 66 with RESULT_OK, the returned arg_key_code string is checked
            // against this contact's payload and the outcome is persisted whether valid or not.
            case 66:
                if (resultCode == Activity.RESULT_OK) {
                    String code = data.getStringExtra("arg_key_code");
                    boolean valid = getCoreService().getSecurityManager().checkPayload(mContact, code);
                    logger.debug("valid {}", valid);
                    getCoreService().getContactsManager().updateVerified(mContact, valid);
                    if (valid)
                        mOkView.setVisibility(View.VISIBLE);
                    else {
                        // onActivityResult runs before the activity resumes, so the dialog is
                        // deferred to onPostResume, when fragment transactions can be committed.
                        mShowDialog = true;
                        mOkView.setVisibility(View.GONE);
                    }
                    updateOverlay();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mShowDialog) {
            mShowDialog = false;
            CodeIsNotValidDialog.newInstance().show(getSupportFragmentManager(), "");
        }
    }

    private void updateOverlay() {
    }
}
