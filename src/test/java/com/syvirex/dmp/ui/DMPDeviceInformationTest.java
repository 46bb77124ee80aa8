/*
 * Tests the device information screen. After launching to home, the test pushes the fragment
 * directly and checks that the screen shows the id from the DeviceInfo singleton. It then taps
 * Send Debug Log and inspects the recorded chooser intent. The chooser wraps a multi-file send
 * addressed to the service e-mail, with three content URIs under the share FileProvider authority.
 * The second attachment is read from the shareable directory to confirm it holds the id.
 */
package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.ui.fragments.DMPDeviceInformationFragment;
import com.zalnolin.fmslib.FMSFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** The device information screen: the device id, and the debug log e-mailed through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class DMPDeviceInformationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void showsTheDeviceIdAndMailsTheDebugLog() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);
        // Nothing in the app opens this screen; it is pushed as the menu pushes its screens.
        activity.getNavigationController().push(new DMPDeviceInformationFragment(), true);
        DMPStart.settle();

        // This is the id the screen text must contain.
        String deviceId = DeviceInfo.getInstance().getDeviceID();
        assertTrue(deviceId.length() > 0);
        String screen = DMPStart.screen();
        assertTrue(screen, screen.contains(deviceId));

        DMPMenuTest.tap(activity, "Send Debug Log");
        // Robolectric records started intents instead of starting them, so the chooser is read
        // back here.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Only the first recipient is checked.
        assertEquals(activity.getString(R.string.serviceEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // There are three attachments, and the first is the debug log.
        assertEquals(3, files.size());
        Uri log = files.get(0);
        assertEquals("content", log.getScheme());
        assertEquals(activity.getString(R.string.share_fileprovider), log.getAuthority());
        assertTrue(log.toString(), log.getPath().endsWith("/debugLog.txt"));
        // The attachments are the files behind those URIs: the device information holds the id.
        File info = new File(FMSFile.urlForShareableDirectory().getPath(), files.get(1).getLastPathSegment());
        assertTrue(FMSFile.stringFromFile(info).contains(deviceId));
    }
}
