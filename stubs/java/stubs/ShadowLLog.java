package stubs;

import android.util.Log;

import com.garlevel.face.LLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native logger of garlevel_face: writes to android's log. */
@Implements(LLog.class)
public class ShadowLLog {
    @Implementation
    protected static void log(int level, String tag, String logMsg) {
        Log.println(level, tag, logMsg);
    }
}
