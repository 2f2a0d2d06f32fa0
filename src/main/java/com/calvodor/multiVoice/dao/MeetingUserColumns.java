package com.calvodor.multiVoice.dao;

/**
 * The table of a meeting's attendees.
 */
class MeetingUserColumns {
	static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS mutlimeeting_users ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, is_mute INTEGER DEFAULT 0, role INTEGER DEFAULT 0)";
}
