/*
 * Runs the addProductIdToRel command of DBCmdLineTools on three tag rows and four products. The
 * test connects straight through DriverManager rather than DBUtil and checks the resulting
 * product_id4rel and product_init tables.
 */
package com.tortara.tools;

import static com.tortara.TestDb.exec;
import static com.tortara.TestDb.rows;
import static org.junit.Assert.assertEquals;

import com.tortara.util.DBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.Test;

public class DBCmdLineToolsTest {

	@Test
	public void addProductIdToRelPutsOneProductPerLeafTag() throws Exception {
		Connection conn = DriverManager.getConnection(
				"jdbc:mysql://127.0.0.1:3306/wishanadb?user=wish&password=PASSWORD_PLACEHOLDER");
		try {
			exec(conn, "truncate table wish_categories");
			exec(conn, "truncate table product_init");
			exec(conn, "truncate table product_id4rel");
			exec(conn, "insert into wish_categories(tag_id,isLeaf) values(?,?),(?,?),(?,?)",
					"leaf", true, "leafDone", true, "branch", false);
			exec(conn, "insert into product_init(product_id,tag_id,hasRel) values(?,?,?),(?,?,?),(?,?,?),(?,?,?)",
					"p1", "leaf", false, "p2", "leafDone", true, "p3", "branch", false, "p4", "leaf", false);

			DBCmdLineTools.main(new String[] { "addProductIdToRel" });

			// Tag "leaf" gets p1 but not p4. "leafDone" gets p2 even though p2 already had hasRel
			// true. The non-leaf "branch" gets nothing.
			assertEquals(Arrays.asList("p1|leaf", "p2|leafDone"),
					rows(conn, "select product_id,tag_id from product_id4rel order by product_id"));
			// Only p1's hasRel changes, from false to true. p4 stays false although it sits on a
			// leaf tag.
			assertEquals(Arrays.asList("p1|true", "p2|true", "p3|false", "p4|false"),
					rows(conn, "select product_id,hasRel from product_init order by product_id"));
		} finally {
			DBUtil.close(conn);
		}
	}
}
