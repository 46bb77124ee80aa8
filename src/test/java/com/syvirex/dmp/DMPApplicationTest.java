package com.syvirex.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import rx.plugins.RxJavaPlugins;

/**
 * The application start: Robolectric creates DMPApplication from the manifest, as Android does
 * when the app's process starts. The first run logs out and resets the content state; the next
 * start leaves the state alone.
 *
 * The app keeps its state in process-wide singletons, so the whole story runs in one test; a later
 * start of the process is onCreate run again over the same stored state.
 */
@RunWith(RobolectricTestRunner.class)
public class DMPApplicationTest {

    /**
     * The start's requests go to the content stand-in: a refused one reports its error through
     * RxJava's error handler, and one reported while restart has it unregistered would keep the
     * application's own from being registered.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be up before the first test: Robolectric creates DMPApplication before
        // each test, and its onCreate already calls the server.
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @After
    public void tearDown() {
        // DMPApplication.onCreate registers a process-wide RxJava error handler, which may only be
        // registered once.
        RxJavaPlugins.getInstance().reset();
    }

    @Test
    public void firstRunLogsOutAndResetsAndTheNextStartDoesNotResetAgain() {
        // Every later step relies on this: getInstance and the singletons must belong to the
        // application Robolectric created from the manifest.
        assertTrue("the manifest names DMPApplication",
                RuntimeEnvironment.getApplication() instanceof DMPApplication);
        DMPApplication application = DMPApplication.getInstance();
        DMPDataModule dataModule = DMPDataModule.getInstance();
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

        // First run: logged out, nothing installed, install options needed, operating modes unknown.
        assertTrue(dataModule.provideHasRunDynaMed_3_6_2_Before().get());
        // A first run leaves no access token and an expired account, so the reset ran even though
        // the flag below is already set.
        assertNull(accountHelper.getAuth0AccessToken());
        assertTrue(accountHelper.isAccountExpired());
        assertTrue(dataModule.provideIsNeedToShowInstallOptions().get());
        assertEquals(DMPOperatingMode.UNKNOWN,
                DMPOperatingMode.operatingModeWithOrdinal(dataModule.provideCurrentOperatingMode().get()));
        assertEquals(DMPOperatingMode.UNKNOWN,
                DMPOperatingMode.operatingModeWithOrdinal(dataModule.provideNewOperatingMode().get()));
        assertEquals(0L, dataModule.provideLastUpdateDatePreferences().get());
        assertTrue(dataModule.provideForceFullDownloadNextUpdatePreferences().get());
        assertFalse(dataModule.provideUpdateDataDone().get());

        // The user signs in, picks the complete storage option and the first download finishes.
        signIn(accountHelper);
        File database = installDatabase(application);
        dataModule.provideIsNeedToShowInstallOptions().set(false);
        dataModule.provideCurrentOperatingMode().set(DMPOperatingMode.COMPLETE);
        dataModule.provideNewOperatingMode().set(DMPOperatingMode.COMPLETE);
        dataModule.provideForceFullDownloadNextUpdatePreferences().set(false);
        dataModule.provideUpdateDataDone().set(true);
        // Any non-zero time serves here: the next restart must keep it, while a reset puts it back
        // to 0.
        dataModule.provideLastUpdateDatePreferences().set(1700000000000L);

        // The next start does not reset again.
        restart(application);

        // The flag set by the first run stays set, so this start leaves the stored state alone.
        assertTrue(dataModule.provideHasRunDynaMed_3_6_2_Before().get());
        assertEquals("user@dmp.example", accountHelper.getAccountName());
        // The token survives the restart unchanged, so the account is still signed in.
        assertEquals(accessToken(), accountHelper.getAuth0AccessToken());
        assertFalse(accountHelper.isAccountExpired());
        assertTrue(database.exists());
        assertFalse(dataModule.provideIsNeedToShowInstallOptions().get());
        assertEquals(DMPOperatingMode.COMPLETE, dataModule.provideCurrentOperatingMode().get());
        assertEquals(DMPOperatingMode.COMPLETE, dataModule.provideNewOperatingMode().get());
        assertFalse(dataModule.provideForceFullDownloadNextUpdatePreferences().get());
        assertTrue(dataModule.provideUpdateDataDone().get());
        assertEquals(1700000000000L, dataModule.provideLastUpdateDatePreferences().get());

        // A start over state whose first-run flag is not set (as an earlier version leaves it) is
        // a first run: it logs the account out and resets the content.
        dataModule.provideHasRunDynaMed_3_6_2_Before().set(false);

        // The flag was cleared just above, so this start runs the first-run reset over the
        // signed-in, installed state.
        restart(application);

        assertTrue(dataModule.provideHasRunDynaMed_3_6_2_Before().get());
        // Logging out leaves an empty account name, not null.
        assertEquals("", accountHelper.getAccountName());
        assertNull(accountHelper.getAuth0AccessToken());
        assertTrue(accountHelper.isAccountExpired());
        // The reset deletes the content database that installDatabase wrote.
        assertFalse(database.exists());
        assertTrue(dataModule.provideIsNeedToShowInstallOptions().get());
        assertEquals(DMPOperatingMode.UNKNOWN, dataModule.provideCurrentOperatingMode().get());
        assertEquals(DMPOperatingMode.UNKNOWN, dataModule.provideNewOperatingMode().get());
        assertEquals(0L, dataModule.provideLastUpdateDatePreferences().get());
        assertTrue(dataModule.provideForceFullDownloadNextUpdatePreferences().get());
        assertFalse(dataModule.provideUpdateDataDone().get());
    }

    /** Runs the application's start again over the state stored so far. */
    private static void restart(DMPApplication application) {
        // The handler must be cleared before onCreate runs: onCreate registers it again, and a
        // second registration would fail.
        RxJavaPlugins.getInstance().reset();
        application.onCreate();
    }

    private static void signIn(DMPAccountHelper accountHelper) {
        // Access lasts one day: 24 × 60 × 60 × 1000 = 86,400,000 ms after now, so the account is
        // not expired at either restart.
        long accessThrough = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
        accountHelper.updateAuthentication("user@dmp.example", accessThrough, accessToken(), "",
                DMPAccountHelper.kAuthMethodIP);
        assertFalse(accountHelper.isAccountExpired());
    }

    /** An unsigned token carrying the claims the app reads: expiry and scopes. */
    private static String accessToken() {
        // JWT exp is in seconds since the epoch, unlike the milliseconds that updateAuthentication
        // takes.
        long exp = 4102444800L;
        String header = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}");
        String payload = base64Url("{\"exp\":" + exp + ",\"scope\":\"openid\"}");
        // With alg "none" the signature segment is empty, so the token ends in a bare '.'.
        return header + "." + payload + ".";
    }

    private static String base64Url(String json) {
        // JWT segments use unpadded base64url on one line; padding or line breaks would change the
        // token's text.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Puts a content database of one version where the default content's database lives. */
    private static File installDatabase(DMPApplication application) {
        // The path comes from the application's default content id, so it is the file the
        // first-run reset deletes.
        File database = DMPDatabaseHelper.getInstanceForContentId(application.getDefaultContentId()).getFileToDb();
        // SQLite cannot create a file in a missing directory; mkdirs returning false because the
        // directory exists is harmless.
        database.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("INSERT INTO metadata (key, value) VALUES (?, ?)", new Object[]{"version", "20240101T000000Z"});
        db.close();
        assertTrue(database.exists());
        return database;
    }
}
