/*
 * Checks the app's scheduled and background work: the boot receiver's daily alarms, cancelling
 * them, the thumbnail provider's low-memory call and the database cleanup service. Each alarm
 * check starts from an empty alarm list built by alarmsAfter. The cleanup test seeds one old
 * listing, one fresh listing and a cached image before starting the service by hand.
 */
package com.alvolio.patchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.providers.ListingThumbnailProvider;
import com.alvolio.patchapp.services.CategorySyncService;
import com.alvolio.patchapp.services.DatabaseCleanupService;
import com.alvolio.patchapp.services.PatchBootCompleteReceiver;
import com.alvolio.patchapp.util.BackgroundTaskManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

public class BackgroundWorkTest extends AppFixture {

    private List<ShadowAlarmManager.ScheduledAlarm> alarmsAfter(String action) {
        // Cancels the cleanup alarm set at start-up, so the returned list holds only what the
        // receiver scheduled for the given action.
        new BackgroundTaskManager(app).cancelDBCleanupTask();
        new PatchBootCompleteReceiver().onReceive(app, new Intent(action));
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Intent saved(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Reads the intent carried by the alarm's PendingIntent; the tests use its component to
        // tell the two services apart.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void bootSchedulesTheDailyCleanupAndCategorySync() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsAfter(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // The cleanup alarm must fire at 23:59 local time. Any other alarm must be the
            // category sync, with its extra marking it as started by the alarm.
            if (saved(alarm).getComponent().getClassName().equals(DatabaseCleanupService.class.getName())) {
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(alarm.triggerAtTime);
                assertEquals(23, start.get(Calendar.HOUR_OF_DAY));
                assertEquals(59, start.get(Calendar.MINUTE));
            } else {
                assertEquals(CategorySyncService.class.getName(), saved(alarm).getComponent().getClassName());
                assertTrue(saved(alarm).getBooleanExtra(CategorySyncService.SYNC_PENDINGINTENT, false));
            }
        }
    }

    @Test
    public void otherActionsScheduleNothing() {
        // Only boot completion schedules work; a time change leaves the list empty.
        assertTrue(alarmsAfter(Intent.ACTION_TIME_CHANGED).isEmpty());
    }

    @Test
    public void cancellingAllStopsTheCleanupAndTheCategorySync() {
        assertEquals(2, alarmsAfter(Intent.ACTION_BOOT_COMPLETED).size());
        new BackgroundTaskManager(app).cancelAllBackgroundTasks();
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aLowMemoryCallWithNoCacheFolderClearsNothing() {
        // Precondition: the images cache folder is absent. The test passes if onLowMemory returns
        // without throwing.
        assertFalse(new File(app.getCacheDir(), "images").exists());
        Robolectric.setupContentProvider(ListingThumbnailProvider.class).onLowMemory();
    }

    @Test
    public void cleanupDeletesTwoWeekOldListingsAndEmptiesTheMediaCache() throws Exception {
        Listing old = new Listing(1);
        old.setTitle("Old");
        // Dated 15 days back: 15 * 24 * 3600 * 1000 = 1,296,000,000 ms, one day past the two weeks
        // the test name states.
        old.setCreationTimestamp(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
        helper().getListingDao().create(old);
        Listing fresh = new Listing(2);
        fresh.setTitle("Fresh");
        fresh.setCreationTimestamp(System.currentTimeMillis());
        helper().getListingDao().create(fresh);
        final File cache = new File(app.getCacheDir(), "images");
        cache.mkdirs();
        new File(cache, "t1.png").createNewFile();

        // started twice before its worker runs, it holds and releases one lock per start
        Intent intent = new Intent(app, DatabaseCleanupService.class);
        DatabaseCleanupService service = Robolectric.buildIntentService(DatabaseCleanupService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // Keeps the lock from the first start, because a later start may replace the latest wake
        // lock.
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        service.onStartCommand(intent, 0, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cache.list().length == 0;
            }
        });
        // Only the fresh listing, id 2, remains after the cleanup.
        assertEquals(1, helper().getListingDao().countOf());
        assertEquals("Fresh", helper().getListingDao().queryForId(2).getTitle());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first start's lock and the latest one must both end up released.
                return !lock.isHeld() && !ShadowPowerManager.getLatestWakeLock().isHeld();
            }
        });
    }
}
