/*
 * Runs SQL through a PreparedStatement, binding each varargs value to its '?' in order. exec
 * returns the update count, and rows returns the query result as strings with column values joined
 * by '|'. Both use prepare and close what they open through DBUtil.close in a finally block. They
 * leave the connection open, so closing it is up to the caller.
 */
package com.tortara;

import com.tortara.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs a statement with its values as parameters, and reads rows back as
 * "col1|col2|..." strings.
 */
public class TestDb {

	/**
	 * The statement is closed even when executeUpdate throws. The count of changed rows is passed
	 * back unchanged.
	 */
	public static int exec(Connection conn, String sSql, Object... params) throws SQLException {
		PreparedStatement pstm = null;
		try {
			pstm = prepare(conn, sSql, params);
			return pstm.executeUpdate();
		} finally {
			DBUtil.close(pstm);
		}
	}

	/**
	 * Column values keep their select order, so a row (1, null, "x") becomes "1|null|x". An empty
	 * result gives an empty list, not null.
	 */
	public static List<String> rows(Connection conn, String sSql, Object... params) throws SQLException {
		List<String> arrRows = new ArrayList<String>();
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			pstm = prepare(conn, sSql, params);
			rs = pstm.executeQuery();
			int iCols = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				// String.valueOf and StringBuilder.append both turn a null column into the text
				// null, so null columns still take their place in the row string.
				StringBuilder sb = new StringBuilder(String.valueOf(rs.getObject(1)));
				for (int i = 2; i <= iCols; i++) {
					sb.append('|').append(rs.getObject(i));
				}
				arrRows.add(sb.toString());
			}
		} finally {
			DBUtil.close(rs);
			DBUtil.close(pstm);
		}
		return arrRows;
	}

	private static PreparedStatement prepare(Connection conn, String sSql, Object... params) throws SQLException {
		PreparedStatement pstm = conn.prepareStatement(sSql);
		// JDBC parameter indexes start at 1, so params[0] binds to the first '?'. setObject lets
		// the driver pick the SQL type from each value's Java class.
		for (int i = 0; i < params.length; i++) {
			pstm.setObject(i + 1, params[i]);
		}
		return pstm;
	}
}
