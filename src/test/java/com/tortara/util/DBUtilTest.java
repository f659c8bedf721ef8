/*
 * Checks DBUtil in pooled mode, set up from client.properties. getConnection hands out a
 * java.lang.reflect.Proxy. DBUtil.main prints each out_ip of the ip table and then waits for a
 * key. getConnection(true) returns a connection that is not a proxy but sees the same data.
 */
package com.tortara.util;

import static com.tortara.TestDb.exec;
import static com.tortara.TestDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

public class DBUtilTest {

	@Test
	public void clientPoolServesMainAndGetConnectionTruePassesItBy() throws Exception {
		assertTrue(DBUtil.init("client.properties"));
		Connection conn = DBUtil.getConnection();
		try {
			// the pool hands out proxies of its connections
			assertTrue(Proxy.isProxyClass(conn.getClass()));
			exec(conn, "truncate table ip");
			exec(conn, "insert into ip(proxy_ip,proxy_port,out_ip) values(?,?,?),(?,?,?)",
					"127.0.0.1", 3128, "127.0.0.2", "127.0.0.1", 3129, "127.0.0.3");
		} finally {
			DBUtil.close(conn);
		}

		// Swapping System.in and System.out lets main's key wait read the supplied newline and
		// lets the test capture what main prints. The finally block restores both even if main
		// throws.
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("\n".getBytes()));
			System.setOut(new PrintStream(out, true));
			DBUtil.main(new String[0]);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		// Expected output: both out_ip values, one per line, then the exit prompt.
		assertEquals("127.0.0.2\n127.0.0.3\npress any key to exit!\n", out.toString());

		conn = DBUtil.getConnection(true);
		try {
			assertFalse(Proxy.isProxyClass(conn.getClass()));
			// The row written through the pooled connection is visible here, so both connections
			// reach the same database.
			assertEquals(Arrays.asList("127.0.0.2"), rows(conn, "select out_ip from ip where proxy_port=?", 3128));
		} finally {
			DBUtil.close(conn);
		}
	}
}
