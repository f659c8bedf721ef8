/*
 * Runs SimulateSender.main with argument "10" on a background thread against seeded customer,
 * task, queue and bill tables, while the test thread polls the same database. While customer
 * 5594's balance is high, its queued tasks are handled and the thread keeps running. After that
 * balance is set to 199999 and task 4 is queued, the thread must end within 15 seconds. By then
 * every queue row has status 4, and tasks 3 and 4 have no bill and no call result.
 */
package com.tortara.tools;

import static com.tortara.TestDb.exec;
import static com.tortara.TestDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortara.util.DBUtil;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

public class SimulateSenderTest {

	// a task shows as "task id|bills|call result"
	private static final String TASKS = "select i.fTaskID,(select count(*) from t_fax_bill b where b.fTaskID=i.fTaskID),"
			+ "i.fCallResult from t_fax_info i order by i.fTaskID";

	@Test
	public void handlesQueuedTasksUntilCustomer5594RunsLow() throws Exception {
		DBUtil.init("client.properties");
		Connection conn = DBUtil.getConnection();
		try {
			for (String sTable : new String[] { "tbl_customer", "t_fax_info", "t_fax_queue", "t_fax_bill" }) {
				exec(conn, "truncate table " + sTable);
			}
			exec(conn, "insert into tbl_customer(fCustomerID,fTotalMoney) values(?,?),(?,?)", 5594, 1000000, 77, 1000000);
			exec(conn, "insert into t_fax_info(fTaskID,fSecondProxy,fAccount) values(?,?,?),(?,?,?),(?,?,?),(?,?,?)",
					1, 5594, "acc1", 2, 5594, "acc2", 3, 77, "acc3", 4, 5594, "acc4");
			exec(conn, "insert into t_fax_queue(fTaskID,fSerial) values(?,?),(?,?),(?,?)", 1, "s1", 2, "s2", 3, "s3");

			Thread sender = new Thread(new Runnable() {
				public void run() {
					SimulateSender.main(new String[] { "10" });
				}
			});
			sender.start();
			// Polls every 100 ms, at most 100 times (about 10 seconds), until no queue row has
			// fStatus 0.
			for (int i = 0; i < 100 && rows(conn, "select fSysID from t_fax_queue where fStatus=0").size() > 0; i++) {
				Thread.sleep(100);
			}
			// Once the queue has drained, the sender keeps waiting rather than returning.
			assertTrue(sender.isAlive());

			// each task of 5594 got either a bill or call failure 5
			for (String sTask : rows(conn, TASKS).subList(0, 2)) {
				// Matches "id|1|null" (one bill, no result) or "id|0|5". subList(0, 2) takes tasks
				// 1 and 2 of the fTaskID ordering.
				assertTrue(sTask, sTask.matches("\\d\\|1\\|null|\\d\\|0\\|5"));
			}

			exec(conn, "update tbl_customer set fTotalMoney=? where fCustomerID=?", 199999, 5594);
			exec(conn, "insert into t_fax_queue(fTaskID,fSerial) values(?,?)", 4, "s4");
			sender.join(15000);

			assertFalse(sender.isAlive());
			assertEquals(Arrays.asList("1|4", "2|4", "3|4", "4|4"), rows(conn, "select fTaskID,fStatus from t_fax_queue"));
			assertEquals(Arrays.asList("3|0|null", "4|0|null"), rows(conn, TASKS).subList(2, 4));
		} finally {
			DBUtil.close(conn);
		}
	}
}
