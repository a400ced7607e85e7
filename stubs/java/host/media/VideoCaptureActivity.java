// Stand-in for the device's camera app as it answers MediaStore.ACTION_VIDEO_CAPTURE (the host's,
// not the app's): a plain screen whose button records a short video (Recordings) and hands it back.
package host.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

/**
 * The button records two seconds into the file that the caller names (EXTRA_OUTPUT), or into the
 * camera's own folder, and answers with the video's Uri as the result data.
 */
public class VideoCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button record = new Button(this);
        record.setText("Record");
        record.setOnClickListener(v -> {
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File file = output != null && "file".equals(output.getScheme()) ? new File(output.getPath())
                    : new File(getExternalFilesDir("DCIM"), "VID_" + System.currentTimeMillis() + ".mp4");
            try {
                Recordings.writeVideo(file, 2);
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
        setContentView(record);
    }
}
