/*
 * Keeps an SQLite database on the device with a files table of form, instance, dispatch and
 * pending records (path, MD5 hash, type, status, display and meta text, project and form
 * identifiers), a mobile table of account details, and lookup tables built from CSV headers.
 * Callers construct the adapter with a Context, call open or openReadOnly to set mDb, use the
 * create, fetch, update and delete methods, then call close or closeReadOnly. When
 * DATABASE_BACKUP_FLAG is set, inserts and some updates also write the affected row as a two-line
 * CSV .db file beside its document, and restoreDBIfCorrupted rebuilds rows from those files and
 * lookup tables from CSV files. Housekeeping methods reconcile the files table with folders on
 * storage, deleting rows whose files are gone and files that no row references.
 */
package org.raltalor.collect.android.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RestoreDatabaseActivity;
import com.renvorio.doforms.android.utilities.CSVReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Instances share two static switches, TRANSACTION_FLAG and DATABASE_BACKUP_FLAG, so setting
 * either one changes the behaviour of every adapter in the process, not just the one being used.
 */
public class FileDbAdapter {
	private static final String TAG = "FileDbAdapter";
    /**
     * Read by open, openReadOnly and close: when true, open begins a transaction on mDb that close
     * marks successful and ends, so writes made between them commit together, while openReadOnly
     * takes a readable database and begins none.
     */
    public static boolean TRANSACTION_FLAG = false;

    public static final String KEY_ID = "_id";
	public static final String KEY_FILEPATH = "path";
    public static final String KEY_HASH = "hash";
	public static final String KEY_TYPE = "type";
	public static final String KEY_STATUS = "status";
	public static final String KEY_DISPLAY = "display";
	public static final String KEY_META = "meta";
	public static final String KEY_CREATE_DATE = "createdate";
	public static final String KEY_PROJECT_ID = "project_id";
	public static final String KEY_PROJECT_NAME = "project_name";	
	public static final String KEY_SMS_KEY = "sms_key";
	public static final String KEY_FORM_ID = "form_id";
	public static final String KEY_FORM_NAME = "form_name";
	public static final String KEY_FORM_KEY = "form_key";

	public static final String KEY_FORM_RECORD_NAME = "form_record_name";
	/**
	 * KEY_FORMID and KEY_FORMNAME hold the same column names as KEY_FORM_ID and KEY_FORM_NAME, so
	 * queries below mix the two pairs freely and both address the form_id and form_name columns.
	 */
	public static final String KEY_FORMID = "form_id";
	public static final String KEY_FORMNAME = "form_name";
	
	public static final String KEY_FORM_VERSION = "form_version";
	/**
	 * Column looked for in lookup tables: rows whose value is the text 'true' are selected by
	 * getFacingsCaptionsData and excluded by the condition that getMoreLUCondition2 builds.
	 */
	public static final String CAPTION_CHECK_COL_NAME = "CaptionCheck";
	/**
	 * Optional lookup-table column; when a table has it and sorting by the lookup column is off,
	 * lookup queries order by it and then by _id.
	 */
	public static final String KEY_DATE_CREATED = "Date_Created";
	
	/**
	 * Values of the type column; lockPendingFiles and unlockPendingFiles swap rows between
	 * TYPE_PENDING and TYPE_PENDING_LOCKED.
	 */
	public static final String TYPE_FORM = "form";
	public static final String TYPE_INSTANCE = "instance";
	public static final String TYPE_BACKUP = "backup";
	public static final String TYPE_DISPATCH = "dispatch";
	public static final String TYPE_PENDING = "pending";
	public static final String TYPE_PENDING_LOCKED = "pending_locked";
	
	/**
	 * Values of the status column; lockSendingFile moves complete to complete sending and
	 * submitted_non_media to submitted_non_media_sending, and unlockSendingFile moves them back.
	 */
	public static final String STATUS_INCOMPLETE = "incomplete";
	public static final String STATUS_COMPLETE = "complete";
	public static final String STATUS_COMPLETE_SENDING = "complete sending";
	public static final String STATUS_SUBMITTED = "submitted";
	public static final String STATUS_SUBMITTED_NON_MEDIA = "submitted_non_media";
	public static final String STATUS_SUBMITTED_NON_MEDIA_SENDING = "submitted_non_media_sending";
	public static final String STATUS_AVAILABLE = "available";
	public static final String STATUS_DISPATCH_VIEWED = "dispatch_viewed";
	
	/**
	 * Tags that start the meta text; generateMeta reloads added, saved and submitted from string
	 * resources on every call, while submitted_non_media keeps this literal.
	 */
	private static String added = "Added";
	private static String saved = "Saved";
	private static String submitted = "Submitted";
	private static String submitted_non_media = "Submitted non-media";
	
    /**
     * Database file name handed to SQLiteOpenHelper; the helper opens or creates it in the app's
     * database directory.
     */
    private static String DATABASE_NAME = "data";
    private static final String DATABASE_TABLE = "files";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops both
     * tables and their rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * createdate is stored as yyyyMMddHHmmss text, so plain string comparison and DESC ordering on
     * it follow time order.
     */
    private static final String DATABASE_CREATE =
        "create table files (_id integer primary key autoincrement, path text not null, hash text not null, type text not null,"
                + " status text not null, display text not null, meta text not null, createdate text, project_id text,project_name text,sms_key text,form_id text, form_name text, form_key text );";

    /**
     * The mobile table holds account details; updateMobile updates it with no where clause, so it
     * is treated as holding one account.
     */
    private static final String DATABASE_TABLE_MOBILEUNIT = "mobile";
	public static final String KEY_MOBILE_KEY = "mobilekey";
	public static final String KEY_MOBILE_PHONENUMBER = "phonenumber";
	public static final String KEY_MOBILE_PIN = "pin";
	public static final String KEY_MOBILE_NICKNAME = "nickname";
	
    /**
     * Every mobile column is not null, so createMobile with a null argument fails the insert and
     * returns -1.
     */
    private static final String DATABASE_CREATE_MOBILE =
        "create table mobile (_id integer primary key autoincrement, mobilekey text not null, phonenumber text not null, pin text not null, nickname text not null);";
    
    /**
     * Separator between columns in backup files; restoreFileToTable reads the files back with
     * CSVReader, which splits on it and strips the double quotes written around each value.
     */
    private static final String BACKUP_SEPARATOR = ",";
    public static final String BACKUP_EXTENSION = ".db";
    
    /**
     * Gates backup writes, restoreDBIfCorrupted and the launch of the restore screen; when false,
     * each of those returns early after logging.
     */
    public static boolean DATABASE_BACKUP_FLAG = false;

    /**
     * Used to build the helper, read string resources, reach the media content resolver and start
     * the restore activity.
     */
    private final Context mCtx;

    /**
     * Creates both tables on a fresh database; form_version and form_record_name are added later
     * by open through addColumnToTable.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_MOBILE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops both tables before recreating them, so an upgrade discards every stored row
            // rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MOBILEUNIT);
            onCreate(db);
        }
    }

    /**
     * Both stay null until open or openReadOnly; BeginTransaction, CommitTransaction and
     * EndTransaction call open themselves when mDb is still null.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public FileDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Gets a writable database, adds the two columns DATABASE_CREATE lacks, deletes rows whose
     * files are missing, then begins a transaction when TRANSACTION_FLAG is set. A
     * corrupt-database exception is logged and may open the restore screen; if it came from
     * getWritableDatabase, mDb keeps its previous value, which is null on a first call, and this
     * is still returned.
     */
    public FileDbAdapter open() throws SQLException, SQLiteDatabaseCorruptException {
        mDbHelper = new DatabaseHelper(mCtx);
        try{
        mDb = mDbHelper.getWritableDatabase();
        // createForm and createFile write these two columns, which DATABASE_CREATE lacks
        addColumnToTable(DATABASE_TABLE, KEY_FORM_VERSION);
        addColumnToTable(DATABASE_TABLE, KEY_FORM_RECORD_NAME);
        // Runs on every open, so rows pointing at deleted files are gone before any query made
        // through this adapter.
        cleanFiles();
        // The transaction starts after the column changes and the cleanup, so those are committed
        // on their own and are not held back until close.
        if(TRANSACTION_FLAG){
        	mDb.beginTransaction();
        }
        }catch(SQLiteDatabaseCorruptException e){
            Log.e(TAG, "open Exception: "+e.getClass().getName()+", mCtx: "+mCtx);
            e.printStackTrace();
            if(e.getClass().getName().contains("SQLiteDatabaseCorruptException")){
            	openRestoreDBActivity();
            }
        }
        return this;
    }
    
    /**
     * With TRANSACTION_FLAG set, opens a readable database and runs cleanFiles but adds no columns
     * and starts no transaction; otherwise it simply delegates to open and ends up writable.
     */
    public FileDbAdapter openReadOnly() throws SQLException, SQLiteDatabaseCorruptException {
    	try{
            if(TRANSACTION_FLAG){
            	mDbHelper = new DatabaseHelper(mCtx);
            	mDb = mDbHelper.getReadableDatabase();
            	cleanFiles();       	
            }else{
            	open();
            }
        }catch(SQLiteDatabaseCorruptException e){
            Log.e(TAG, "openReadOnly Exception: "+e.getClass().getName()+", mCtx: "+mCtx);
            e.printStackTrace();
            if(e.getClass().getName().contains("SQLiteDatabaseCorruptException")){
            	openRestoreDBActivity();
            }
        }
        return this;
    }
    
	/**
	 * Does nothing unless DATABASE_BACKUP_FLAG is set; otherwise starts RestoreDatabaseActivity
	 * and, when the context is an Activity, finishes that activity.
	 */
	private void openRestoreDBActivity(){
		if(!DATABASE_BACKUP_FLAG){
			Log.i(TAG, "openRestoreDBActivity DATABASE_BACKUP_FLAG:"+DATABASE_BACKUP_FLAG);
			return;
		}
		Intent sendIntent = new Intent(mCtx.getApplicationContext(),RestoreDatabaseActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because mCtx may be a non-Activity context such as a
		// service or the application.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mCtx.startActivity(sendIntent);
		if(mCtx instanceof Activity){
			((Activity) mCtx).finish();	
		}
	}

    /**
     * Turns each value into its String.valueOf form for use as bind arguments; for example
     * whereArgs("p1", 5) gives {"p1", "5"}, and a null value becomes the text "null", which
     * matches no row unless a column holds that text.
     */
    private static String[] whereArgs(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Wraps a name in single quotes and doubles any quote inside it, so O'Hara becomes 'O''Hara';
     * the result is used where a table or column name goes in SQL.
     */
    private static String quoteName(String name) {
        return "'" + name.replace("'", "''") + "'";
    }

    /**
     * Selects every column of the row with this _id and positions the cursor on it; a missing id
     * gives a cursor with getCount 0.
     */
    public Cursor fetchFileById(long rowId) throws SQLException {    
    	Cursor mCursor = mDb.query(true, DATABASE_TABLE, null,
                KEY_ID + "=\'" + rowId + "\'", null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
	/**
	 * Writes two lines: the cursor's column names, then the current row's values, each wrapped in
	 * double quotes and joined by BACKUP_SEPARATOR. If the cursor has a path column, the filename
	 * argument is replaced by that path with its extension swapped for .db, so /forms/visit.xml is
	 * backed up to /forms/visit.db.
	 */
	private void exportCursorToFile(Cursor c, String filename) {
    	Log.i(TAG, "exportCursorToFile filename: "+filename);
    	if(c==null){
    		return;
    	}
        try {
        	StringBuffer bfColumn = new StringBuffer();
        	StringBuffer bf = new StringBuffer();
        	for(int i=0; i<c.getColumnCount();i++){
        		if(i>0){
        			bf.append(BACKUP_SEPARATOR);
        			bfColumn.append(BACKUP_SEPARATOR);
        		}
        		// A null column value is appended as the text null inside quotes;
        		// restoreFileToTable skips values equal to "null", so such columns stay unset
        		// after a restore.
        		bf.append("\"").append(c.getString(c.getColumnIndex(c.getColumnName(i)))).append("\"");
        		bfColumn.append(c.getColumnName(i));
        		if(c.getColumnName(i).equals(KEY_FILEPATH)){
        			String path = c.getString(c.getColumnIndex(c.getColumnName(i)));
        			// A path with no period gives period 0 and substring(0, -1) throws; the catch
        			// below logs it and no backup file is written.
        			int period = path.lastIndexOf(".")+1;
        			filename = path.substring(0, period-1)+BACKUP_EXTENSION;
        	    	Log.i(TAG, "exportCursorToFile filename: "+filename);
        		}
        	}
        	Log.i(TAG, "exportCursorToFile data: "+bf);
        	// replace any previous backup file
        	if(new File(filename).exists()){
        		new File(filename).delete();
        	}
        	BufferedWriter bw = new BufferedWriter(new FileWriter(filename,true));
           	bw.write(bfColumn.toString());
           	bw.newLine();
           	bw.write(bf.toString());
           	bw.flush();
           	bw.close();

        } catch(Error e) {
        	Log.e(TAG, "exportCursorToFile Error:");
            e.printStackTrace();
        } catch (Exception e) {
        	Log.e(TAG, "exportCursorToFile Exception:");
        	e.printStackTrace();
        }
    }
	
	/**
	 * Writes the first row of the mobile table to APP_PATH plus mobile.db; an empty table writes
	 * nothing and leaves any earlier backup in place.
	 */
	private void backupMobileAccountToFile(){
		if(!DATABASE_BACKUP_FLAG){
			Log.i(TAG, "backupMobileAccountToFile DATABASE_BACKUP_FLAG:"+DATABASE_BACKUP_FLAG);
			return;
		}
		String filename = GlobalConstants.APP_PATH+DATABASE_TABLE_MOBILEUNIT+BACKUP_EXTENSION;
		Log.i(TAG, "backupMobileAccountToFile filename:"+filename);
		try{
			Cursor c =fetchMobile();
			if(c!=null&&c.getCount()>0){
				exportCursorToFile(c,filename);
			}
		} catch(Exception e) {
        	Log.e(TAG, "backupMobileAccountToFile Error:");
        	e.printStackTrace();
        }
	}
	
   /**
    * Reads the mobile backup back into the mobile table; it is not gated by DATABASE_BACKUP_FLAG
    * itself, but its caller restoreDBIfCorrupted checks the flag first.
    */
   private void restoreMobileAccount(){
    	String filename = GlobalConstants.APP_PATH+DATABASE_TABLE_MOBILEUNIT+BACKUP_EXTENSION;
    	Log.i(TAG, "restoreMobileAccount filename:"+filename);
    	try{
    		restoreFileToTable(filename,DATABASE_TABLE_MOBILEUNIT);
    	} catch(Exception e) {
        	Log.e(TAG, "restoreMobileAccount Error:");
        	e.printStackTrace();
        }
    }
	
	/**
	 * Backs up one files-table row by id; the empty filename passed on is replaced inside
	 * exportCursorToFile by the row's path with a .db extension.
	 */
	public void backupRecordToFile(long recordId){
		if(!DATABASE_BACKUP_FLAG){
			Log.i(TAG, "backupRecordToFile DATABASE_BACKUP_FLAG:"+DATABASE_BACKUP_FLAG);
			return;
		}
		Log.i(TAG, "backupRecordToFile recordId:"+recordId);
		Cursor c = null;
		try{
			String f = "";
			c = fetchFileById(recordId);
			if(c!=null){
				exportCursorToFile(c,f);
			}
		} catch(Error e) {
        	Log.e(TAG, "backupRecordToFile Error:");
        	e.printStackTrace();
        } catch(Exception e) {
        	Log.e(TAG, "backupRecordToFile Exception:");
        	e.printStackTrace();
        } finally{
        	if(c!=null){
        		c.close();
        	}
        }
	}
	
    /**
     * Finds the row by exact path and backs it up through its _id; a path with no row writes
     * nothing.
     */
    private void backupRecordToFile(String instancePath){
    	if(!DATABASE_BACKUP_FLAG){
    		Log.i(TAG, "backupRecordToFile(instancePath) DATABASE_BACKUP_FLAG:"+DATABASE_BACKUP_FLAG);
    		return;
    	}
    	Log.i(TAG, "backupRecordToFile instancePath:"+instancePath);
    	try{
	        Cursor curTmp =fetchFilesByPath(instancePath,null);
    		if(curTmp!=null&&curTmp.getCount()>0){
    			backupRecordToFile(curTmp.getInt(curTmp.getColumnIndex(KEY_ID)));
    		}
    	} catch(Exception e) {
        	Log.e(TAG, "backupRecordToFile Error:");
        	e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds lookup tables from CSV files in POPULATE_PATH, skipping any whose base name already
     * exists as a table. For a .csv file the first row creates the table and each later row is
     * inserted, all inside one transaction per file. ret is never changed, so the result is false
     * in every path; restoreDBIfCorrupted ignores it.
     */
    private boolean restoreDBIfCorruptedForLookupTable(){
    	boolean ret = false;
    	try{
    		if(FileUtils.isStorageAvailable()){
    			ArrayList<String> storedForms = FileUtils.getFilesAsArrayList(GlobalConstants.POPULATE_PATH);
    			if(storedForms != null){
	    			for(String f:storedForms){
	    				String extension = "";
	    				int period = f.lastIndexOf(".");
	    				int slash = f.lastIndexOf("/")+1;
	    				if (period != -1) {
	    					extension = f.substring(period, f.length());
	    				}
	    				// The table name is the text between the last slash and the last period,
	    				// so /populate/stores.csv gives stores; a name without a period makes
	    				// substring throw, and the outer catch ends the loop for the remaining
	    				// files.
	    				String tableName = f.substring(slash,period);
	    				if(isTableExists(tableName)){
	    					Log.i(TAG, "restoreDBIfCorruptedForLookupTable EXISTED tableName: "+tableName);
	    					continue;
	    				}
	    				Log.i(TAG, "restoreDBIfCorruptedForLookupTable tableName: "+tableName);
    					if(extension.equals(".csv")){
    						LineNumberReader  lnr = new LineNumberReader(new FileReader(new File(f)));
    						// Skipping to the end makes getLineNumber count the line terminators
    						// read; the total is used only in progress logs.
    						lnr.skip(Long.MAX_VALUE);
    						Log.i(TAG, "restoreDBIfCorruptedForLookupTable line count: "+lnr.getLineNumber());
    						int totalRow = lnr.getLineNumber();
    						lnr.close();

    						BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(f))));
    						CSVReader reader = new CSVReader(br);
    						int count = 0;
    						try{
    							String[] row = null;
    							String[] columnNames = null;
	    						// Commit is marked only after every row is read, and
	    						// EndTransaction runs in finally, so an exception while reading
	    						// rolls back this file's table and rows.
	    						BeginTransaction();
	    						//format for Lookup tables, columns,[record rows]...
	    	    				while((row = reader.readNext())!=null){
	    	    					count++;
	    	    					if(count==1){
	    	    						columnNames = row;
	    		    					createLookupTable(tableName,columnNames);
	    	    					}else{
	    	    						// createLookupRecords takes the header as element 0 of its
	    	    						// list, so each data row is paired with the header and
	    	    						// inserted on its own.
	    	    						List<String[]> recordTmp = new ArrayList<String[]>();
	    	    						recordTmp.add(columnNames);
	    	    						recordTmp.add(row);
	    		    					createLookupRecords(quoteName(tableName),recordTmp);
	    		    					
	    	    						// Logs progress every tenth row and at the row equal to
	    	    						// the line count.
	    	    						if(count%10==0||count==totalRow){
	    	    							Log.i(TAG, "restoreDBIfCorruptedForLookupTable createLookupRecords at: "+count);
	    	    						}
	    	    					}
	    	    				}
	    	    				Log.i(TAG, "restoreDBIfCorruptedForLookupTable createLookupRecords total: "+(totalRow-1));
	    	    				CommitTransaction();
    						}finally{
    							EndTransaction();
    						}
    					}
	    			}

    			}
    		}
    	} catch(Error e) {
        	Log.i(TAG, "restoreDBIfCorruptedForLookupTable Error: ");
        	e.printStackTrace();
        } catch(Exception e) {
        	Log.i(TAG, "restoreDBIfCorruptedForLookupTable Exception: ");
        	e.printStackTrace();
        }
    	return ret;
    }
    
	/**
	 * Walks a folder tree recursively; for each .db backup it derives the sibling .xml path and
	 * inserts the backed-up row only when no row already has that path. Returns true once the walk
	 * finishes without throwing; successCount is replaced by each restore, so the logged count
	 * reflects the last one.
	 */
	private boolean restoreDBIfCorruptedFromFolder(String folder){
    	boolean ret = false;
    	int successCount = 0;
    	Cursor curTmp = null;
    	try{
    		Log.i(TAG, "restoreDBIfCorruptedFromFolder folder: "+folder);
    		if(!FileUtils.isStorageAvailable()){
    			return ret;
    		}
    		ArrayList<String> storedForms = FileUtils.getFilesAsArrayList(folder);
    		if(storedForms != null){
    			for(String f:storedForms){
    				String extension = "";
    				int period = f.lastIndexOf(".");
    				if (period != -1) {
    					extension = f.substring(period, f.length());
    				}
    				File sub_folder = new File(f);
    				// Subfolders are handled depth-first before the loop moves on; the recursive
    				// call's result is not used.
    				if(sub_folder.isDirectory()){
    					restoreDBIfCorruptedFromFolder(f);    					  	
    					continue;
    				}
    				if(extension.equals(BACKUP_EXTENSION)){
    					// /instances/visit/visit.db maps to /instances/visit/visit.xml, which must
    					// equal the stored path exactly for the row to count as existing.
    					String xmlFilename = f.substring(0, period) + ".xml";
    					curTmp = fetchFilesByPath(xmlFilename,null);
    					if(curTmp.getCount()>0){
    						Log.i(TAG, "restoreDBIfCorruptedFromFolder record existed: "+xmlFilename);
    					}else{
    						Log.i(TAG, "restoreDBIfCorruptedFromFolder record recovered:"+xmlFilename);
    						successCount = restoreFileToTable(f,DATABASE_TABLE);
    					}
    					if(curTmp!=null){
							curTmp.close();
    					}
    				}
    			}
    		}
    		if(curTmp!=null){
    			curTmp.close();
    		}
    		Log.i(TAG, "restoreDBIfCorruptedFromFolder successCount:"+successCount);
    		ret = true;
    	} catch(Error e) {
        	Log.i(TAG, "restoreDBIfCorruptedFromFolder Error: ");
        	e.printStackTrace();
        } catch(Exception e) {
        	Log.i(TAG, "restoreDBIfCorruptedFromFolder Exception: ");
        	e.printStackTrace();
        }
    	return ret;
    }
    
    /**
     * Reads a backup file: the first CSV line gives column names and the second gives values.
     * Values equal to the text "null" are left out, the rest go into one insert, and 1 is returned
     * when insert returns without throwing; a missing file, an empty file or a header with no data
     * line returns 0. Because _id is in the backup, the restored row keeps its original id.
     */
    private int restoreFileToTable(String f,String tableName){
    	int successCount = 0;
    	try{
    		if(!(new File(f).exists())){
    			return successCount;
    		}
    		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(f))));
			CSVReader reader = new CSVReader(br);
			String[] row = null;
			
			String[] line = reader.readNext();
			String[] columnNames = null;
			if(line != null){
				row = reader.readNext();
				ContentValues cv = new ContentValues();
				if(row!=null){
					columnNames = line;
					for(int i=0;i<row.length;i++){
						Log.i(TAG, "restoreFileToTable columnName["+i+"]:"+columnNames[i]+" = "+row[i]);
						// A data row longer than the header indexes past columnNames and throws;
						// the outer catch logs it and returns the count so far.
						if(row[i].equals("null")){}else{
							cv.put(columnNames[i], row[i]);
						}
					}
					try{
						mDb.insert(tableName, null, cv);
						successCount++;
					}catch(SQLiteConstraintException e){
						Log.e(TAG, "restoreFileToTable Caught SQLiteConstraitException: " + e);
					}
				}
			}
    	}catch(Exception e){
    		Log.i(TAG, "restoreFileToTable Exception: ");
    		e.printStackTrace();
    	}
    	return successCount;
    }
    
    /**
     * With DATABASE_BACKUP_FLAG off this returns true without touching the database. Otherwise it
     * restores rows from forms, instances, backup instances and dispatch folders, then the mobile
     * account, then lookup tables, and returns true unless an exception escapes the helpers, which
     * catch their own.
     */
    public boolean restoreDBIfCorrupted(){
    	boolean ret = false;
		try{
			if(!DATABASE_BACKUP_FLAG){
				Log.i(TAG, "restoreDBIfCorrupted DATABASE_BACKUP_FLAG:"+DATABASE_BACKUP_FLAG);
				ret = true;
			}else if(DATABASE_BACKUP_FLAG){
				restoreDBIfCorruptedFromFolder(GlobalConstants.FORMS_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.INSTANCES_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.BACKUP_INSTANCES_PATH);
				restoreDBIfCorruptedFromFolder(GlobalConstants.DISPATCH_PATH);
				restoreMobileAccount();
				restoreDBIfCorruptedForLookupTable();
				ret = true;
			}
    	} catch(Error e) {
    		Log.i(TAG, "restoreDBIfCorrupted Error: ");
    		e.printStackTrace();
    	} catch(Exception e) {
    		Log.i(TAG, "restoreDBIfCorrupted Exception: ");
    		e.printStackTrace();
    	}
    	return ret;
    }
    
    /**
     * Pairs with openReadOnly: that path starts no transaction whether or not TRANSACTION_FLAG is
     * set, so only the helper is closed.
     */
    public void closeReadOnly() {
        mDbHelper.close();
    }
    
    /**
     * When TRANSACTION_FLAG is set this commits the transaction begun by open, so it must follow
     * open; after openReadOnly with the flag set there is no transaction to end and
     * setTransactionSuccessful would throw.
     */
    public void close() {
    	if(TRANSACTION_FLAG){
	    	mDb.setTransactionSuccessful();
	    	mDb.endTransaction();
    	}
    	mDbHelper.close();
    }
    
    /**
     * Callers pair these three: BeginTransaction, CommitTransaction once all writes succeed, then
     * EndTransaction in a finally; ending without the commit mark rolls the writes back.
     */
    public void BeginTransaction(){
    	if(mDb==null){
    		open();
    	}
    	mDb.beginTransaction();
    }
    
    public void EndTransaction(){
		if(mDb==null){
			open();
    	}
    	mDb.endTransaction();
    }
    
    /**
     * Only marks the transaction successful; nothing is written until EndTransaction ends it.
     */
    public void CommitTransaction(){
		if(mDb==null){
			open();
    	}
    	mDb.setTransactionSuccessful();
    }

    /**
     * Builds the meta text as a tag, a space and the time in "EEE, MMM dd, yyyy HH:mm" for the
     * default locale. submitted maps to the submitted tag, submitted_non_media to its literal,
     * complete and incomplete to the saved tag, and any other status such as available to the
     * added tag.
     */
    private String generateMeta(Long d, String status) {
    	added = mCtx.getResources().getString(R.string.database_added);
        submitted = mCtx.getResources().getString(R.string.database_submitted);
        saved = mCtx.getResources().getString(R.string.database_saved);
    	String tag = added;
        if (status.equals(STATUS_SUBMITTED)) {
            tag = submitted;
        } else if (status.equals(STATUS_SUBMITTED_NON_MEDIA)){
        	tag = submitted_non_media;
        } else if (status.equals(STATUS_COMPLETE) || status.equals(STATUS_INCOMPLETE)) {
            tag = saved;
        }
        String ts = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm").format(new Date(d));
        return tag + " " + ts;
    }
    
    /**
     * Builds the display text from the file name. Instances lose a trailing
     * _YYYY-MM-DD_HH-MM-SS.xml and gain the data resource text; forms lose their extension and
     * gain the form resource text; other types show the bare file name.
     */
    private String generateDisplay(String f, String type) {
        String filename = f.substring(f.lastIndexOf("/") + 1);
        if (type.equals(TYPE_INSTANCE)) {
            /* Use a regex to strip out the date and time.  Names
             * should be: blah_blah_..._YYYY-MM-DD_HH-MM-SS.xml
             */
            String r = "\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$";
            Pattern p = Pattern.compile(r);
            // When the name does not match the pattern, split returns the whole name, so the .xml
            // stays in the display text.
            String[] parts = p.split(filename);
            return parts[0] + " " + mCtx.getString(R.string.data);
        } else if (type.equals(TYPE_FORM)) {
            try {
                // A form name without a period makes lastIndexOf return -1 and substring throw,
                // and the full path is shown instead.
                return filename.substring(0, filename.lastIndexOf(".")) + " " + mCtx.getString(R.string.form);
            } catch (StringIndexOutOfBoundsException e) {
                return f;
            }
        } else {
            return filename;
        }
    }
    


    /**
     * Inserts a files row built from the file on disk: absolute path, MD5 hash, display and meta
     * text from its last-modified time, the given ids and names, an empty sms key and the current
     * time as createdate. Returns the new row id, or -1 when the insert fails, and backs the row
     * up after a successful insert.
     */
    public long createFile(String f, String type, String status,String projectid, String projectname, String formid, String formname, String formKey,String formRecordName) {
        File f1 = new File(f);
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILEPATH, f1.getAbsolutePath());
        cv.put(KEY_TYPE, type);
        cv.put(KEY_STATUS, status);
        cv.put(KEY_HASH, FileUtils.getMd5Hash(f1));
        cv.put(KEY_DISPLAY, generateDisplay(f1.getAbsolutePath(), type));
        cv.put(KEY_META, generateMeta(f1.lastModified(), status));
        cv.put(KEY_PROJECT_ID, projectid);
        cv.put(KEY_PROJECT_NAME, projectname);
        cv.put(KEY_FORM_ID, formid);
        cv.put(KEY_FORM_NAME, formname);
        cv.put(KEY_FORM_KEY, formKey);
        cv.put(KEY_SMS_KEY, "");
        cv.put(KEY_FORM_RECORD_NAME, formRecordName);
        
        
        // The timestamp is 14 digits, yyyyMMddHHmmss, which keeps text comparisons on createdate
        // in time order.
        long id = -1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
        try{
        	id = mDb.insert(DATABASE_TABLE, null, cv);
        }catch(SQLiteConstraintException e){
			Log.e(TAG, "Caught SQLiteConstraitException: " + e);
		}
        if(id!=-1){
        	backupRecordToFile(id);
        }
        return id;
    }
    
    /**
     * Same as createFile except that it stores the given sms key and leaves form_record_name
     * unset.
     */
    public long createRecordFile(String f, String type, String status,String projectid, String projectname, String formid, String formname, String formKey, String smskey) {
        File f1 = new File(f);
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILEPATH, f1.getAbsolutePath());
        cv.put(KEY_TYPE, type);
        cv.put(KEY_STATUS, status);
        cv.put(KEY_HASH, FileUtils.getMd5Hash(f1));
        cv.put(KEY_DISPLAY, generateDisplay(f1.getAbsolutePath(), type));
        cv.put(KEY_META, generateMeta(f1.lastModified(), status));
            cv.put(KEY_PROJECT_ID, projectid);
            cv.put(KEY_PROJECT_NAME, projectname);
            cv.put(KEY_FORM_ID, formid);
            cv.put(KEY_FORM_NAME, formname);
            cv.put(KEY_FORM_KEY, formKey);
            cv.put(KEY_SMS_KEY, smskey);
            
        long id = -1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
        try{
        	id = mDb.insert(DATABASE_TABLE, null, cv);
        }catch(SQLiteConstraintException e){
			Log.e(TAG, "Caught SQLiteConstraitException: " + e);
		}
        if(id!=-1){
        	backupRecordToFile(id);
        }
        return id;
    }

    /**
     * Inserts a form row with status available; unlike createFile it sets form_version and
     * form_record_name and leaves createdate null until updateForm stamps it, so in
     * fetchLastSavedFile's DESC order such rows come after stamped ones.
     */
    public long createForm(String f,String formid, String formname,String projectid, String projectname, String formKey, String formVersion, String formRecordName) {
        File f1 = new File(f);
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILEPATH, f1.getAbsolutePath());
        cv.put(KEY_TYPE, TYPE_FORM);
        cv.put(KEY_STATUS, STATUS_AVAILABLE);
        cv.put(KEY_HASH, FileUtils.getMd5Hash(f1));
        cv.put(KEY_DISPLAY, generateDisplay(f1.getAbsolutePath(), TYPE_FORM));
        cv.put(KEY_META, generateMeta(f1.lastModified(), STATUS_AVAILABLE));
        cv.put(KEY_FORM_ID, formid);
        cv.put(KEY_FORM_NAME, formname);
        cv.put(KEY_FORM_KEY, formKey);
        cv.put(KEY_PROJECT_ID, projectid);
        cv.put(KEY_PROJECT_NAME, projectname);          
        cv.put(KEY_FORM_VERSION, formVersion);
        cv.put(KEY_FORM_RECORD_NAME, formRecordName);
        
        
        long id = -1;
        try{
        	id = mDb.insert(DATABASE_TABLE, null, cv);
        }catch(SQLiteConstraintException e){
			Log.e(TAG, "Caught SQLiteConstraitException: " + e);
		}
        if(id!=-1){
        	backupRecordToFile(id);
        }
        return id;
    }

    /**
     * Returns true when at least one row with this _id was deleted.
     */
    public boolean deleteFile(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ID + "=\'" + rowId + "\'", null) > 0;        
    }
    
    /**
     * A null hash deletes by path, a null path deletes by hash, and otherwise both must match; at
     * least one must be non-null, since with both null the first branch calls toString on f.
     */
    public boolean deleteFile(String f, String hash) {
    	boolean ret = true;
    	if (hash == null) {
            ret = (mDb.delete(DATABASE_TABLE, KEY_FILEPATH + "=?", whereArgs(f.toString())) > 0);
        } else if (f == null) {
            ret = (mDb.delete(DATABASE_TABLE, KEY_HASH + "=?", whereArgs(hash)) > 0);
        } else {
            ret = (mDb.delete(DATABASE_TABLE, KEY_FILEPATH + "=? and " + KEY_HASH + "=?", whereArgs(f, hash)) > 0);
        }    
        return ret;
    }
    
	/**
	 * Deletes form rows with this project and form id pair, whatever their form_key, returning
	 * true when any row was removed.
	 */
	public boolean deleteObsoleteForm(String projectSearchId,
			String formSearchId) {
        return (mDb.delete(DATABASE_TABLE, KEY_PROJECT_ID + "=? AND "
                + KEY_FORM_ID + "=? AND "
                + KEY_TYPE + "=\'" + TYPE_FORM + "\'", whereArgs(projectSearchId, formSearchId)) > 0);			
	}

	/**
	 * Removes the same rows as deleteObsoleteForm, with the form type written as a literal in the
	 * clause.
	 */
	public boolean deleteObsoleteForms(String projectSearchId,
			String formSearchId) {

	    return mDb.delete(DATABASE_TABLE, "type='form' AND project_id=? AND form_id=?", whereArgs(projectSearchId, formSearchId)) > 0;
	}

    /**
     * A null path matches by hash, a null hash by path, and otherwise both; path matching is exact
     * text, so callers must pass the absolute form that createFile stored. The cursor comes back
     * positioned on the first match.
     */
    public Cursor fetchFilesByPath(String f, String hash) throws SQLException {
    	Cursor mCursor = null;
    	if (f == null) {
            mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_PROJECT_ID, KEY_PROJECT_NAME, KEY_SMS_KEY, KEY_FORM_ID,
                KEY_FORM_KEY, KEY_FORM_NAME, KEY_FORM_RECORD_NAME, KEY_TYPE, KEY_STATUS, KEY_DISPLAY, KEY_META, KEY_SMS_KEY },
                        KEY_HASH + "=?", whereArgs(hash), null, null, null, null);
        } else if (hash == null) {
            mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                        KEY_ID, KEY_FILEPATH, KEY_HASH,KEY_PROJECT_ID, KEY_PROJECT_NAME, KEY_SMS_KEY,KEY_FORM_ID, KEY_FORM_KEY, KEY_FORM_NAME, KEY_FORM_RECORD_NAME, KEY_TYPE, KEY_STATUS,KEY_DISPLAY, KEY_META, KEY_SMS_KEY,
                },
                        KEY_FILEPATH + "=?", whereArgs(f), null, null, null, null);
        } else {
            mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                        KEY_ID, KEY_FILEPATH, KEY_HASH,KEY_PROJECT_ID, KEY_PROJECT_NAME, KEY_SMS_KEY,KEY_FORM_ID, KEY_FORM_KEY, KEY_FORM_NAME, KEY_FORM_RECORD_NAME, KEY_TYPE, KEY_STATUS,KEY_DISPLAY, KEY_META, KEY_SMS_KEY,
                },
                        KEY_FILEPATH + "=? and " + KEY_HASH + "=?", whereArgs(f, hash), null, null, null, null);
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns the row with this _id limited to the basic columns, positioned on it.
     */
    public Cursor fetchFile(long rowId) throws SQLException {
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {
                    KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS,KEY_DISPLAY, KEY_META,
            }, KEY_ID + "=\'" + rowId + "\'", null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * A null type filters by status only, a null status by type only, otherwise both; with both
     * null the status is compared with the text "null". A null orderByStr leaves the order to
     * SQLite.
     */
    public Cursor fetchFilesByType(String type, String status, String orderByStr) throws SQLException {
        Cursor mCursor = null;
        if (type == null) {
            mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                        KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS,KEY_DISPLAY, KEY_META, KEY_PROJECT_ID, KEY_PROJECT_NAME, KEY_SMS_KEY, KEY_FORM_ID, KEY_FORM_KEY, KEY_FORM_NAME, KEY_CREATE_DATE
                }, KEY_STATUS + "=?", whereArgs(status), null, null, orderByStr, null);
        } else if (status == null) {
            mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                        KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS,KEY_DISPLAY, KEY_META, KEY_PROJECT_ID, KEY_PROJECT_NAME, KEY_SMS_KEY, KEY_FORM_ID, KEY_FORM_KEY, KEY_FORM_NAME, KEY_CREATE_DATE
                }, KEY_TYPE + "=?", whereArgs(type), null, null, orderByStr, null);
        } else {
            mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {
                        KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS,KEY_DISPLAY, KEY_META, KEY_PROJECT_ID, KEY_PROJECT_NAME, KEY_SMS_KEY, KEY_FORM_ID, KEY_FORM_KEY, KEY_FORM_NAME, KEY_CREATE_DATE
                }, KEY_TYPE + "=? and " + KEY_STATUS + "=?", whereArgs(type, status), null, null, orderByStr, null);
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns every files row of any type with the basic columns, positioned on the first.
     */
    public Cursor fetchAllFiles() throws SQLException {
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {
                    KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS, KEY_DISPLAY, KEY_META
            }, null, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Matches the row whose stored path equals f exactly, then writes the absolute path, a fresh
     * MD5 hash, the status, type instance, meta stamped with the current time and a new
     * createdate. An empty smsKey keeps the stored sms key; a null one throws. Returns true when a
     * row was updated.
     */
    public boolean updateFile(String f, String status, String smsKey) {
        File f1 = new File(f);
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILEPATH, f1.getAbsolutePath());
        cv.put(KEY_HASH, FileUtils.getMd5Hash(f1));
        cv.put(KEY_STATUS, status);
        cv.put(KEY_TYPE, TYPE_INSTANCE);
        cv.put(KEY_META, generateMeta(new Date().getTime(), status));
        if(!smsKey.equals("")){
        	cv.put(KEY_SMS_KEY, smsKey);
        }        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
        // The path is placed in quotes with embedded single quotes doubled, so a path such as
        // /data/o'hara.xml still matches.
        return (mDb.update(DATABASE_TABLE, cv, KEY_FILEPATH + "=\'" + f.replace("'", "''") + "\'", null) > 0);
    }
    
    /**
     * Same as the three-argument updateFile but leaves the type column alone, so pending and
     * pending_locked rows keep their type.
     */
    public boolean updatePedingFile(String f, String status, String smsKey) {
        File f1 = new File(f);
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILEPATH, f1.getAbsolutePath());
        cv.put(KEY_HASH, FileUtils.getMd5Hash(f1));
        cv.put(KEY_STATUS, status);
        cv.put(KEY_META, generateMeta(new Date().getTime(), status));
        if(!smsKey.equals("")){
        	cv.put(KEY_SMS_KEY, smsKey);
        }        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
        return (mDb.update(DATABASE_TABLE, cv, KEY_FILEPATH + "=\'" + f.replace("'", "''") + "\'", null) > 0);
    }
    
    /**
     * Sets the sms key and createdate on the row with this exact path and, on success, backs the
     * row up using the absolute form of the path.
     */
    public boolean updateSmsKey(String f, String smsKey) {
        ContentValues cv = new ContentValues();
    	cv.put(KEY_SMS_KEY, smsKey);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
		boolean ret = (mDb.update(DATABASE_TABLE, cv, KEY_FILEPATH + "=\'" + f.replace("'", "''") + "\'", null) > 0);
		if(ret){
			backupRecordToFile(new File(f).getAbsolutePath());
		}
		return ret;
    }
    
    /**
     * Same as the three-argument updateFile but sets the type to dispatch.
     */
    public boolean updateDispatchFile(String f, String status, String smsKey) {
        File f1 = new File(f);
        ContentValues cv = new ContentValues();
        cv.put(KEY_FILEPATH, f1.getAbsolutePath());
        cv.put(KEY_HASH, FileUtils.getMd5Hash(f1));
        cv.put(KEY_STATUS, status);
        cv.put(KEY_TYPE, TYPE_DISPATCH);
        cv.put(KEY_META, generateMeta(new Date().getTime(), status));
        if(!smsKey.equals("")){
        	cv.put(KEY_SMS_KEY, smsKey);
        }        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
        return  (mDb.update(DATABASE_TABLE, cv, KEY_FILEPATH + "=\'" + f.replace("'", "''") + "\'", null) > 0);
    }
    
    /**
     * Moves rows waiting to be sent into the matching sending status; fetchAvailableUploadFiles
     * excludes the sending statuses while fetchAvailableAutoUploadFiles includes them.
     */
    public void lockSendingFile() {
        ContentValues cv = new ContentValues();
        cv.put(KEY_STATUS, STATUS_COMPLETE_SENDING);
        mDb.update(DATABASE_TABLE, cv, KEY_STATUS + "=\'" + STATUS_COMPLETE + "\'", null);
        ContentValues cvs = new ContentValues();
        cvs.put(KEY_STATUS, STATUS_SUBMITTED_NON_MEDIA_SENDING);
        mDb.update(DATABASE_TABLE, cvs, KEY_STATUS + "=\'" + STATUS_SUBMITTED_NON_MEDIA + "\'", null);
    }
    
    /**
     * Reverses lockSendingFile, returning rows still in a sending status to complete or
     * submitted_non_media.
     */
    public void unlockSendingFile() {
        ContentValues cv = new ContentValues();
        cv.put(KEY_STATUS, STATUS_COMPLETE);
        mDb.update(DATABASE_TABLE, cv, KEY_STATUS + "=\'" + STATUS_COMPLETE_SENDING + "\'", null);
        ContentValues cvs = new ContentValues();
        cvs.put(KEY_STATUS, STATUS_SUBMITTED_NON_MEDIA);
        mDb.update(DATABASE_TABLE, cvs, KEY_STATUS + "=\'" + STATUS_SUBMITTED_NON_MEDIA_SENDING + "\'", null);
    }


    /**
     * Only stamps createdate with the current time on the row with this id, which makes it the
     * first row fetchLastSavedFile returns among forms.
     */
    public boolean updateForm(String id){
		ContentValues cv = new ContentValues();
	       
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
		
		return (mDb.update(DATABASE_TABLE, cv, KEY_ID + "=?", whereArgs(id)) > 0);
    }
	
    /**
     * Sets meta and createdate from the given date on rows with this sms key; passing
     * STATUS_INCOMPLETE gives the meta text the saved tag.
     */
    public boolean updateCreateDate(String smsKey, Date d) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_META, generateMeta(d.getTime(), STATUS_INCOMPLETE));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String ts= sdf.format(d.getTime());
        cv.put(KEY_CREATE_DATE,ts);
        int updated = mDb.update(DATABASE_TABLE, cv, KEY_SMS_KEY + "=?", whereArgs(smsKey));
        return (updated > 0);
    }

    /**
     * Deletes rows whose path no longer exists, but only while APP_PATH exists, so a missing app
     * folder does not empty the table.
     */
    public void cleanFiles() {
    	if(FileUtils.isStorageAvailable()){
	        Cursor c = mDb.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS}, null, null, null, null, null);
	        File f;
	        if (c != null) {
	            while (c.moveToNext()) {
	                String p = c.getString(c.getColumnIndex(KEY_FILEPATH));
	                File app = new File(GlobalConstants.APP_PATH);
	                f = new File(p);
	                if (!f.exists() && app.exists()) {
	                    deleteFile(p, null);
	                }
	            }
	            c.close();
	        }
    	}
    }

    /**
     * Cache files are named by hash, so /cache/abc123.formdef yields abc123; a cached file whose
     * hash no row holds is deleted.
     */
    public void removeOrphanFormDefs() {
        // remove the cached formdefs whose hash values do not occur in the files table
        if(FileUtils.isStorageAvailable()){
	        if (FileUtils.createFolder(GlobalConstants.CACHE_PATH)) {
				ArrayList<String> cachedForms = FileUtils.getFilesAsArrayList(GlobalConstants.CACHE_PATH);
				Cursor c = null;
				if (cachedForms != null) {
					for (String cf : cachedForms) {
						try {
							// A name without a period makes substring throw, which is caught and
							// logged before the next file.
							String hash = cf.substring(cf.lastIndexOf("/") + 1, cf.lastIndexOf("."));
							c = fetchFilesByPath(null, hash);
							if (c.getCount() == 0) {
								if (!new File(cf).delete()) {
									Log.i(TAG, "Failed to delete " + cf);
								}
							}
							c.close();
						} catch (StringIndexOutOfBoundsException e) {
							Log.i(TAG, "no cached files found");
						}
					}
				}
				if (c != null) {
					c.close();
				}
	        }
    	}
    }

    /**
     * Each non-.db file in FORMS_PATH is matched by MD5 hash. If a row already has that hash under
     * another path, the file is a duplicate and is deleted. If no row has the hash, any row with
     * this path is removed and a fresh form row with empty ids is created.
     */
    public void addOrphanForms() {
        if (FileUtils.createFolder(GlobalConstants.FORMS_PATH)) {
			ArrayList<String> storedForms = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
			Cursor c = null;
			if (storedForms != null) {
				for (String f : storedForms) {
					if (f.endsWith(BACKUP_EXTENSION)) {
						continue;
					}
					String hash = FileUtils.getMd5Hash(new File(f));
					c = fetchFilesByPath(null, hash);
					if (c.getCount() > 0) {
						if (!c.getString(c.getColumnIndex(KEY_FILEPATH)).equals(f)) {
							// with different name
							if (!new File(f).delete()) {
								Log.i(TAG, "Failed to delete " + f);
							}
						}
						c.close();
					} else {
						// doesn't exist, add it
						c = fetchFilesByPath(f, null);
						// A row with this path but another hash means the file changed on disk, so
						// the old row is deleted before createFile adds one with the current hash.
						if (c.getCount() > 0) {
							deleteFile(c.getLong(c.getColumnIndex(KEY_ID)));
						}
						c.close();
						createFile(f, TYPE_FORM, STATUS_AVAILABLE,"","","","","","");
					}
				}
			}
			if (c != null) {
				c.close();
			}
    	}
    }
    
    /**
     * First deletes form rows whose file is gone, by project and form id. Then, for files in
     * FORMS_PATH whose names do not contain .db and have no row by path, it deletes the file along
     * with FORMDEF_PATH/<name> folder, <name>.formdef and FORMS_PATH/<name>.db; /forms/visit.xml
     * gives visit as the name.
     */
    public void deleteOrphanFormsAndFiles() {
    	Cursor c = fetchFilesByType(FileDbAdapter.TYPE_FORM,null,null);
    	// fetchFilesByType already moved to the first row, so the loop reads the current row
    	// before advancing; an empty cursor reports isAfterLast at once.
    	while (!c.isAfterLast()) {
    		String projectSearchId = c.getString(c.getColumnIndex(KEY_PROJECT_ID));
    		String projectFormId =   c.getString(c.getColumnIndex(KEY_FORM_ID));
    		String formPath =       c.getString(c.getColumnIndex(KEY_FILEPATH));
    		if (!new File(formPath).exists()) {
    			deleteObsoleteForm(projectSearchId, projectFormId);
    		}
    		c.moveToNext();
    	}
       	if (c != null) {
       		if(!c.isClosed()){
       			c.close();
       		}
       	}
        ArrayList<String> storedForms = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
		if (storedForms != null) {
			for (String f : storedForms) {
				if(!f.contains(".db")){
					c = fetchFilesByPath(f, null);
					if (c.getCount() == 0) {
						if (!new File(f).delete()) {
							Log.i(TAG, "Failed to delete " + f);
						} else {
							// remove related files
							int slash = f.lastIndexOf("/") + 1;
							// The name is the text between the last slash and the last period.
							int period = f.lastIndexOf(".") + 1;
							String filename = f.substring(slash, period - 1);
							FileUtils.deleteFolder(GlobalConstants.FORMDEF_PATH + filename);
							File formBin = new File(GlobalConstants.FORMDEF_PATH + filename + ".formdef");
							if (formBin.exists() && !formBin.delete()) {
								Log.i(TAG, "Failed to delete " + GlobalConstants.FORMDEF_PATH
										+ filename + ".formdef");
							}
							File formDb = new File(GlobalConstants.FORMS_PATH + filename + ".db");
							if (formDb.exists() && !formDb.delete()) {
								Log.i(TAG, "Failed to delete " + GlobalConstants.FORMS_PATH + filename
										+ ".db");
							}
						}
					}
			       	if (c != null) {
			       		if(!c.isClosed()){
			       			c.close();
			       		}
			       	}
				}
			}
		}
		
       	if (c != null) {
       		if(!c.isClosed()){
       			c.close();
       		}
       	}
    }

    /**
     * Deletes non-.db files in FORMS_PATH whose MD5 hash is held by no row.
     */
    public void removeOrphanForms() {
        if(FileUtils.isStorageAvailable()){
	        if (FileUtils.createFolder(GlobalConstants.FORMS_PATH)) {
				ArrayList<String> storedForms = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
				Cursor c = null;
				if (storedForms != null) {
					for (String f : storedForms) {
						if (f.endsWith(BACKUP_EXTENSION)) {
							continue;
						}
						String hash = FileUtils.getMd5Hash(new File(f));
						c = fetchFilesByPath(null, hash);
						if (c.getCount() == 0) {
							if (!new File(f).delete()) {
								Log.i(TAG, "Failed to delete " + f);
							}
						}
						c.close();
					}
				}
				if (c != null) {
					c.close();
				}
	        }
    	}
    }

    /**
     * For each subfolder of path: an empty folder is deleted, and a folder with an xml file is
     * checked by looking up the first listed xml file's full path. When no row has that path, the
     * whole folder is deleted.
     */
    public void removeOrphanInstances(String path) {
    	Log.i(TAG, "removeOrphanInstances path: "+path);
        if(FileUtils.isStorageAvailable()){
	        if (FileUtils.createFolder(path)) {
				Cursor c = null;
				ArrayList<String> storedInstances = FileUtils.getFoldersAsArrayList(path);
				// Accepts names ending in xml, with or without a preceding period.
				FilenameFilter ff = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return (name.endsWith("xml"));
					}
				};
				if (storedInstances != null) {
					for (String fp : storedInstances) {
						File fo = new File(fp);
						if (fo.listFiles().length == 0) {
							// delete empty folder
							if (!fo.delete()) {
								Log.i(TAG, "Failed to delete " + fp);
							}
						}
						String[] fis = fo.list(ff);
						if(fis != null && fis.length > 0){
							// list order is not defined, so with several xml files which one is
							// looked up is not fixed.
							c = fetchFilesByPath(fp + "/" + fo.list(ff)[0], null);
	
							File dir = new File(fp);
							if (dir.exists() && dir.isDirectory()) {
								File[] files = dir.listFiles();
								for(File file:files){									
									if(file.getName().endsWith(".jpg")){
		    			        		// remove the image from the media store
		    			        		String localFileWhere  = "_data=?";
		    			        		// Finds the MediaStore image entry whose _data equals the
		    			        		// file's full path, then deletes it through its content
		    			        		// URI built from the entry's _ID.
		    			        		String [] projection = {MediaStore.Images.Media._ID};
		    			        		Cursor cd = mCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, localFileWhere, whereArgs(fp + "/" + file.getName()), null);
			    			        	Log.i(TAG, "removeOrphanInstances attempting to delete: " + fp + "/" + file.getName());
			            				if ( cd != null && cd.getCount() > 0){
			            					try{
		                					      cd.moveToFirst();                					      
			            						  String id = cd.getString(cd.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		                					      Log.e(TAG, "attempting to delete: " + Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		                					      int del = mCtx.getContentResolver().delete(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),null,null);
		                					      Log.e(TAG, "deleted " + del + " image files");
	    			            			}catch (Exception e){
	    			            				e.printStackTrace();		    			            				
		    			        			}
						        		}
			            				if(cd != null){
			            					cd.close();
			            				}
										c.close();
		    			        	}
								}
							}						    
							// No row for the xml path means the folder has no record, so
							// FileUtils.deleteFolder removes it with its contents.
							if (c.getCount() == 0) {
								// delete anything that doesn't have a file
								// associated with it
								if (!FileUtils.deleteFolder(fp)) {
									Log.i(TAG, "Failed to delete " + fp);
								}
							}
							c.close();
						}
					}
				}
				if (c != null) {
					c.close();
				}	       	
	        }
    	}
    }
    
    /**
     * Cleans instances, backup instances and dispatch folders in that order; an exception in one
     * stops the folders after it.
     */
    public void removeOrphanInstances() {
    	try{
    		removeOrphanInstances(GlobalConstants.INSTANCES_PATH);
    		removeOrphanInstances(GlobalConstants.BACKUP_INSTANCES_PATH);
    		removeOrphanInstances(GlobalConstants.DISPATCH_PATH);    		
    	}catch(Error e){
    		e.printStackTrace();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Inserts an account row and, on success, rewrites the mobile backup file; returns the row id
     * or -1.
     */
    public long createMobile(String phonenumber,
    		String pin,
    		String nickname,
    		String mobileKey){

    	ContentValues cv = new ContentValues();
    	
        cv.put(KEY_MOBILE_KEY, mobileKey);
        cv.put(KEY_MOBILE_PHONENUMBER, phonenumber);
        cv.put(KEY_MOBILE_PIN, pin);
        cv.put(KEY_MOBILE_NICKNAME, nickname);
        
        long id = -1;
        try{
        	id = mDb.insert(DATABASE_TABLE_MOBILEUNIT, null, cv);
        }catch(SQLiteConstraintException e){
			Log.e(TAG, "Caught SQLiteConstraitException: " + e);
		}
        if(id!=-1){
        	backupMobileAccountToFile();
        }
        
        return id;
    }
    
    /**
     * Updates every mobile row since there is no where clause, and backs up the first row when any
     * row changed.
     */
    public boolean updateMobile(String phonenumber,
    		String pin,
    		String nickname,
    		String mobileKey) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_MOBILE_KEY, mobileKey);
        cv.put(KEY_MOBILE_PHONENUMBER, phonenumber);
        cv.put(KEY_MOBILE_PIN, pin);
        cv.put(KEY_MOBILE_NICKNAME, nickname);

        // Returns false when the table is empty, since update changes no row; createMobile must
        // add the account first.
        boolean ret = (mDb.update(DATABASE_TABLE_MOBILEUNIT, cv, null, null) > 0);
        if(ret){
        	backupMobileAccountToFile();
        }
        return ret;
    }
    
    /**
     * Returns all mobile rows, positioned on the first.
     */
    public Cursor fetchMobile() throws SQLException{
    	
    	Cursor mCursor =
            mDb.query(true, DATABASE_TABLE_MOBILEUNIT, new String[] {
                    KEY_ID,
                    KEY_MOBILE_KEY,
                    KEY_MOBILE_PHONENUMBER,
                    KEY_MOBILE_PIN,
                    KEY_MOBILE_NICKNAME }, null, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    

    /**
     * Returns form rows for this project and form id pair, positioned on the first.
     */
    public Cursor fetchFormByProject(String projectsearchId,String formSearchId) throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                	KEY_ID, 
                	KEY_FILEPATH, 
                	KEY_HASH, 
                	KEY_TYPE, 
                	KEY_STATUS, 
                	KEY_DISPLAY, 
                	KEY_META, 
                	KEY_PROJECT_ID,
                	KEY_FORMID, 
                	KEY_FORMNAME,
            }, 
            KEY_PROJECT_ID + "=? and " +
        	KEY_FORMID + "=? and " +
        	KEY_TYPE + "=\'" + TYPE_FORM + "\'", whereArgs(projectsearchId, formSearchId), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Narrows the pair match by form_key as well and adds project name, version and record name
     * columns.
     */
    public Cursor fetchFormByProjectFormKey(String projectsearchId,String formSearchId, String formKey) throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                	KEY_ID, 
                	KEY_FILEPATH, 
                	KEY_HASH, 
                	KEY_TYPE, 
                	KEY_STATUS, 
                	KEY_DISPLAY, 
                	KEY_META, 
                	KEY_PROJECT_ID,
                	KEY_PROJECT_NAME,
                	KEY_FORMID, 
                	KEY_FORMNAME,
                	KEY_FORM_VERSION,
                	KEY_FORM_RECORD_NAME,
            }, 
            KEY_PROJECT_ID + "=? and " +
        	KEY_FORMID + "=? and " +
        	KEY_FORM_KEY + "=? and " +
        	KEY_TYPE + "=\'" + TYPE_FORM + "\'", whereArgs(projectsearchId, formSearchId, formKey), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Matches dispatch rows, not forms, by project, form id and sms key.
     */
    public Cursor fetchDispatchByProjectFormKey(String projectsearchId,String formSearchId, String smsKey) throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                	KEY_ID, 
                	KEY_FILEPATH, 
                	KEY_HASH, 
                	KEY_TYPE, 
                	KEY_STATUS, 
                	KEY_DISPLAY, 
                	KEY_META, 
                	KEY_PROJECT_ID,
                	KEY_PROJECT_NAME,
                	KEY_FORMID, 
                	KEY_FORMNAME,
            }, 
            KEY_PROJECT_ID + "=? and " +
        	KEY_FORMID + "=? and " +
        	KEY_SMS_KEY + "=? and " +
        	KEY_TYPE + "=\'" + TYPE_DISPATCH + "\'", whereArgs(projectsearchId, formSearchId, smsKey), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * The argument is compared with the form_key column, not form_id.
     */
    public Cursor fetchFormByFormId(String formSearchId) throws SQLException {
    	Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                	KEY_ID, 
                	KEY_FILEPATH, 
                	KEY_HASH, 
                	KEY_TYPE, 
                	KEY_STATUS, 
                	KEY_DISPLAY, 
                	KEY_META, 
                	KEY_PROJECT_ID,
                	KEY_FORMID, 
                	KEY_FORMNAME,
            }, 
        	KEY_FORM_KEY + "=? AND "+ 
        	KEY_TYPE + "=\'" + TYPE_FORM + "\'", whereArgs(formSearchId), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Groups form rows by form_key, giving one row per distinct key.
     */
    public Cursor fetchAllFormName() throws SQLException {
    	Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
            	KEY_ID, 
            	KEY_FILEPATH, 
            	KEY_HASH, 
            	KEY_TYPE, 
            	KEY_STATUS, 
            	KEY_DISPLAY, 
            	KEY_META, 
            	KEY_PROJECT_ID,
            	KEY_FORMID, 
            	KEY_FORMNAME,
            	KEY_FORM_KEY,
        }, 
    	KEY_TYPE + "=\'"+ TYPE_FORM +"\'",  null, KEY_FORM_KEY, null, null, null);
    	
    	if (mCursor != null) {
    		mCursor.moveToFirst();
    	}
    	return mCursor;
    }
    
    /**
     * Matches form rows by form_id and includes form_key and sms_key.
     */
    public Cursor fetchFormKeyByFormId(String formId) throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
	            	KEY_ID, 
	            	KEY_FILEPATH, 
	            	KEY_HASH, 
	            	KEY_TYPE, 
	            	KEY_STATUS, 
	            	KEY_DISPLAY, 
	            	KEY_META, 
	            	KEY_PROJECT_ID,
	            	KEY_FORMID, 
	            	KEY_FORMNAME,
	            	KEY_FORM_KEY,
	            	KEY_SMS_KEY,
            }, 
        	KEY_FORM_ID  + "=? AND "+ 
        	KEY_TYPE + "=\'" + TYPE_FORM + "\'", whereArgs(formId), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
   
    /**
     * Lists a project's form rows ordered by form name without regard to letter case.
     */
    public Cursor fetchFormByProject(String projectid) throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
            		KEY_ID, 
            		KEY_FILEPATH, 
            		KEY_HASH, 
            		KEY_TYPE, 
            		KEY_STATUS, 
            		KEY_DISPLAY, 
            		KEY_META, 
            		KEY_PROJECT_ID,
            		KEY_PROJECT_NAME,
            		KEY_FORMID, 
            		KEY_FORMNAME,
            		KEY_FORM_KEY,
            }, 
            KEY_PROJECT_ID  + "=? and "+ 
        	KEY_TYPE + "=\'" + TYPE_FORM + "\'", whereArgs(projectid), null, null, KEY_FORMNAME +" COLLATE NOCASE", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Looks the name up in sqlite_master by exact, case-sensitive text; DISTINCT collapses index
     * entries that share the table name.
     */
    public boolean isTableExists(String tableName) {
        boolean ret = false;
    	String sqlQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = mDb.rawQuery(sqlQuery, whereArgs(tableName));
        if (cursor != null) {
            if (cursor.getCount() > 0) {
            	ret = true;
            }
            cursor.close();
        }
        Log.i(TAG, "isTableExists "+tableName+" "+ret);
        return ret;
    }
    
    /**
     * Concatenates every returned row, which for sqlite_version() is one value.
     */
    public String getVersionSQLite() {
    	String sqliteVersion = "";
    	String sqlQuery = "select sqlite_version() AS sqlite_version";
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
            	sqliteVersion += cursor.getString(0);
            }
            cursor.close();
        }
        Log.i(TAG, "getVersionSQLite "+sqliteVersion);
        return sqliteVersion;
    }
    
	/**
	 * Returns false without running SQL when the old table is missing, otherwise true only if the
	 * new name exists afterwards.
	 */
	public boolean renameTable(String tableName, String newTableName) {
		boolean ret = false;
		
		if(isTableExists(tableName)){
			String sqlQuery = "alter table " + quoteName(tableName) + " rename to " + quoteName(newTableName);
			mDb.execSQL(sqlQuery);
			ret = isTableExists(newTableName);
		}
		
		Log.i(TAG, "renameTable \'" + tableName + "\' to \'" + newTableName + "\' " + ret);
		return ret;
	}

	/**
	 * Probes the column by selecting it; a failing query means it is absent, and ALTER TABLE adds
	 * it with no type. Returns true only when a column was added, so open's first run returns true
	 * for form_version and later runs return false.
	 */
	public boolean addColumnToTable(String tableName, String newColumn) {
		boolean ret = false;
		
		if(isTableExists(tableName)){
			try {
				mDb.query(true, tableName, new String[]{newColumn}, null, null, null, null, null, null);
				Log.i(TAG, "addColumnForTable column existed: \'" + newColumn + "\'");
			}catch (Exception e) {
				String sqlQuery = "ALTER TABLE " + quoteName(tableName) + " ADD COLUMN " + quoteName(newColumn);
				mDb.execSQL(sqlQuery);
				ret = true;
				Log.i(TAG, "addColumnForTable column \'" + newColumn + "\' to table \'" + tableName + "\' " + ret);
			}
		}
		return ret;
	}
    
    /**
     * True when the table exists and a select of all given columns compiles; a missing column
     * makes the query throw and leaves false.
     */
    public boolean isValidLookupTable(String tableName, String[] newColumns) {
        boolean ret = false;
    	if(isTableExists(tableName)){
    		try{
    			mDb.query(true, quoteName(tableName), newColumns, null, null, null, null, null, null);
    			ret = true;
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
        Log.i(TAG, "isValidLookupTable ret: "+ret);
        return ret;
    }
    
    /**
     * Starts at true and turns false only when the probe query throws, so a missing table yields
     * true.
     */
    public boolean isColumnsExist(String tableName, String[] newColumn) {
        boolean ret = true;
    	if(isTableExists(tableName)){
    		try{
    			mDb.query(true, quoteName(tableName), newColumn, null, null, null, null, null, null);
    			Log.i(TAG, "isColumnsExist column existed: \'" + newColumn + "\'");
    		}catch(Exception e){
    			Log.i(TAG, "isColumnsExist column NOT existed");
    			ret = false;
    		}
    	}
    	return ret;
    }
    
    /**
     * Returns true when the table is absent afterwards, including when it never existed.
     */
    public boolean dropTable(String tableName) {
        if(isTableExists(tableName)){
        	String sqlQuery = "drop table if exists " + quoteName(tableName);
        	mDb.execSQL(sqlQuery);
        }
        return !isTableExists(tableName);
    }
    
    /**
     * Builds a where clause: each filter column must equal its value, trimmed and
     * case-insensitive, except that the value CHOOSE_ONE adds the bare column name as a condition.
     * Then the lookup column must be non-blank and start with value. For filters {region: North},
     * column city and value Sa the clause ends with trim(city) <> '' AND city LIKE 'Sa%' COLLATE
     * NOCASE. Results are grouped by column, so each distinct value appears once; a missing table
     * returns null.
     */
    public Cursor getLookupCursor(String tableName, Hashtable<String, String> filters, String column, String value, String limit, boolean sortFlag) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)){
			String con = "";
			String keywordAnd = "";
			if(filters!=null){
				Enumeration<String> e = filters.keys();
				while(e.hasMoreElements()){
					String filterCol = e.nextElement();
					String filterVal = filters.get(filterCol);
			        // Column names from filters are inserted into the SQL as given, while values
			        // have their single quotes doubled.
			        if(filterVal.equals("CHOOSE_ONE")){
			        	con += keywordAnd + filterCol;
			        }else{
			        	con += keywordAnd + " trim(" + filterCol + ") = trim(\'" + filterVal.replace("'", "''") + "\') COLLATE NOCASE";
			        }
			        keywordAnd = " AND ";
				}
			}
			// A % or _ inside value acts as a LIKE wildcard, since only quotes are escaped.
			if (!con.equals("")) {
				con += " AND trim(" + column + ") <> ''"
			      +" AND " + column + " LIKE '" + value.replace("'", "''") + "%' COLLATE NOCASE";
			} else {
				 con = "trim(" + column + ") <> ''" 
			      +" AND " + column + " LIKE '" + value.replace("'", "''") + "%' COLLATE NOCASE";
			}
			
			// sortFlag orders by the lookup column; otherwise Date_Created then _id when that
			// column exists, else _id alone.
			String orderBy = "";
			if(sortFlag){
				orderBy = column+" ASC";
			}else if(isColumnsExist(tableName,new String[]{KEY_DATE_CREATED})){
				orderBy = KEY_DATE_CREATED+","+KEY_ID+" ASC";
			}else{
				orderBy = KEY_ID+" ASC";
			}
			
	        c = mDb.query(true, quoteName(tableName), null, con, null, column, null, orderBy, limit);
	        
	        if (c != null) {
				c.moveToFirst();
			}

	        if (c != null) {
	            c.moveToFirst();
	        }
		}
        return c;
    }
    
    /**
     * Like getLookupCursor but requires _id to equal cursorID and the column to equal value
     * exactly after trimming, case-insensitive, with no grouping.
     */
    public Cursor getExactLookupCursor(String tableName, int cursorID, Hashtable<String, String> filters, String column, String value, String limit, boolean sortFlag) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)){
			String con = "";
			String keywordAnd = "";
			if(filters!=null){
				Enumeration<String> e = filters.keys();
				while(e.hasMoreElements()){
					String filterCol = e.nextElement();
					String filterVal = filters.get(filterCol);
			        if(filterVal.equals("CHOOSE_ONE")){
			        	con += keywordAnd + filterCol;
			        }else{
			        	con += keywordAnd + " trim(" + filterCol + ") = trim(\'" + filterVal.replace("'", "''") + "\') COLLATE NOCASE";
			        }
			        keywordAnd = " AND ";
				}
			}
			if (!con.equals("")) {
				con += " AND " + KEY_ID + " = "+cursorID
				   + " AND trim(" + column + ") = trim(\'" + value.replace("'", "''") + "\') COLLATE NOCASE";
			} else {
				 con = KEY_ID + " = "+cursorID+" AND trim(" + column + ") = trim(\'" + value.replace("'", "''") + "\') COLLATE NOCASE";
			}
			
			String orderBy = "";
			if(sortFlag){
				orderBy = column+" ASC";
			}else if(isColumnsExist(tableName,new String[]{KEY_DATE_CREATED})){
				orderBy = KEY_DATE_CREATED+","+KEY_ID+" ASC";
			}else{
				orderBy = KEY_ID+" ASC";
			}
			
	        c = mDb.query(true, quoteName(tableName), null, con, null, null, null, orderBy, limit);
	        
	        if (c != null) {
	            c.moveToFirst();
	        }
        }
        return c;
    }
    
    /**
     * Same exact, trimmed and case-insensitive match as the variant above, without the _id
     * condition.
     */
    public Cursor getExactLookupCursor(String tableName, Hashtable<String, String> filters, String column, String value, String limit, boolean sortFlag) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)){
			String con = "";
			String keywordAnd = "";
			if(filters!=null){
				Enumeration<String> e = filters.keys();
				while(e.hasMoreElements()){
					String filterCol = e.nextElement();
					String filterVal = filters.get(filterCol);
			        if(filterVal.equals("CHOOSE_ONE")){
			        	con += keywordAnd + filterCol;
			        }else{
			        	con += keywordAnd + " trim(" + filterCol + ") = trim(\'" + filterVal.replace("'", "''") + "\') COLLATE NOCASE";
			        }
			        keywordAnd = " AND ";
				}
			}
			if (!con.equals("")) {
				con += " AND trim(" + column + ") = trim(\'" + value.replace("'", "''") + "\') COLLATE NOCASE";
			} else {
				 con = " trim(" + column + ") = trim(\'" + value.replace("'", "''") + "\') COLLATE NOCASE";
			}
			
			String orderBy = "";
			if(sortFlag){
				orderBy = column+" ASC";
			}else if(isColumnsExist(tableName,new String[]{KEY_DATE_CREATED})){
				orderBy = KEY_DATE_CREATED+","+KEY_ID+" ASC";
			}else{
				orderBy = KEY_ID+" ASC";
			}
			
	        c = mDb.query(true, quoteName(tableName), null, con, null, null, null, orderBy, limit);
	        
	        if (c != null) {
	            c.moveToFirst();
	        }
		}
        return c;
    }
    
    /**
     * Returns at most one row of the given columns with this _id, or null when the table is
     * missing.
     */
    public Cursor getLookupData(String tableName, String[] columns, String rowId) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)){
	        c = mDb.query(true, quoteName(tableName), columns, KEY_ID + " = ?", whereArgs(rowId), null, null, null, "1");
	        if (c != null) {
	            c.moveToFirst();
	        }
		}
        return c;
    }

    /**
     * Returns up to topRows rows whose lookupField is non-blank; topRows of 0 gives LIMIT 0 and no
     * rows.
     */
    public Cursor getLookupData(String tableName, String lookupField, String[] columns, int topRows, boolean sortFlag) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)){
			String con = "trim("+lookupField+")" + " <> ''";
						
			String orderBy = "";
			if(sortFlag){
				orderBy = lookupField+" ASC";
			}else if(isColumnsExist(tableName,new String[]{KEY_DATE_CREATED})){
				orderBy = KEY_DATE_CREATED+","+KEY_ID+" ASC";
			}else{
				orderBy = KEY_ID+" ASC";
			}
			
        	c = mDb.query(true, quoteName(tableName), columns, con, null, null, null, orderBy, String.valueOf(topRows));
	        if (c != null) {
	            c.moveToFirst();
	        }
		}
        return c;
    }

    /**
     * Returns " AND CaptionCheck<> 'true' " when the table has that column, otherwise an empty
     * string, ready to be appended to a where clause.
     */
    private String getMoreLUCondition2(String tableName){
    	String condition = "";
    	if(isColumnsExist(tableName,new String[]{CAPTION_CHECK_COL_NAME})){
    		condition = " AND " + CAPTION_CHECK_COL_NAME + "<> \'true\' ";
    	}
    	return condition;
    }
    
    /**
     * Selects up to topRows rows whose trimmed storeIdHeader value equals the trimmed storeIdVal,
     * passed as a bind argument; locationId and aisleId take no part in the query.
     */
    public Cursor getFacingsLookupData(String tableName, String storeIdHeader, String storeIdVal, String locationId, String aisleId, String[] columns, int topRows, boolean sortFlag) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)){
						
			String orderBy = "";
			if(sortFlag){
				orderBy = storeIdHeader+" ASC";
			}else if(isColumnsExist(tableName,new String[]{KEY_DATE_CREATED})){
				orderBy = KEY_DATE_CREATED+","+KEY_ID+" ASC";
			}else{
				orderBy = KEY_ID+" ASC";
			}
			
        	c = mDb.query(false, quoteName(tableName), columns, "trim("+storeIdHeader+")" + " = trim(?)", whereArgs(storeIdVal), null, null, orderBy, String.valueOf(topRows));
	        if (c != null) {
	            c.moveToFirst();
	        }
	        Log.i(TAG, "getFacingsLookupData count: "+c.getCount());
		}
        return c;
    }
    
    /**
     * Returns rows whose CaptionCheck is 'true', or null when the table or the column is missing.
     */
    public Cursor getFacingsCaptionsData(String tableName) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)&&isColumnsExist(tableName,new String[]{CAPTION_CHECK_COL_NAME})){
        	c = mDb.query(false, quoteName(tableName), null, CAPTION_CHECK_COL_NAME+" = \'true\'", null, null, null, null, null);
	        if (c != null) {
	            c.moveToFirst();
	        }
	        Log.i(TAG, "getFacingsCaptionsData count: "+c.getCount());
		}
        return c;
    }
    
    /**
     * Returns rows whose facing_id column is 'true'; a missing table gives null.
     */
    public Cursor getFacingsColumns(String tableName) throws SQLException {
        Cursor c = null;
		if(isTableExists(tableName)){
			
        	c = mDb.query(false, quoteName(tableName), null, "facing_id = \'true\'", null, null, null, null, null);
	        if (c != null) {
	            c.moveToFirst();
	        }
	        Log.i(TAG, "getFacingsColumns count: "+c.getCount());
		}
        return c;
    }
    
    /**
     * Same filters and ordering as getLookupCursor, but only requires lookupCol to be non-blank,
     * with no prefix match, grouped by lookupCol.
     */
    public Cursor getLookupAllCursor(String tableName, Hashtable<String, String> filters, String lookupCol, String limit, boolean sortFlag) throws SQLException {        
        Cursor c = null;
		if(isTableExists(tableName)){
			String con = "";
			String keywordAnd = "";
			if(filters!=null){
				Enumeration<String> e = filters.keys();
				while(e.hasMoreElements()){
					String filterCol = e.nextElement();
					String filterVal = filters.get(filterCol);
			        if(filterVal.equals("CHOOSE_ONE")){
			        	con += keywordAnd + filterCol;
			        }else{
			        	con += keywordAnd + " trim(" + filterCol + ") = trim(\'" + filterVal.replace("'", "''") + "\') COLLATE NOCASE";
			        }
			        keywordAnd = " AND ";
				}
			}
			if (!con.equals("")) {
				con += " AND trim(" + lookupCol + ") <> ''";
			} else {
				 con = "trim(" + lookupCol + ") <> ''";
			}
			
			String orderBy = "";
			if(sortFlag){
				orderBy = lookupCol+" ASC";
			}else if(isColumnsExist(tableName,new String[]{KEY_DATE_CREATED})){
				orderBy = KEY_DATE_CREATED+","+KEY_ID+" ASC";
			}else{
				orderBy = KEY_ID+" ASC";
			}
	        c = mDb.query(true, quoteName(tableName), null, con, null, lookupCol, null, orderBy, limit);	                
	        if (c != null) {
	            c.moveToFirst();
	        }
		}
        return c;
    }
    
    /**
     * Drops any table of the same name, then creates it with an autoincrement _id and one text
     * column per header; ("stores", [name, city]) builds CREATE TABLE 'stores'(_id integer primary
     * key autoincrement,'name' text,'city' text);. Duplicate header names make execSQL fail, which
     * is logged and leaves the old table dropped.
     */
    public void createLookupTable(String tableName, String[] columns) {
    	if(columns==null||(columns!=null&&columns.length==0)){
    		return;
    	}
    	try{
    		dropTable(tableName);    		
    		StringBuffer sb = new StringBuffer();
    		sb.append("CREATE TABLE ")
    		.append(quoteName(tableName)).append("(")
    		.append(KEY_ID + " integer primary key autoincrement");
    		for(int i=0;i<columns.length;i++){
    			sb.append(",").append(quoteName(columns[i])).append(" text");
    		} 			
    		sb.append(");");
    		String sqlQuery = sb.toString();
    		
        	Log.i(TAG, "createLookupTable: "+sb.toString());
    		mDb.execSQL(sqlQuery);  
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Element 0 of records is the header and each later element a row; a null list or a header
     * alone returns early, while an empty list passes the guard and get(0) throws.
     */
    public void createLookupRecords(String tableName, List<String[]> records) {
    	if(records==null||(records!=null&&records.size()==1)){
    		return;
    	}
    	String[] columnNames = records.get(0);
    	for(int i=1;i<records.size();i++){
    		String [] record = records.get(i);
    		if(record!=null&&record.length>0){
    			ContentValues cv = new ContentValues();
    			for (int j = 0; j < record.length; j++){
    				// Values beyond the header length are logged and left out; a row shorter than
    				// the header leaves the remaining columns null.
    				if(columnNames.length>j){
    					cv.put(columnNames[j], record[j]);
    				}else{
    					Log.e(TAG, "createLookupRecords not create column["+j+"]: "+record[j]+" due to index bigger than column size");
    				}
    			} 			
    			// An SQLiteException or other exception stops the remaining rows, whereas an
    			// OutOfMemoryError is logged and the loop continues.
    			try{
    				mDb.insert(tableName, null, cv);
    			}catch(SQLiteException e){
    				Log.e(TAG, "createLookupRecords SQLiteException: " + e);
    				break;
        		}catch(OutOfMemoryError e){
    				Log.e(TAG, "createLookupRecords OutOfMemoryError: at "+i+" record");
    				e.printStackTrace();
        		}catch(Exception e) {
    				Log.e(TAG, "createLookupRecords Exception: at "+i+" record");
    				e.printStackTrace();
    				break;
        		}
    		}
    	}
    }
    
    /**
     * Inserts 200000 rows into the table lookupThree with fixed text and the loop index prefixed
     * to the Name columns; it creates no table, so lookupThree must already have those columns. A
     * constraint error skips that row and any other exception stops the loop.
     */
    public void create200000Recs() {
    	for(int i=0;i<200000;i++){
			ContentValues cv = new ContentValues();
			cv.put("Id", i);			
			cv.put("Name2",i+"Basiaabcdefghijkl");
			cv.put("Email1","Donec@euplacerat.edu");	
			cv.put("Email2","nec.urna@ipsumPhasellusvitae.ca");	
			cv.put("Address1","P.O. Box 960, 8024 Elementum, St.");	
			cv.put("Name22",i+"Basiaabcdefghijkl");
			cv.put("Email12","Donec@euplacerat.edu");	
			cv.put("Email22","nec.urna@ipsumPhasellusvitae.ca");	
			cv.put("Address12","P.O. Box 960, 8024 Elementum, St.");	
			cv.put("Name23",i+"Basiaabcdefghijkl");
			cv.put("Email13","Donec@euplacerat.edu");
			try{
				mDb.insert("lookupThree", null, cv);
			}catch(SQLiteConstraintException e){
				Log.e(TAG, "create200000Recs Caught SQLiteConstraitException: " + e);
			}catch(Exception e) {
				Log.e(TAG, "create200000Recs Exception: at "+i);
				e.printStackTrace();
				break;
			}
    	}
    }
    
	/**
	 * Inside one transaction, deletes form rows whose project and form id pair is not in allForms,
	 * where item[0] is the project id and item[1] the form id; rows with a null project or form id
	 * are kept.
	 */
	public void deleteAllObsoleteFormTypes(ArrayList<String[]> allForms) {
		BeginTransaction();
		Cursor c = fetchFilesByType(FileDbAdapter.TYPE_FORM,null,null);
		boolean found = false;

		while (!c.isAfterLast()) {
			found = false;
			String projectSearchId = c.getString(c.getColumnIndex(KEY_PROJECT_ID));
			String formSearchId =   c.getString(c.getColumnIndex(KEY_FORM_ID));
			String formPath =       c.getString(c.getColumnIndex(KEY_FILEPATH));

			// The inner loop scans the whole list per row, so the work grows with the number of
			// forms times the list length.
			if(formSearchId!=null&&projectSearchId!=null){
				for(String[] item:allForms){
					String projectid  = item[0];
					String formid     = item[1];
					if(projectSearchId.equals(projectid)&&formSearchId.equals(formid)){
						found = true;
						break;
					}
				}
				if(!found){
					deleteObsoleteForm(projectSearchId,formSearchId);
				}
			}
			c.moveToNext();
		}
		
		if (c != null) {
			if(!c.isClosed()){
				c.close();
			}
		}
		CommitTransaction();
		EndTransaction();
	}
	
	/**
	 * Instances ready to send: complete or submitted_non_media, leaving out rows already locked in
	 * a sending status.
	 */
	public Cursor fetchAvailableUploadFiles() throws SQLException {
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {
                    KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS, KEY_DISPLAY, KEY_META, KEY_PROJECT_ID,KEY_FORM_ID,KEY_FORM_NAME
            }, 
        	KEY_TYPE + "=\'" + TYPE_INSTANCE + "\'"+
        	" AND ("+KEY_STATUS + "=\'" + STATUS_COMPLETE + "\' OR "+ KEY_STATUS + "=\'" + STATUS_SUBMITTED_NON_MEDIA + "\')", null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
  /**
   * Same as fetchAvailableUploadFiles but also returns rows in the two sending statuses.
   */
  public Cursor fetchAvailableAutoUploadFiles() throws SQLException {
      Cursor mCursor =
          mDb.query(true, DATABASE_TABLE, new String[] {
                  KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS, KEY_DISPLAY, KEY_META, KEY_PROJECT_ID,KEY_FORM_ID,KEY_FORM_NAME
          }, 
      	KEY_TYPE + "=\'" + TYPE_INSTANCE + "\'"+
      	" AND ("+KEY_STATUS + "=\'" + STATUS_COMPLETE + "\' OR "+ KEY_STATUS + "=\'" + STATUS_COMPLETE_SENDING + "\' OR "+ KEY_STATUS + "=\'" + STATUS_SUBMITTED_NON_MEDIA_SENDING + "\' OR "+ KEY_STATUS + "=\'" + STATUS_SUBMITTED_NON_MEDIA + "\')", null, null, null, null, null);
      if (mCursor != null) {
          mCursor.moveToFirst();
      }
      return mCursor;
  }
	
	/**
	 * Returns the form row with the latest createdate; the 14-digit format makes text order match
	 * time order.
	 */
	public Cursor fetchLastSavedFile() throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS, KEY_DISPLAY, KEY_META, KEY_PROJECT_ID,KEY_FORM_ID,KEY_FORM_NAME, KEY_CREATE_DATE
		}, 
		KEY_TYPE + "=\'" + TYPE_FORM + "\'",
		null, null, null, KEY_CREATE_DATE + " DESC", "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Matches form rows whose form_name is exactly Training Form, case included.
	 */
	public Cursor fetchTrainingForm() throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS, KEY_DISPLAY, KEY_META, KEY_PROJECT_ID,KEY_FORM_ID,KEY_FORM_NAME, KEY_CREATE_DATE
		}, 
			KEY_TYPE + "=\'" + TYPE_FORM + "\' AND "+
			KEY_FORMNAME + "=\'" + "Training Form" + "\'",
			null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Returns the highest _id across all files rows as text, or "0" when the table is empty.
	 */
	public String fetchLastInstanceId() throws SQLException {
		String maxId = "0";
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ID, KEY_FILEPATH, KEY_HASH, KEY_TYPE, KEY_STATUS, KEY_DISPLAY, KEY_META, KEY_PROJECT_ID,KEY_FORM_ID,KEY_FORM_NAME, KEY_CREATE_DATE
		}, null, null, null, null, KEY_ID + " DESC", "1");
		if (mCursor != null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			maxId = mCursor.getString(mCursor.getColumnIndex(KEY_ID));
			mCursor.close();
		}
		return maxId;
	}
	
	
	
	/**
	 * One row per project id among form rows, ordered by project name without regard to case.
	 */
	public Cursor fetchAllProjectsByFile() throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                KEY_ID, 
                KEY_PROJECT_ID,
                KEY_PROJECT_NAME,
        }, 
    	KEY_TYPE + "=\'" + TYPE_FORM + "\'", null, KEY_PROJECT_ID , null, KEY_PROJECT_NAME + " COLLATE NOCASE", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
	/**
	 * Renames the project on its form rows and returns how many rows changed.
	 */
	public int updateProjectName(String projectId, String newProjectName){
		ContentValues cv = new ContentValues();
        String whereStr = KEY_PROJECT_ID + "=? and "+ KEY_TYPE + "=\'" + TYPE_FORM + "\'";
        cv.put(KEY_PROJECT_NAME, newProjectName);
		return mDb.update(DATABASE_TABLE, cv, whereStr, whereArgs(projectId));
	}
	
	/**
	 * Returns the record name and form name of forms matching the project, form id and form key.
	 */
	public Cursor fetchRecordNameByProjectFormKey(String projectsearchId,String formSearchId, String formKey) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_FORM_RECORD_NAME, 
				KEY_FORMNAME,
		}, 
		KEY_PROJECT_ID + "=? and " +
		KEY_FORMID + "=? and " +
		KEY_FORM_KEY + "=? and " +
		KEY_TYPE + "=\'" + TYPE_FORM + "\'", whereArgs(projectsearchId, formSearchId, formKey), null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Same as the three-argument updateFile plus the form name, and backs the row up when the
	 * update succeeds.
	 */
	public boolean updateFile(String f, String status, String smsKey, String formName) {
        File f1 = new File(f);
        ContentValues cv = new ContentValues();
        cv.put(KEY_FORMNAME, formName);
        cv.put(KEY_FILEPATH, f1.getAbsolutePath());
        cv.put(KEY_HASH, FileUtils.getMd5Hash(f1));
        cv.put(KEY_STATUS, status);
        cv.put(KEY_TYPE, TYPE_INSTANCE);
        cv.put(KEY_META, generateMeta(new Date().getTime(), status));
        if(!smsKey.equals("")){
        	cv.put(KEY_SMS_KEY, smsKey);
        }        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();
		String ts= sdf.format(d.getTime());
		cv.put(KEY_CREATE_DATE,ts);
		boolean ret = (mDb.update(DATABASE_TABLE, cv, KEY_FILEPATH + "=\'" + f.replace("'", "''") + "\'", null) > 0);
		if(ret)
		  backupRecordToFile(f1.getAbsolutePath());
        return ret;
    }
	
	/**
	 * No type condition, so every row with this project, form id and form key gets the new record
	 * name, whatever its type.
	 */
	public int updateRecordName(String projectId, String formId, String formKey, String newRecordName){
		ContentValues cv = new ContentValues();
        String whereStr = KEY_PROJECT_ID + "=? and "+ 
            KEY_FORMID + "=? and "+
                KEY_FORM_KEY + "=?"; 
        cv.put(KEY_FORM_RECORD_NAME, newRecordName);
		return mDb.update(DATABASE_TABLE, cv, whereStr, whereArgs(projectId, formId, formKey));
	}
	
	/**
	 * Sets the version on matching form rows; with a path, it also stores that file's fresh MD5
	 * hash and backs the row up by path. Returns the number of rows changed.
	 */
	public int updateFormVersion(String projectId, String formId, String formKey, String newVersion, String path){
		ContentValues cv = new ContentValues();
        String whereStr = KEY_PROJECT_ID + "=? and "+ 
            KEY_FORMID + "=? and "+
                KEY_FORM_KEY + "=? and "+
                KEY_TYPE + "=\'" + TYPE_FORM + "\'"; 
        cv.put(KEY_FORM_VERSION, newVersion);
        if(path!=null){
        	Log.i(TAG, "updateFormVersion hash: \'"+FileUtils.getMd5Hash(new File(path)));
            cv.put(KEY_HASH, FileUtils.getMd5Hash(new File(path)));
        }
		int result =  mDb.update(DATABASE_TABLE, cv, whereStr, whereArgs(projectId, formId, formKey));
		if(result>0 && path!=null){
			backupRecordToFile(new File(path).getAbsolutePath());
		}
		return result;
	}
	
	/**
	 * Same as updateFormVersion but selects the row by _id.
	 */
	public int updateFormVersionById(String id, String newVersion, String path){
		ContentValues cv = new ContentValues();
        String whereStr = KEY_ID + "=?"; 
        cv.put(KEY_FORM_VERSION, newVersion);
        if(path!=null){
        	Log.i(TAG, "updateFormVersionById hash: \'"+FileUtils.getMd5Hash(new File(path)));
            cv.put(KEY_HASH, FileUtils.getMd5Hash(new File(path)));
        }
		int result =  mDb.update(DATABASE_TABLE, cv, whereStr, whereArgs(id));
		if(result>0 && path!=null){
			backupRecordToFile(new File(path).getAbsolutePath());
		}
		return result;
	}	
	
	// Returns the instance or dispatch records with the given sms key
    public Cursor fetchInstanceBySmsKey(String smsKey) throws SQLException {
        // Matches rows of type instance or dispatch only, positioned on the first.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                	KEY_ID, 
                	KEY_FILEPATH, 
                	KEY_HASH, 
                	KEY_TYPE, 
                	KEY_STATUS, 
                	KEY_DISPLAY, 
                	KEY_META, 
                	KEY_PROJECT_ID,
                	KEY_PROJECT_NAME,
                	KEY_FORM_KEY,
                	KEY_FORMID, 
                	KEY_FORMNAME,
            }, 
        	KEY_SMS_KEY + "=? and (" +
        	KEY_TYPE+ "=\'" + TYPE_INSTANCE + "\' OR " +
        	KEY_TYPE + "=\'" + TYPE_DISPATCH + "\' )", whereArgs(smsKey), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    // Returns the incomplete records created on or after the given date
    public Cursor fetchGetDataInstanceRecord(String date) throws SQLException {
        // The date is compared as text with createdate, so a yyyyMMdd prefix sorts below every
        // 14-digit timestamp of that day and includes the whole day.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                	KEY_ID, 
                	KEY_FILEPATH, 
                	KEY_HASH, 
                	KEY_TYPE, 
                	KEY_STATUS, 
                	KEY_DISPLAY, 
                	KEY_META, 
                	KEY_PROJECT_ID,
                	KEY_PROJECT_NAME,
                	KEY_SMS_KEY,
                	KEY_FORMID, 
                	KEY_FORM_KEY,
                	KEY_FORMNAME,
                	KEY_CREATE_DATE,
            }, 
        	KEY_CREATE_DATE + ">=? AND " +
        	KEY_STATUS + "=\'" + STATUS_INCOMPLETE + "\'", 
        	whereArgs(date), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
    /**
     * Matches instance and dispatch rows, not forms, by project, form id and form key.
     */
    public Cursor fetchInstanceByProjectFormKey(String projectsearchId,String formSearchId, String formKey) throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                	KEY_ID, 
                	KEY_FILEPATH, 
                	KEY_HASH, 
                	KEY_TYPE, 
                	KEY_STATUS, 
                	KEY_DISPLAY, 
                	KEY_META, 
                	KEY_PROJECT_ID,
                	KEY_PROJECT_NAME,
                	KEY_FORMID, 
                	KEY_FORMNAME,
                	KEY_FORM_KEY,
                	KEY_FORM_VERSION,
            }, 
            KEY_PROJECT_ID + "=? and " +
        	KEY_FORMID + "=? and " +
        	KEY_FORM_KEY + "=? and ("  +
        	KEY_TYPE + "=\'" + TYPE_INSTANCE + "\' OR " +
        	KEY_TYPE + "=\'" + TYPE_DISPATCH + "\')", whereArgs(projectsearchId, formSearchId, formKey), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Returns pending rows, and also pending_locked rows when the flag is true.
     */
    public Cursor fetchPendingFiles(boolean includedPendingClocked) throws SQLException {
        String whereClause = KEY_TYPE + "=\'" + TYPE_PENDING + "\'";
        if(includedPendingClocked){
        	whereClause += " OR " + KEY_TYPE + "=\'" + TYPE_PENDING_LOCKED + "\'";
        }
    	Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {
                    KEY_ID, 
                    KEY_FILEPATH, 
                    KEY_HASH, 
                    KEY_TYPE, 
                    KEY_STATUS, 
                    KEY_DISPLAY, 
                    KEY_META, 
                    KEY_PROJECT_ID,
                    KEY_FORMID, 
                    KEY_FORMNAME },
                    whereClause, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Has no type condition, so it returns the row with this _id whatever its type.
     */
    public Cursor fetchInstanceByID(String keyId) throws SQLException {
    	
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {
                    KEY_ID, 
                    KEY_FILEPATH, 
                    KEY_HASH, 
                    KEY_TYPE, 
                    KEY_STATUS, 
                    KEY_DISPLAY, 
                    KEY_META, 
                    KEY_PROJECT_ID,
                    KEY_PROJECT_NAME,
                    KEY_FORMID, 
                    KEY_FORMNAME,
                    KEY_FORM_KEY,
                    KEY_FORM_VERSION,
                    }, KEY_ID + "=?", 
                    whereArgs(keyId), null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Sets the type on the row with this _id and returns true when it changed.
     */
    public boolean updateType(String keyId, String type) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TYPE, type);
        return (mDb.update(DATABASE_TABLE, cv, KEY_ID + "=?", whereArgs(keyId)) > 0);
    }
    
    /**
     * Moves every pending row to pending_locked; unlockPendingFiles reverses it.
     */
    public void lockPendingFiles() {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TYPE, TYPE_PENDING_LOCKED);
        mDb.update(DATABASE_TABLE, cv, KEY_TYPE + "=\'" + TYPE_PENDING + "\'", null);
    }
    
    public void unlockPendingFiles() {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TYPE, TYPE_PENDING);
        mDb.update(DATABASE_TABLE, cv, KEY_TYPE + "=\'" + TYPE_PENDING_LOCKED + "\'", null);
    }

    /**
     * Changes only the type of the row whose stored path equals f exactly, returning true when a
     * row changed.
     */
    public boolean updateFile(String f, String type) {        
        ContentValues cv = new ContentValues();
        cv.put(KEY_TYPE, type);
        return (mDb.update(DATABASE_TABLE, cv, KEY_FILEPATH + "=\'" + f.replace("'", "''") + "\'", null) > 0);
    }
}
