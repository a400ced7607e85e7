// Stand-in for the device's camera app (the camera is a device part that the JVM does not have):
// it answers the image capture intent (MediaStore.ACTION_IMAGE_CAPTURE) as a camera app does. What
// its lens sees is a plain frame of one colour; the picture is written as a JPEG to the place that
// the intent's EXTRA_OUTPUT names, and the caller is answered RESULT_OK (RESULT_CANCELED when the
// picture cannot be written there).
package host.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

public class CameraApp extends Activity {

    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;
    public static final int FRAME_COLOR = Color.rgb(40, 120, 200);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(output);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            setResult(RESULT_OK);
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // the picture is written; Robolectric's descriptor may fail to close without java.io opened to it
        }
        finish();
    }
}
