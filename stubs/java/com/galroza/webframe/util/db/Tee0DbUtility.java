/* 替代件（stubs/）：代替无法获取的外部库 com.galroza.webframe 的Tee0DbUtility，只含推送中心调用的成员。 */
package com.galroza.webframe.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ResourceBundle;

/**
 * 数据库连接工具（关闭自动提交，由调用方提交）
 *
 */
public class Tee0DbUtility {
	public static Connection getConnection() throws SQLException {
		ResourceBundle settings = ResourceBundle.getBundle("push");
		Connection conn = DriverManager.getConnection(settings.getString("jdbc.url"), settings.getString("jdbc.user"), settings.getString("jdbc.password"));
		conn.setAutoCommit(false);
		return conn;
	}
	
	public static void closeConn(Connection conn) {
		try {
			if(conn != null) conn.close();
		} catch(SQLException ex) {
			ex.printStackTrace();
		}
	}
}
