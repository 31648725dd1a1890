/*
 * Builds a file database with one mobile row and one record row, overwrites the records table's
 * root page with zeroes, and checks that reopening the database starts RestoreDatabaseActivity.
 * Confirming that screen brings both rows back. The backup flag is a static of FileDbAdapter, so
 * the After method turns it off again to keep later tests unaffected.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvorio.doforms.android.AppTestCase;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** With backups on, a corrupt database is rebuilt from the backup files beside the records. */
public class RestoreDatabaseTest extends AppTestCase {

	@After
	public void backupsOff() {
		FileDbAdapter.DATABASE_BACKUP_FLAG = false;
	}

	@Test
	public void aCorruptDatabaseIsRestoredFromItsBackups() throws Exception {
		FileDbAdapter.DATABASE_BACKUP_FLAG = true;
		// The record file must exist under the dispatch path, because its database row refers to
		// it by path.
		File record = new File(GlobalConstants.DISPATCH_PATH + "visit/visit.xml");
		record.getParentFile().mkdirs();
		FileWriter w = new FileWriter(record);
		w.write("<visit id=\"visit\"/>");
		w.close();
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.createMobile("5550100", "1234", "", "M1");
		fda.createRecordFile(record.getPath(), "dispatch", "", "p1", "Project", "visit", "Visit", "k1", "s1");
		fda.close();

		// spoil the pages of the records table
		File db = app.getDatabasePath("data");
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// sqlite_master gives the table's root page number, and SQLite counts pages from 1.
		Cursor c = raw.rawQuery("select rootpage from sqlite_master where name='files'", null);
		c.moveToFirst();
		long page = c.getLong(0);
		c.close();
		long pageSize = raw.getPageSize();
		raw.close();
		RandomAccessFile f = new RandomAccessFile(db, "rw");
		// Page n starts at byte (n-1) times the page size, so root page 3 with 4096-byte pages
		// starts at byte 8192.
		f.seek((page - 1) * pageSize);
		f.write(new byte[(int) pageSize]);
		f.close();

		// Opening the spoiled database is what starts the restore screen; this adapter is not used
		// again.
		new FileDbAdapter(app).open();
		Intent restore = shadowOf(app).getNextStartedActivity();
		assertEquals(RestoreDatabaseActivity.class.getName(), restore.getComponent().getClassName());

		RestoreDatabaseActivity screen = Robolectric.buildActivity(RestoreDatabaseActivity.class, restore).setup().get();
		// Only the positive button runs the restore, after which the screen finishes.
		press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());

		fda = new FileDbAdapter(app);
		fda.open();
		Cursor mobile = fda.fetchMobile();
		assertEquals("M1", mobile.getString(mobile.getColumnIndex(FileDbAdapter.KEY_MOBILE_KEY)));
		mobile.close();
		// The lookup uses the absolute path, and the sms_key value shows that the restored row
		// kept its columns.
		Cursor files = fda.fetchFilesByPath(record.getAbsolutePath(), null);
		assertEquals(1, files.getCount());
		assertEquals("s1", files.getString(files.getColumnIndex("sms_key")));
		files.close();
		fda.close();
	}
}
