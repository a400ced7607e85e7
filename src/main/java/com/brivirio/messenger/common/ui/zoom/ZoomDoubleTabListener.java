/*
 * Toggles zoom on a double tap: below the controller's maximum scale it zooms straight to the
 * maximum, otherwise it goes back to the minimum, centred on the tapped spot. The tap is turned
 * into fractions of the image bounds, so the controller can keep that image point under the
 * finger. Animated controllers get the animated zoomToPoint overload; others zoom at once. Single
 * taps and the extra double-tap events are left unhandled.
 */
package com.brivirio.messenger.common.ui.zoom;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ZoomDoubleTabListener implements GestureDetector.OnDoubleTapListener {

  private DefaultZoomableController mZoomableController;

  public ZoomDoubleTabListener(DefaultZoomableController mZoomableController) {
    this.mZoomableController = mZoomableController;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    float maxScale = mZoomableController.getMaxScaleFactor();

    RectF imageBounds = mZoomableController.getImageBounds();

    float eventX = e.getX();
    float eventY = e.getY();
    // Fractions of the current image rect: with left 100, width 400 and a tap at x 300, the x
    // value is (300-100)/400 = 0.5, the horizontal middle.
    PointF imagePoint = new PointF(
        (eventX - imageBounds.left) / imageBounds.width(),
        (eventY - imageBounds.top) / imageBounds.height()
    );

    float scale;

    // Any scale short of the maximum jumps to the full maximum; being at or above the maximum
    // resets to the minimum.
    if (mZoomableController.getScaleFactor() < maxScale) {
      scale = maxScale;
    } else {
      scale = mZoomableController.getMinScaleFactor();
    }

    if (mZoomableController instanceof AbstractAnimatedZoomableController) {
      AbstractAnimatedZoomableController controller = (AbstractAnimatedZoomableController) mZoomableController;
      controller.zoomToPoint(scale, imagePoint, new PointF(eventX, eventY), 7, 200L, null);
      return true;
    }
    mZoomableController.zoomToPoint(scale, imagePoint, new PointF(eventX, eventY));
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }
}
