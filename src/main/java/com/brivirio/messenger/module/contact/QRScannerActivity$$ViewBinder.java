/*
 * Finds the required scanner view by id and stores it in the activity's field, then clears it on
 * unbind.
 */
package com.brivirio.messenger.module.contact;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRScannerActivity$$ViewBinder<T extends QRScannerActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The layout must contain qrdecoderview as a ZXingScannerView, or bind fails with the quoted
    // field name.
    view = finder.findRequiredView(source, R.id.qrdecoderview, "field 'qrCodeReaderView'");
    target.qrCodeReaderView = (ZXingScannerView) finder.castView(view, R.id.qrdecoderview, "field 'qrCodeReaderView'");
  }

  @Override
  public void unbind(T target) {
    target.qrCodeReaderView = null;
  }
}
