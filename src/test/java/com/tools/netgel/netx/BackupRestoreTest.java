package com.tools.netgel.netx;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private static final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application application;
    private NetXDatabaseHelper db;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        application = RuntimeEnvironment.getApplication();
        db = NetXDatabaseHelper.getInstance(application);
        db.addNetwork("Home", "AA:BB:CC:00:00:01", true);
    }

    private List<String> networks() {
        List<String> names = new ArrayList<>();
        for (NetworkDevice network : db.getNetworks()) {
            names.add(network.getName());
        }
        return names;
    }

    private File backupFile() {
        return new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.backupDir, "netx.db");
    }

    private void confirm(int rowId) {
        main.findViewById(rowId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private boolean toastIs(int stringId) throws Exception {
        return TestSupport.waitFor(() -> main.getString(stringId).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private void askedAndAnswered(Runnable action, boolean grant) throws Exception {
        final ShadowActivity shadow = shadowOf(main);
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        shadowOf(application).denyPermissions(storage);
        action.run();
        assertTrue(TestSupport.waitFor(() -> (request[0] = shadow.getNextStartedActivityForResult()) != null, 10000));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request[0].intent.getAction());
        assertArrayEquals(storage, shadow.getLastRequestedPermission().requestedPermissions);
        if (grant) {
            shadowOf(application).grantPermissions(storage);
        }
        shadow.receiveResult(request[0].intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void backupThenRestoreBringsTheSavedDatabaseBackAndRestarts() throws Exception {
        shadowOf(application).grantPermissions(storage);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> saved = networks();
        confirm(R.id.backupLinearLayout);
        assertTrue(toastIs(R.string.database_backup_success));
        assertTrue(backupFile().length() > 0);

        db.addNetwork("Cafe", "AA:BB:CC:00:00:02", false);
        assertEquals(saved.size() + 1, networks().size());
        confirm(R.id.restoreLinearLayout);
        assertTrue(toastIs(R.string.database_restore_success));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(saved, networks());
    }

    @Test
    public void eachStorageActionAsksForThePermissionAndRunsOnceGranted() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> saved = networks();
        File exportFolder = new File(Environment.getExternalStorageDirectory().getPath() + NetXDatabaseHelper.exportDir);

        askedAndAnswered(() -> main.findViewById(R.id.exportCSVLinearLayout).performClick(), false);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(exportFolder.exists() && exportFolder.list().length > 0);

        askedAndAnswered(() -> main.findViewById(R.id.exportCSVLinearLayout).performClick(), true);
        assertEquals(main.getString(R.string.exportCSV_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, exportFolder.list().length);
        askedAndAnswered(() -> confirm(R.id.backupLinearLayout), false);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(backupFile().exists());

        askedAndAnswered(() -> main.findViewById(R.id.importCSVLinearLayout).performClick(), true);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileExplorerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1, pick.requestCode);

        askedAndAnswered(() -> confirm(R.id.backupLinearLayout), true);
        assertTrue(toastIs(R.string.database_backup_success));
        assertTrue(backupFile().exists());

        db.addNetwork("Cafe", "AA:BB:CC:00:00:02", false);
        askedAndAnswered(() -> confirm(R.id.restoreLinearLayout), true);
        assertTrue(toastIs(R.string.database_restore_success));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(saved, networks());
    }
}
