/*
 * Shows a test screen with the call-wait ripple view and a dot indicator, both animating from the
 * start. onCreate inflates the layout, binds the two views, registers the activity as the ripple
 * view's call listener and starts both animations. The accept, decline and message callbacks only
 * show a fixed toast label.
 */
package com.brivirio.messenger.module;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.CallCircleIndicator;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.call.CallViewListener;
import com.brivirio.messenger.module.call.RippleBackground;

public class TestActivity extends BaseActivity implements CallViewListener {

  @Bind(R.id.call_wait_view)
  protected RippleBackground mWaitView;

  @Bind(R.id.call_circle_indicator)
  protected CallCircleIndicator mCallCircleIndicator;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test);
    // Must follow setContentView, because binding looks up the views in the inflated layout.
    ButterKnife.bind(this);
    mWaitView.setCallViewListener(this);
    mWaitView.setVisibility(View.VISIBLE);
    mWaitView.startRippleAnimation();
    mCallCircleIndicator.setDotsCount(3);
    mCallCircleIndicator.startAnimation();
  }

  @Override
  public void onAccept() {
    toast("accept");
  }

  @Override
  public void onDecline() {
    toast("decline");
  }

  @Override
  public void onMessage() {
    toast("onMessage");
  }
}
