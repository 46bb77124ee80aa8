/*
 * A test that runs three update passes in order against content "dha". First, an empty
 * "incremental" file beside the database is deleted without changing the installed R1. Second,
 * release 2 is published with a migration fault; R1 stays and the force-full preference is set.
 * Third, with the fault cleared, the next check downloads the full R2 database and clears the
 * preference. The passes share the server state and that preference, so their order matters.
 */
package com.syvirex.dmp.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.DMPDatabaseHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** An incremental update whose migration fails keeps the old version and forces a full download next time. */
@RunWith(RobolectricTestRunner.class)
public class DMPIncrementalUpdateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
        // Release 1 is published before launch, so first run installs R1.
        DMPStart.server.publish("dha", 1);
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void failedMigrationForcesAFullDownloadNextTime() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);
        DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId("dha");
        assertEquals(DMPUpdateStatusTest.R1, db.getVersionDb());
        // The preference object is held once and read with get() after each pass.
        DMPBooleanPreference forceFull = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();

        // A diff that lists no tables is not applied; it is detached and deleted all the same.
        File emptyDiff = new File(db.getFileToDb().getParentFile(), "incremental");
        // createNewFile returns false if the file already exists, so this also checks that nothing
        // was left over.
        assertTrue(emptyDiff.createNewFile());
        DMPUpdateHelper.getInstance().checkForUpdates();
        DMPStart.settle();
        assertFalse(emptyDiff.exists());
        assertEquals(DMPUpdateStatusTest.R1, db.getVersionDb());

        DMPStart.server.publish("dha", 2);
        DMPStart.server.setFault("migration");
        DMPUpdateHelper.getInstance().checkForUpdates();
        DMPStart.settle();
        assertEquals(DMPUpdateStatusTest.R1, db.getVersionDb());
        assertTrue(forceFull.get());

        DMPStart.server.setFault(null);
        // The count is taken first, so only this pass's requests are searched.
        int before = DMPStart.server.requests().size();
        DMPUpdateHelper.getInstance().checkForUpdates();
        DMPStart.settle();
        List<String> requests = DMPStart.server.requests().subList(before, DMPStart.server.requests().size());
        // A full download shows up as a GET of dmpremier.db under R2's path.
        assertTrue(requests.toString(), requests.contains("GET /files/dha/" + DMPUpdateStatusTest.R2 + "/dmpremier.db"));
        assertEquals(DMPUpdateStatusTest.R2, db.getVersionDb());
        assertFalse(forceFull.get());
    }
}
