/*
 * Part of the device stand-in: a started service is created (once) and handed each intent
 * started for it on the main thread, as Android does; Robolectric only records the intent.
 * Named in robolectric.properties.
 */
package standin;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        Device.deliverService(service);
        return name;
    }
}
