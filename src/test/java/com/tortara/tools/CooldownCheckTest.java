/*
 * Fills ip_using with four rows, runs CooldownCheck's loadID4cool and then coolMove, and checks
 * which rows move to ip_using_his. A row whose cool time has ended moves, and so does a
 * never-cooled row answered 25 hours ago. A row still cooling and a 23-hour-old row stay.
 */
package com.tortara.tools;

import static com.tortara.TestDb.exec;
import static com.tortara.TestDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortara.util.DBUtil;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

public class CooldownCheckTest {

	@Test
	public void movesExpiredAndStaleRowsToHistory() throws Exception {
		// Unlike the direct-connection settings used elsewhere, client.properties makes init
		// return true.
		assertTrue(DBUtil.init("client.properties"));
		Connection conn = DBUtil.getConnection();
		try {
			exec(conn, "truncate table ip_using");
			exec(conn, "truncate table ip_using_his");
			String sInsert = "insert into ip_using(res_id,dm_id,craw_id,ans_time,curr_status,next_active_time) values";
			exec(conn, sInsert + "(1,1,1,now(),3,now() - interval 1 minute)");	// cooled, expired
			exec(conn, sInsert + "(2,1,1,now() - interval 25 hour,0,null)");	// never cooled, stale
			exec(conn, sInsert + "(3,1,1,now(),3,now() + interval 30 minute)");	// still cooling
			exec(conn, sInsert + "(4,1,1,now() - interval 23 hour,0,null)");	// in use

			CooldownCheck cc = new CooldownCheck();
			assertTrue(cc.loadID4cool());
			cc.coolMove();

			// The history table was truncated, so moved rows get the new aids 1 and 2 there. They
			// keep their res_id and curr_status.
			assertEquals(Arrays.asList("3", "4"), rows(conn, "select aid from ip_using order by aid"));
			assertEquals(Arrays.asList("1|1|3", "2|2|0"),
					rows(conn, "select aid,res_id,curr_status from ip_using_his order by aid"));
		} finally {
			DBUtil.close(conn);
		}
	}
}
