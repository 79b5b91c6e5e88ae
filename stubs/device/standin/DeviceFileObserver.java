/*
 * Part of the device stand-in: FileObserver as Android has it. On Android startWatching on a path
 * that does not exist does nothing; Robolectric's throws NoSuchFileException. This skips such a
 * path and otherwise watches as Robolectric does. Named in robolectric.properties.
 */
package standin;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;

@Implements(FileObserver.class)
public class DeviceFileObserver extends ShadowFileObserver {
    private File path;

    @Implementation
    protected void __constructor__(String path, int mask) {
        this.path = new File(path);
        super.__constructor__(path, mask);
    }

    @Implementation
    protected synchronized void startWatching() throws IOException {
        if (path.exists()) {
            super.startWatching();
        }
    }
}
