/*
 * Stand-in for the twz1 MySQL JDBC driver, which no package registry serves.
 * DatabaseHelper.openConnection loads this class by name when no mysql-connector jar lies in the
 * lib folder; it is MySQL Connector/J's driver, which does the work.
 */
package twz1.jdbc.mysql;

import java.sql.SQLException;

public class jdbcMysqlDriver extends com.mysql.cj.jdbc.Driver {

	public jdbcMysqlDriver() throws SQLException {
		super();
	}
}
