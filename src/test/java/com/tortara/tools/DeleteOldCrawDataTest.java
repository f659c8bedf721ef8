/*
 * Exercises DeleteOldCrawData.main with a 30-day cutoff on three history tables holding rows
 * inserted 45 or 1 days ago. setUp resets these tables and craw_old_data_del before each test.
 * With old rows present, they are dumped to a SQL backup and then deleted. If back_old_data.sh
 * cannot be run, nothing is deleted. If no row is older than the cutoff, nothing is deleted and a
 * record of 0 end aids is written.
 */
package com.tortara.tools;

import static com.tortara.TestDb.exec;
import static com.tortara.TestDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortara.util.DBUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeleteOldCrawDataTest {

	/**
	 * Each table gets the same pid rows in the same order, so their aids line up: two old rows are
	 * aids 1 and 2 in every table.
	 */
	private static final String[] TABLES = { "product_main_his", "product_d_his", "product_sku_his" };

	private Connection conn;

	@Before
	public void setUp() throws Exception {
		DBUtil.init("client.properties");
		conn = DBUtil.getConnection();
		exec(conn, "truncate table craw_old_data_del");
		for (String sTable : TABLES) {
			exec(conn, "truncate table " + sTable);
		}
	}

	@After
	public void tearDown() {
		DBUtil.close(conn);
	}

	private void insertRows(int iDaysAgo, String... pids) throws Exception {
		for (String sTable : TABLES) {
			for (String sPid : pids) {
				// The day count is bound inside the interval expression. 45 days is past the
				// 30-day cutoff, and 1 day is within it.
				exec(conn, "insert into " + sTable + "(pid,ins_time) values(?,now() - interval ? day)", sPid, iDaysAgo);
			}
		}
	}

	@Test
	public void backsUpAndDeletesRowsOlderThanTheCutoff() throws Exception {
		insertRows(45, "old1", "old2");
		insertRows(1, "new1");
		// The expected backup name matches the 2|2|2 end aids checked below. Both files are
		// deleted first, so output left by an earlier run cannot satisfy the asserts.
		File backup = new File("backup/old_data_2_2_2.sql");
		File out = new File("back.out.txt");
		backup.delete();
		out.delete();

		DeleteOldCrawData.main(new String[] { "30" });

		// back.out.txt must hold exactly one line, naming the backup path.
		assertEquals(Arrays.asList("backed up to " + backup.getPath()), Files.readAllLines(out.toPath()));

		assertEquals(Arrays.asList("2|2|2"), rows(conn, "select end_main_aid,end_d_aid,end_sku_aid from craw_old_data_del"));
		String sBackup = new String(Files.readAllBytes(backup.toPath()), "UTF-8");
		for (String sTable : TABLES) {
			assertTrue(sTable, sBackup.contains("INSERT INTO `" + sTable + "`"));
			assertEquals(sTable, Arrays.asList("new1"), rows(conn, "select pid from " + sTable));
		}
		// The backup holds the rows older than the cutoff and none of the newer ones.
		assertTrue(sBackup.contains("'old1'") && sBackup.contains("'old2'") && !sBackup.contains("'new1'"));
	}

	@Test
	public void deletesNothingWhenTheBackupScriptCannotStart() throws Exception {
		insertRows(45, "old1", "old2");
		File script = new File("back_old_data.sh");
		// Clearing the execute bit for all users makes starting the script fail. The finally block
		// restores the bit so that other tests can run it.
		script.setExecutable(false, false);
		try {
			DeleteOldCrawData.main(new String[] { "30" });
		} finally {
			script.setExecutable(true, false);
		}

		for (String sTable : TABLES) {
			assertEquals(sTable, Arrays.asList("old1", "old2"), rows(conn, "select pid from " + sTable + " order by aid"));
		}
	}

	@Test
	public void deletesNothingWhenNoRowIsOlderThanTheCutoff() throws Exception {
		insertRows(1, "new1", "new2");

		DeleteOldCrawData.main(new String[] { "30" });

		// Even with no old rows, a record is written, with 0 for each end aid.
		assertEquals(Arrays.asList("0|0|0"), rows(conn, "select end_main_aid,end_d_aid,end_sku_aid from craw_old_data_del"));
		for (String sTable : TABLES) {
			assertEquals(sTable, Arrays.asList("new1", "new2"), rows(conn, "select pid from " + sTable + " order by aid"));
		}
	}
}
