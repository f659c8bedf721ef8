/*
 * Checks CliGetProxy.getProxy against a database that is reset before each test. The reset leaves
 * one crawler account, one domain with a 30-minute cool time, and two proxies on ports 3128 and
 * 3129. A reply is JSON parsed into HY_ProxyInfo, or null when no proxy is handed out. One test
 * follows a crawler asking three times: it gets the first proxy, then the second while the first
 * is marked as cooling, then nothing. The other test shows that a wrong password, or a domain that
 * does not match, gives null and writes no ip_using row.
 */
package com.tortara.proxy;

import static com.tortara.TestDb.exec;
import static com.tortara.TestDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.tortara.proxy.struct.HY_ProxyInfo;
import com.tortara.util.DBUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CliGetProxyTest {

	private Connection conn;

	@BeforeClass
	public static void initDb() {
		// the settings CliGetProxy.main reads: no pool, so init says false and connections are direct
		assertFalse(DBUtil.init("target/classes/db.properties"));
	}

	@Before
	public void setUp() throws Exception {
		conn = DBUtil.getConnection();
		// Truncating restarts auto-increment ids. This gives the crawler and the domain id 1 and
		// the proxies ids 1 and 2, the values the expected res_id, dm_id and craw_id columns rely
		// on.
		for (String sTable : new String[] { "ip_using", "ip", "domain", "crawler" }) {
			exec(conn, "truncate table " + sTable);
		}
		exec(conn, "insert into crawler(craw_user,craw_pass) values(?,?)", "bot", "secret");
		exec(conn, "insert into domain(dm_name,cool_minute) values(?,?)", "example.com", 30);
		exec(conn, "insert into ip(proxy_ip,proxy_port,proxy_user,proxy_pass) values(?,?,?,?),(?,?,?,?)",
				"127.0.0.1", 3128, "pu1", "pp1", "127.0.0.1", 3129, "pu2", "pp2");
	}

	@After
	public void tearDown() {
		DBUtil.close(conn);
	}

	private String ask(String sPass, String sDomain) {
		// "example" is passed although the stored domain is "example.com". The last argument, 120,
		// comes back as est_duration in ip_using.
		return new CliGetProxy().getProxy("bot", sPass, "127.0.0.1", "u1", sDomain, "ChangeIP", 1, 120);
	}

	@Test
	public void handsOutProxyThenCoolsItOnTheNextCall() throws Exception {
		HY_ProxyInfo first = JSON.parseObject(ask("secret", "example"), HY_ProxyInfo.class);
		assertEquals(3128, first.proxy_port);
		assertEquals("pu1", first.proxy_user);
		assertNull(first.msg);
		// One row, for proxy 1, domain 1 and crawler 1, with curr_status 0.
		assertEquals(Arrays.asList("1|1|1|127.0.0.1|u1|120|0"), rows(conn,
				"select res_id,dm_id,craw_id,craw_ip,craw_uni_flag,est_duration,curr_status from ip_using"));

		HY_ProxyInfo second = JSON.parseObject(ask("secret", "example"), HY_ProxyInfo.class);
		assertEquals(3129, second.proxy_port);
		assertTrue(second.msg, second.msg.contains("old proxy[127.0.0.1:3128 pu1]"));
		// Proxy 1's row now has curr_status 3 and a next_active_time at least 29 minutes ahead,
		// which fits the domain's 30-minute cool time. Proxy 2's row has status 0 and a null
		// next_active_time, so the comparison yields null.
		assertEquals(Arrays.asList("1|3|1", "2|0|null"), rows(conn, "select res_id,curr_status,"
				+ "timestampdiff(minute,now(),next_active_time)>=29 from ip_using order by aid"));

		// both proxies are in use for the domain now
		assertNull(ask("secret", "example"));
	}

	@Test
	public void refusesBadPasswordAndUnknownDomain() throws Exception {
		assertNull(ask("wrong", "example"));
		assertNull(ask("secret", "nowhere"));
		assertEquals(Collections.emptyList(), rows(conn, "select aid from ip_using"));
	}
}
