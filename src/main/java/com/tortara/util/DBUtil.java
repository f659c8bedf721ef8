/*
 * A process-wide singleton that loads JDBC settings from a properties file and hands out
 * connections from one of three sources: a pool looked up through JNDI, a Tomcat JDBC pool built
 * here, or plain DriverManager connections. init creates the instance under a lock with a double
 * null check, loadProps fills the fields, and initUtil chooses the source from usePool and then
 * useClientPool. getConnection runs init with the default file if nothing has been set up yet,
 * then delegates to getWrappedConnection. The static close helpers accept null and swallow
 * exceptions, so they can be called freely in finally blocks.
 */
package com.tortara.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

public class DBUtil {

	/**
	 * The single instance; it is created only inside init, while initLock is held.
	 */
	private static DBUtil dbpool = null;
	/**
	 * Guards creation of dbpool so that concurrent first calls to init build only one instance.
	 */
	private static Lock initLock = new ReentrantLock();

	private DBUtil() {
	}

	private Properties props = null;
	private DataSource ds = null;

	private boolean usePool = false;
	private boolean useClientPool = false;

	private String sUrl;
	private String sDriver;
	private String sUser;
	private String sPass;
	private String sDefaultCatalog;
	private boolean bJMXEnable;
	private boolean bTestWhileIdle;
	private String sValidationQuery;
	private int iValidationInterval;
	private int iMaxActive;
	private int iMaxIdle;
	private int iInitialSize;
	private int iMinIdle;
	private int iMaxWait;
	private boolean bRemoveAbandoned;
	private int iRemoveAbandonedTimeOut;
	private int iTimeBetweenEvictionRunsMillis;
	private int iMinEvictableIdleTimeMillis;
	private boolean bLogAbandoned;
	private String sInitSql;
	private String sJdbcInterceptors;
	
	/**
	 * Reads every setting, falling back to a default for each missing key, and returns false if
	 * the file is missing or unreadable; a value that is not a number throws NumberFormatException
	 * from parseInt, which this method does not catch, so init's catch handles it.
	 */
	private boolean loadProps(String sPropFileName){

		boolean bRet = false;
		
		if (sPropFileName == null)
		{
			// With no file name given, db.properties is looked for at the root of the class path.
			sPropFileName = getClass().getClassLoader().getResource("")
					.getPath() + "db.properties";
		}

		props = new Properties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(
					sPropFileName));

			props.load(in);
			in.close();

			// usePool picks the JNDI pool and useClientPool picks the pool built here; when both
			// are false, getWrappedConnection opens a new DriverManager connection on each call.
			usePool = Boolean
					.parseBoolean(props.getProperty("usePool", "false"));

			useClientPool = Boolean.parseBoolean(props.getProperty("useClientPool", "false"));

			sUrl = props.getProperty("url", "jdbc:mysql://localhost:3306/");
			sDriver = props.getProperty("driver", "com.mysql.jdbc.Driver");
			sUser = props.getProperty("user", "root");
			sPass = props.getProperty("password", "");
			
			sDefaultCatalog = props.getProperty("DefaultCatalog");
			
			bJMXEnable = Boolean.parseBoolean(props.getProperty("jmxEnable", "false"));
			bTestWhileIdle = Boolean.parseBoolean(props.getProperty("TestWhileIdle", "true"));
			sValidationQuery = props.getProperty("ValidationQuery", "select 1");
			iValidationInterval = Integer.parseInt(props.getProperty("ValidationInterval", "30000"));
			iMaxActive = Integer.parseInt(props.getProperty("maxActive", "200"));
			iMaxIdle = Integer.parseInt(props.getProperty("maxIdle", "200"));
			iInitialSize = Integer.parseInt(props.getProperty("InitialSize", "2"));
			iMinIdle = Integer.parseInt(props.getProperty("minIdle", "2"));
			iMaxWait = Integer.parseInt(props.getProperty("maxWait", "10000"));

			bRemoveAbandoned = Boolean.parseBoolean(props.getProperty("RemoveAbandoned", "true"));
			iRemoveAbandonedTimeOut = Integer.parseInt(props.getProperty("RemoveAbandonedTimeout", "60"));
			iTimeBetweenEvictionRunsMillis = Integer.parseInt(props.getProperty("TimeBetweenEvictionRunsMillis", "5000"));
			iMinEvictableIdleTimeMillis = Integer.parseInt(props.getProperty("MinEvictableIdleTimeMillis", "60000"));
			bLogAbandoned = Boolean.parseBoolean(props.getProperty("LogAbandoned", "true"));
			sInitSql = props.getProperty("initSQL", "");
			sJdbcInterceptors = props.getProperty("jdbcInterceptors", "");
			
			bRet = true;

		} catch (FileNotFoundException efn) {
			System.err.println(String.format("database config file not found [%s]", sPropFileName));
			efn.printStackTrace();

		} catch (IOException ioe) {
			System.err.println(String.format("database config file read error [%s]", sPropFileName));			
			ioe.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Copies the loaded fields into PoolProperties with test-on-borrow and test-on-return turned
	 * off, so connections are checked with ValidationQuery only while idle, when TestWhileIdle is
	 * on; any exception during setup makes it return false.
	 */
	private boolean initClientPool(){
		boolean bRet = false;
		
		try {
			System.out.println("begin init Client dbpool.");

			PoolProperties p = new PoolProperties();
			p.setUrl(sUrl);
			p.setDefaultCatalog(sDefaultCatalog);
            p.setDriverClassName(sDriver);
            p.setUsername(sUser);
            p.setPassword(sPass);
            p.setJmxEnabled(bJMXEnable);
            p.setTestWhileIdle(bTestWhileIdle);
            p.setTestOnBorrow(false);
            p.setValidationQuery(sValidationQuery);
            p.setTestOnReturn(false);
            p.setValidationInterval(iValidationInterval);
            p.setMaxActive(iMaxActive);
            p.setMaxIdle(iMaxIdle);
            p.setInitialSize(iInitialSize);
            p.setMinIdle(iMinIdle);
            p.setMaxWait(iMaxWait);
            p.setRemoveAbandoned(bRemoveAbandoned);
            p.setRemoveAbandonedTimeout(iRemoveAbandonedTimeOut);
            p.setTimeBetweenEvictionRunsMillis(iTimeBetweenEvictionRunsMillis);
            p.setMinEvictableIdleTimeMillis(iMinEvictableIdleTimeMillis);
            p.setLogAbandoned(bLogAbandoned);
            
            // Init SQL and interceptors are passed on only when the properties supply them.
            if(sInitSql.length()>0) {
            	p.setInitSQL(sInitSql);
            }
            if(sJdbcInterceptors.length()>0) {
            	p.setJdbcInterceptors(sJdbcInterceptors); 
			}
            
            
			ds = new DataSource();
			ds.setPoolProperties(p);
			// createPool builds the pool now rather than on the first getConnection, so a setup
			// error shows up as a false return from init.
			ds.createPool();
			bRet = true;
		}

		catch (Exception e) {
			e.printStackTrace();
		}		
		return bRet;
	}
	
	
	/**
	 * Needs a naming context that provides java:comp/env, with the pool bound under the name in
	 * the poolJNDIName property; any NamingException gives false.
	 */
	private boolean initJNDIPool() {
		Context initCtx = null;
		Context envCtx = null;

		try {
			System.out.println("begin init JNDI dbpool.");

			initCtx = new InitialContext();
			envCtx = (Context) initCtx.lookup("java:comp/env");
			ds = (DataSource) envCtx.lookup(props.getProperty("poolJNDIName"));
			return true;
		} catch (NamingException e) {
			e.printStackTrace();
			return false;
		}
	}
	

	/**
	 * If both flags are true, usePool wins and the JNDI pool is used; a false from loadProps skips
	 * pool setup.
	 */
	private boolean initUtil(String sFileName) {
		boolean bRet = false;

		if (loadProps(sFileName)) {
			if (usePool)
				bRet = initJNDIPool();
			else if (useClientPool)
				bRet = initClientPool();
		}

		return bRet;
	}

	/**
	 * Any failure is printed and turned into a null result, so callers must check for null rather
	 * than catch. Without a pool it loads the driver class and opens a fresh auto-commit
	 * connection on every call.
	 */
	private Connection getWrappedConnection() {
		try	{
			if (usePool || useClientPool){
				return ds.getConnection();
			}
			else{
				Class.forName(dbpool.sDriver).newInstance();
				Connection connection = DriverManager.getConnection(this.sUrl, this.sUser,this.sPass);
				connection.setAutoCommit(true);
				return connection;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The outer null check avoids taking the lock once the instance exists; the inner check stops
	 * a second thread that waited on the lock from building it again.
	 */
	public static boolean init(String sFileName) {
		boolean bRet = false;

		// prevent long lock wait in other procedure
		if (null == dbpool) {
			try {
				initLock.lock();
				if (null == dbpool) {
					dbpool = new DBUtil();
					bRet = dbpool.initUtil(sFileName);
					if (bRet)
						System.out.println("DBPool Init success.");
				}
			} catch (Exception e0) {
				e0.printStackTrace();
			} finally {
				initLock.unlock();
			}

		} else
			bRet = true;

		return bRet;
	}

	/**
	 * Uses the default db.properties from the class path root.
	 */
	public static boolean init() {
		return init(null);
	}

	/**
	 * Sets up lazily with the default file when init was never called; it returns null if no
	 * connection can be made.
	 */
	public static Connection getConnection() {
		if (null == dbpool) {
			init();
		}
		try {
			return dbpool.getWrappedConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;			
		}
	}
	
	/**
	 * With dontUsePool set it always opens a direct DriverManager connection, whatever the
	 * configured source, and its exceptions reach the caller, unlike the no-argument
	 * getConnection.
	 */
	public static Connection getConnection(boolean dontUsePool) throws SQLException, ClassNotFoundException,
	IllegalAccessException, InstantiationException  {
	
		if (null == dbpool) {
			init();
		}
		
		if (dontUsePool) {
			Class.forName(dbpool.sDriver).newInstance();
			Connection connection = DriverManager.getConnection(dbpool.sUrl, dbpool.sUser,dbpool.sPass);
			connection.setAutoCommit(true);
			return connection;
		}
		return getConnection();
	}

	/**
	 * Close errors are ignored so that cleanup in a finally block cannot throw.
	 */
	public static void close(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(Statement s) {
		if (s != null) {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(ResultSet r) {
		if (r != null) {
			try {
				r.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes in result set, statement, connection order, each skipped when null.
	 */
	public static void closeAll(ResultSet r, Statement s, Connection c) {
		if (r != null) {
			close(r);
		}

		if (s != null) {
			close(s);
		}

		if (c != null) {
			close(c);
		}
	}

	/**
	 * Connectivity check: it loads client.properties from the working directory, prints the out_ip
	 * column of every row in table ip, then waits for a key before closing.
	 */
	public static void main(String[] args) {
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;

		// Exits early if setup failed, since getConnection would then try the default file
		// instead.
		if (!DBUtil.init("client.properties"))
			return;

		try {
			conn = DBUtil.getConnection();
			stm = conn.createStatement();
			rs = stm.executeQuery("select * from ip");
			while (rs != null && rs.next()) {
				System.out.println(rs.getString("out_ip"));
			}
			System.out.println("press any key to exit!");
			System.in.read();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeAll(rs, stm, conn);
		}
	}
}
