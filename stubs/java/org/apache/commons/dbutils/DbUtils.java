/* 替代件（stubs/）：推送中心调用的DbUtils（与commons-dbutils同名，成员不同），只含调用到的成员。 */
package org.apache.commons.dbutils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * 在给定连接上执行SQL
 *
 */
public class DbUtils {
	private Connection conn;
	
	/**
	 * The real commons-dbutils DbUtils has no constructor like this; it offers static close and
	 * commit helpers, while QueryRunner runs SQL.
	 */
	public DbUtils(Connection conn) {
		this.conn = conn;
	}
	
	public int executeUpdate(String sql, Object[] params) throws SQLException {
		try(PreparedStatement ps = conn.prepareStatement(sql)) {
			for(int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}
	
	/**
	 * 首行按列标签组成Map，无记录时返回null
	 */
	public Map<String, Object> queryToMap(String sql) throws SQLException {
		try(Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if(!rs.next()) return null;
			ResultSetMetaData meta = rs.getMetaData();
			Map<String, Object> row = new HashMap<String, Object>();
			for(int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i), rs.getObject(i));
			}
			return row;
		}
	}
}
