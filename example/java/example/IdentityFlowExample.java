/*
 * Drives one full identity flow in a single Robolectric test. A phone device is set up, then
 * Device.start opens the host activity with five components and a result listener. Screens helpers
 * act out the user's steps in order: card scan, name confirmation, liveness and video recording
 * with upload. The listener and the waits share one list of operation codes. Liveness prompts run
 * until the compare result arrives, and the test ends once the video result appears.
 */
package example;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.CompareComponent;
import com.lorritor.component.CompareItemSession;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VedioComponent;
import com.lorritor.component.VerifyComponent;
import com.lorritor.testing.Device;
import com.lorritor.testing.ServerTest;
import com.lorritor.ui.Screens;
import com.lorritor.ui.SuperActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A calling app's whole flow under Robolectric: OCR with confirmation, verify, liveness, compare
 * (ID portrait against the living photo) and video proof, against the stand-ins (ServerTest
 * starts the server stand-in and points Constants at it). Run it with
 * {@code mvn -q test -Pexample}; it prints every result the app's listener gets.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityFlowExample extends ServerTest {

    @Test
    public void wholeFlow() throws Exception {
        Device.phone(true);

        // Holds every operation code the listener receives, in arrival order; the liveness stop
        // condition and the final wait both poll it.
        List<Integer> ops = new ArrayList<>();
        SuperActivity activity = Device.start((op, json) -> {
                    ops.add(op);
                    System.out.println("onResult(" + op + ", " + json + ")");
                },
                new OCRComponent().showConfirm(true),
                new VerifyComponent(),
                new LivingComponent().setSingle(true),
                new CompareComponent()
                        .setCompareItemA(new CompareItemSession(CompareItemSession.SessionType.PHOTO_IDENTIFICATION))
                        .setCompareItemB(new CompareItemSession(CompareItemSession.SessionType.PHOTO_LIVING)),
                new VedioComponent().setVideoText("本人自愿进行身份认证"));

        Screens.scanCard(activity);
        Screens.confirmName(activity, "张三丰");
        Screens.doLiveness(Screens.openFaceCamera(activity), Screens.followingPrompts(), 20,
                () -> ops.contains(AuthBuilder.OPTION_COMPARE));
        Screens.uploadVideo(Screens.recordVideo(activity, Screens.face(), () -> true));
        Device.waitUntil(() -> ops.contains(AuthBuilder.OPTION_VIDEO));
    }
}
