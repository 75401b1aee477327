/*
 * Stands in for the phone's data partition (Environment.getDataDirectory(), "/data" on a phone):
 * a folder in the run's temporary directory, so that what the app keeps under /data/data/<package>
 * stays inside the run (Phone.setUpPhone makes StatFs report room on the storage).
 * Register it with @Config(shadows = PhoneStorage.class).
 */
package phone;

import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class PhoneStorage extends ShadowEnvironment {
    @Implementation
    protected static File getDataDirectory() {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("phone-data").toFile();
    }
}
