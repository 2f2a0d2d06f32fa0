/*
 * Stores meeting attendees in the "mutlimeeting_users" table, one row per insert, with account,
 * is_mute as 1 or 0, and role. The constructor opens a writable database and keeps it for the
 * object's lifetime. Each method checks mDb first: when it is null, writes return 0 and queries
 * return an empty map. Exceptions are logged or swallowed and leave the result at 0 or empty.
 * syncAllUserInfos reads the current rows through queryAllUsers before rewriting the table.
 */
package com.calvodor.multiVoice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.impl.RKCloudMeetingUserBeanImpl;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingDao {
	private static final String TAG = MeetingDao.class.getSimpleName();
	
	private MeetingDBHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mContext;
	
	public MeetingDao(Context context) {
		mDbHelper = new MeetingDBHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		mContext = context;
	}
	
	/**
	 * Closes the database before the helper and nulls both, so a second call does nothing and
	 * later DAO calls take their null-database branch.
	 */
	private void closeDB() {
		if(null != mDb) {
			mDb.close();
			mDb = null;
		}
		
		if(null != mDbHelper) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		RKCloudLog.d(TAG, "-----------------start finalize---------------------------");
		closeDB();
		super.finalize();
		RKCloudLog.d(TAG, "-----------------end finalize---------------------------");
	}
	
	public long clearAllDatas() {
		long result = 0;
		if(null != mDb) {
			try {
				// A null where clause deletes every row; the result is the number deleted.
				result = mDb.delete("mutlimeeting_users", null, null);
			} catch (Exception e) {
				RKCloudLog.w(TAG, "clearAllDatas--exception info:" + e.getMessage());
			}
		}
		
		return result;
	}

	public long delUser(String attendeeAccount) {
		long result = 0;
		if(null != mDb) {
			try {
				// The account is bound as an argument to "account=?"; the result is 0 when no row
				// matches.
				result = mDb.delete("mutlimeeting_users", String.format("%s=?", "account"),
						new String[] { attendeeAccount });
			} catch (Exception e) {
				RKCloudLog.w(TAG, "clearAllDatas--exception info:" + e.getMessage());
			}
		}
		
		return result;
	}
	
	public long addUser(RKCloudMeetingUserBeanImpl userInfo) {
		long result = 0;
		
		if(null != mDb) {
			ContentValues values = new ContentValues();
			values.put("account", userInfo.getAttendeeAccount());
			values.put("is_mute", userInfo.isMute()?1:0);
			values.put("role", userInfo.role);
			
			try {
				// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails
				// without throwing. A thrown exception leaves the result at 0.
				result = mDb.insert("mutlimeeting_users", null, values);
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	public long updateUser(String userAccount, ContentValues values) {
		long result = 0;
		if(null != mDb) {
			try {
				// The keys in values must be column names; the result is the number of rows
				// changed.
				result = mDb.update("mutlimeeting_users", values, String.format("%s=?", "account"), new String[] {userAccount});
				RKCloudLog.d(TAG, "updateUser--result:" + result);
			} catch (Exception e) {
				RKCloudLog.w(TAG, "updateUser--exception info:" + e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Replaces the whole table with the given list. Accounts not in the list are dropped. The
	 * passed beans are modified: each keeps the mute flag and role already stored for its account.
	 */
	public long syncAllUserInfos(List<RKCloudMeetingUserBeanImpl> userInfoList) {
		long total = 0;
		long singleCount = 0;
		
		if(null != mDb) {
			// Read before the transaction starts. On failure this is an empty map, and every bean
			// keeps its own mute flag and role.
			Map<String, RKCloudMeetingUserBeanImpl> oldUserInfoMap = queryAllUsers();
			
			mDb.beginTransaction();
			
			try {
				mDb.delete("mutlimeeting_users", null, null);
				
				// Example: the stored rows are {a: muted, role 2}, and the list holds a and b.
				// Then a is written muted with role 2, b with its own values, and total is 2.
				for(RKCloudMeetingUserBeanImpl userInfo : userInfoList) {
					final RKCloudMeetingUserBeanImpl oldUserInfo = oldUserInfoMap.get(userInfo.getAttendeeAccount());
					if(null != oldUserInfo) {
						userInfo.setMute( oldUserInfo.isMute() );
						userInfo.role = oldUserInfo.role;
					}
					ContentValues values = new ContentValues();
					values.put("account", userInfo.getAttendeeAccount());
					values.put("is_mute", userInfo.isMute() ? 1 : 0);
					values.put("role", userInfo.role);

					singleCount = mDb.insert("mutlimeeting_users", null, values);
					// A failed insert returns -1 without throwing, so that row is only left out of
					// the count and the transaction still commits.
					if (singleCount > 0) {
						total += 1;
					}
				}
				
				// On an exception the delete and all inserts roll back together, so none is counted.
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				total = 0;
				RKCloudLog.w(TAG, "sync all user infos--exception info:" + e.getMessage());
			} finally {
				mDb.endTransaction();
			}
			
			RKCloudLog.d(TAG, "sync all user infos--count:" + total);
		}
		

		return total;
	}
	
	/**
	 * Never returns null. Entries are keyed by account, and a later row with the same account
	 * overwrites an earlier one. Only account, is_mute and role are read.
	 */
	public Map<String, RKCloudMeetingUserBeanImpl> queryAllUsers() {
		Map<String, RKCloudMeetingUserBeanImpl> userInfoMap = null;
		
		if(null == mDb) {
			userInfoMap = new HashMap<String, RKCloudMeetingUserBeanImpl>();
		} else {
			Cursor cursor = null;
			try {
				cursor = mDb.query("mutlimeeting_users", null, null, null, null, null, null);
				// An empty table leaves the map null; it is replaced by an empty map after the
				// finally block.
				if(null != cursor && cursor.getCount() > 0) {
					userInfoMap = new HashMap<String, RKCloudMeetingUserBeanImpl>(cursor.getCount());
					Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();
					boolean firstLoad = true;
					RKCloudMeetingUserBeanImpl userInfo = null;
					cursor.moveToFirst();
					
					while (!cursor.isAfterLast()) {
						// Column indexes are looked up once, on the first row, and reused for the
						// rest of the cursor.
						if(firstLoad) {
							columnIndexMap.put("account", cursor.getColumnIndex("account"));
							columnIndexMap.put("is_mute", cursor.getColumnIndex("is_mute"));
							columnIndexMap.put("role", cursor.getColumnIndex("role"));
							
							firstLoad = false;
						}
						
						userInfo = new RKCloudMeetingUserBeanImpl();
						userInfo.setAttendeeAccount(cursor.getString(columnIndexMap.get("account")));
						userInfo.setMute(1 == cursor.getInt(columnIndexMap.get("is_mute")));
						userInfo.role = cursor.getInt(columnIndexMap.get("role"));
						
						userInfoMap.put(userInfo.getAttendeeAccount(), userInfo);
						
						cursor.moveToNext();
					}
				}
			}  catch (Exception e) {
				RKCloudLog.w(TAG, "queryAllUsers--exception info:" + e.getMessage());
			} finally {
				if(null != cursor) {
					cursor.close();
				}
			}
			
			if(null == userInfoMap) {
				userInfoMap = new HashMap<String, RKCloudMeetingUserBeanImpl>();
			}
		}
		
		return userInfoMap;
	}

	/**
	 * Works like queryAllUsers but reads only account and is_mute. Each bean keeps whatever role a
	 * fresh RKCloudMeetingUserBeanImpl has, and the map is typed by the interface.
	 */
	public Map<String, RKCloudMeetingUserBean> queryAllUserBeans() {
		Map<String, RKCloudMeetingUserBean> userInfoMap = null;

		if(null == mDb) {
			userInfoMap = new HashMap<String, RKCloudMeetingUserBean>();
		} else {
			Cursor cursor = null;
			try {
				cursor = mDb.query("mutlimeeting_users", null, null, null, null, null, null);
				if(null != cursor && cursor.getCount() > 0) {
					userInfoMap = new HashMap<String, RKCloudMeetingUserBean>(cursor.getCount());
					Map<String, Integer> columnIndexMap = new HashMap<String, Integer>();
					boolean firstLoad = true;
					RKCloudMeetingUserBeanImpl userInfo = null;
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) {
						if(firstLoad) {
							columnIndexMap.put("account", cursor.getColumnIndex("account"));
							columnIndexMap.put("is_mute", cursor.getColumnIndex("is_mute"));

							firstLoad = false;
						}

						userInfo = new RKCloudMeetingUserBeanImpl();
						userInfo.setAttendeeAccount(cursor.getString(columnIndexMap.get("account")));
						userInfo.setMute(1 == cursor.getInt(columnIndexMap.get("is_mute")));

						userInfoMap.put(userInfo.getAttendeeAccount(), userInfo);

						cursor.moveToNext();
					}
				}
			}  catch (Exception e) {
				RKCloudLog.w(TAG, "queryAllUsers--exception info:" + e.getMessage());
			} finally {
				if(null != cursor) {
					cursor.close();
				}
			}

			if(null == userInfoMap) {
				userInfoMap = new HashMap<String, RKCloudMeetingUserBean>();
			}
		}

		return userInfoMap;
	}

}
