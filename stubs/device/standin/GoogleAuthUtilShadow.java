/*
 * Stand-in for Google sign-in: Play services, which hands out OAuth tokens, is not on the
 * Robolectric device. This shadow of GoogleAuthUtil.getToken gives a token naming the account,
 * which the Drive stand-in takes as that account's sign-in. Named in robolectric.properties.
 */
package standin;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.auth.GoogleAuthUtil")
public class GoogleAuthUtilShadow {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return DriveServer.TOKEN_PREFIX + accountName;
    }
}
