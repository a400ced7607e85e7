// Stand-in for the place picker of the device's Google Play services (the host's, not the app's):
// a plain screen that offers the device's last known position and answers as the Places picker
// stand-in (stubs/java/com/google/android/gms/location/places/ui/PlacePicker) reads it.
package host.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;

import java.util.Locale;

/**
 * Shows where the device is (its location service's last known fix, GPS first) and a button that
 * picks that place: the answer carries its coordinates as its name. Without a fix there is nothing
 * to pick, and back leaves without a result.
 */
public class PlacePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location fix = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (fix == null) {
                fix = locations.getLastKnownLocation(provider);
            }
        }
        final Location here = fix;

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView where = new TextView(this);
        Button select = new Button(this);
        select.setText("Select this location");
        select.setEnabled(here != null);
        final String name = here == null ? "" : String.format(Locale.US, "%.5f, %.5f", here.getLatitude(), here.getLongitude());
        where.setText(here == null ? "Waiting for location" : name);
        select.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(PlacePicker.EXTRA_NAME, name)
                    .putExtra(PlacePicker.EXTRA_LATITUDE, here.getLatitude())
                    .putExtra(PlacePicker.EXTRA_LONGITUDE, here.getLongitude()));
            finish();
        });
        screen.addView(where);
        screen.addView(select);
        setContentView(screen);
    }
}
