/*
 * Purges history rows older than a given number of days from product_sku_his, product_d_his and
 * product_main_his. main runs loadAids, saveIDS, backupOldData and deleteOldDataV2 in that order,
 * and each step runs only if the one before it succeeded. Nothing is deleted unless the backup
 * script exits with code 0. loadAids fills the shared end_*_aid fields with the highest aid to
 * remove from each table. saveIDS records those values in craw_old_data_del, and the backup script
 * and the delete passes read the same fields.
 */
package com.tortara.tools;

import com.tortara.util.DBUtil;
import com.tortara.util.FlygunUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public class DeleteOldCrawData {
	/**
	 * Cutoff date string for iDay days before now, as returned by FlygunUtil. It bounds ins_time
	 * in product_main_his and is stored as end_date.
	 */
	private String sDayTime;
	/**
	 * The cutoff date with 01:00:00 appended, used as the ins_time bound for the d and sku tables.
	 */
	private String sDayTimeOneHour;
	/**
	 * Key generated for the craw_old_data_del row by saveIDS; it is only printed.
	 */
	private int    today_aid;
	/**
	 * Highest product_main_his aid to delete. Each end aid stays 0 when its lookup matches
	 * nothing, because getLong reads SQL NULL as 0.
	 */
	private long   end_main_aid;
	private long   end_d_aid     = 0L;
	private long   end_sku_aid;
	/**
	 * pid of the main row at end_main_aid; the d and sku cutoffs are looked up for this one
	 * product.
	 */
	private String main_pid;
	
	private int iDay;
	
	/**
	 * Any value below 30 becomes 60, not 30. For example, setiDay(10) stores 60 and setiDay(45)
	 * stores 45.
	 */
	public void setiDay(int iDay) {
		if(iDay < 30){
			System.out.println("day small than 30. set to default value[60]");
			iDay = 60;
		}
		this.iDay = iDay;
	}

	public DeleteOldCrawData(){
		end_main_aid = 0L;
		end_sku_aid  = 0L;
		iDay  = 60;
	}
	
	/**
	 * Applies the same floor as setiDay before building both cutoff strings. loadAids calls it
	 * first, so the strings are set before any query binds them.
	 */
	private void getDayTimeStr() {
		if(iDay < 30){
			iDay = 60;
		}
		sDayTime = FlygunUtil.getDateStringWithDayInterval(-iDay);
		sDayTimeOneHour = String.format("%s 01:00:00", sDayTime);
	}

	/**
	 * Chains four lookups, each fed by the one before: the newest main aid before the cutoff, that
	 * row's pid, the newest d aid for that pid, and then the newest sku aid, searching back
	 * through earlier main rows if needed.
	 */
	private boolean loadAids() {
		boolean bRet = false;
		
		String sqlMainAid = "select max(aid) from product_main_his where ins_time < ?";
		String sqlMainPid = "select pid      from product_main_his where aid = ?";
		String sqlDAid    = "select max(aid) from product_d_his where pid=? and ins_time < ?";
		String sqlSKUAid  = "select max(aid) from product_sku_his where pid=? and ins_time < ?";
		
		Connection conn = null;
		PreparedStatement pstmMainAid = null;
		PreparedStatement pstmMainPid = null;
		PreparedStatement pstmDAid    = null;
		PreparedStatement pstmSKUAid  = null;
		ResultSet rs = null;
		
		getDayTimeStr();
		
		try {
			conn = DBUtil.getConnection();
			pstmMainAid = conn.prepareStatement(sqlMainAid);
			pstmMainPid = conn.prepareStatement(sqlMainPid);
			pstmDAid    = conn.prepareStatement(sqlDAid);
			pstmSKUAid  = conn.prepareStatement(sqlSKUAid);
			
			pstmMainAid.setString(1, sDayTime);
			rs = pstmMainAid.executeQuery();
			// max(aid) over no rows still returns one row holding NULL, read as 0. The pid lookup
			// then finds no row, so the d and sku aids stay 0.
			if (rs != null && rs.next()) {
				end_main_aid = rs.getLong(1);
				rs.close();
				rs = null;
				
				pstmMainPid.setLong(1, end_main_aid);
				rs = pstmMainPid.executeQuery();
				if (rs != null && rs.next()) {
					main_pid = rs.getString(1);
					rs.close();
					rs = null;

					pstmDAid.setString(1, main_pid);
					pstmDAid.setString(2, sDayTimeOneHour);
					rs = pstmDAid.executeQuery();
					if (rs != null && rs.next()) {
						end_d_aid = rs.getLong(1);
						rs.close();
						rs = null;
						
						// The sku search starts with the same product and steps back one main aid
						// per pass, for at most 100 passes, until some product has an sku row
						// before the cutoff. Example: if the product at 5000 has none, the pid at
						// 4999 is tried, then 4998; if all 100 miss, end_sku_aid stays 0.
						String sTmpPid = main_pid;
						long   lTmpAid = end_main_aid;
						end_sku_aid = 0L;
						int iCycleCount = 100;
						while(iCycleCount > 0 && 0 == end_sku_aid){
							pstmSKUAid.setString(1, sTmpPid);
							pstmSKUAid.setString(2, sDayTimeOneHour);
							rs = pstmSKUAid.executeQuery();
							if (rs != null && rs.next()) {
								end_sku_aid = rs.getLong(1);
								rs.close();
								rs = null;
							}
							
							if(0 != end_sku_aid){
								break;
							}
							
							lTmpAid--;
							
							pstmMainPid.setLong(1, lTmpAid);
							rs = pstmMainPid.executeQuery();
							// When no main row has lTmpAid, sTmpPid keeps the previous pid, and
							// the next pass queries that product again.
							if (rs != null && rs.next()) {
								sTmpPid = rs.getString(1);
								rs.close();
								rs = null;
							}
							iCycleCount--;
							
							System.out.println(iCycleCount);
						}
					}
				}
			}
			
			// Reached even when a nested lookup found nothing, so true means only that no
			// exception was thrown.
			bRet = true;
		} catch (Exception e) {
			e.printStackTrace();	
		} finally {
			// rs is reused for every query and closed after each read, so only the last open one
			// can remain here.
			DBUtil.close(rs);
			DBUtil.close(pstmDAid);
			DBUtil.close(pstmMainAid);
			DBUtil.close(pstmMainPid);
			DBUtil.close(pstmSKUAid);
			DBUtil.close(conn);
		}
		
		return bRet;
	}
	
	/**
	 * Must run after loadAids, since it stores the cutoff date and the three end aids that
	 * loadAids filled in.
	 */
	private boolean saveIDS(){
		boolean bRet = false;
		
		String strSql = "insert into craw_old_data_del(end_date,end_main_aid,end_d_aid,end_sku_aid) values(?,?,?,?)";
		Connection conn = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		
		try{
			conn = DBUtil.getConnection();
			
			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys return the new row's key below.
			pstm = conn.prepareStatement(strSql, Statement.RETURN_GENERATED_KEYS);
			pstm.setString(1, sDayTime);
			pstm.setLong(2, end_main_aid);
			pstm.setLong(3, end_d_aid);
			pstm.setLong(4, end_sku_aid);
			pstm.executeUpdate();
			
			rs = pstm.getGeneratedKeys();
			if (rs != null && rs.next()) {
				today_aid = rs.getInt(1);
				
				System.out.println(String.format("auto generated aid is [%d]", today_aid));
			}
			bRet = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeAll(rs, pstm, conn);
		}
		
		return bRet;
	}
	
	/**
	 * Deletes sku, then d, then main. Each table has its own connection and try block, so a
	 * failure in one table does not stop the next. The method returns true only when the main pass
	 * completes and neither earlier pass threw.
	 */
	private boolean deleteOldDataV2() {
		boolean bRet = false;
		boolean bSkuDOk = true; // sku and d deletes both ran without error
		
		{
			Connection conn = null;
			PreparedStatement pstm = null; // 获取开始AID
			PreparedStatement pstm2 = null; // 根据开始AID，执行后续delete语句
			ResultSet rs = null;
			try {
				String strSqlSKU = "select min(aid) from product_sku_his where aid <= ?";
				String strSqlSKU2 = "delete from product_sku_his where aid <= ?";

				long iBeginAid = 0L;// 防止rs中没有记录的情况，默认走全表

				conn = DBUtil.getConnection();
				// With autocommit on, each batch delete commits by itself, so batches finished
				// before a failure stay deleted.
				conn.setAutoCommit(true);

				pstm = conn.prepareStatement(strSqlSKU);
				pstm2 = conn.prepareStatement(strSqlSKU2);
				
				long iEndAid = end_sku_aid;
				pstm.setLong(1, iEndAid);
				rs = pstm.executeQuery();
				if (rs != null && rs.next()) {
					iBeginAid = rs.getLong(1);
				}

				long dtT0 = (new Date()).getTime();
				// Each pass raises the bound by 100000, clamped to the end aid, and deletes every
				// row at or below it. Example: min 1 and end 250000 give deletes at 100001, 200001
				// and 250000. If nothing lies at or below the end aid, min is read as 0; with an
				// end aid of 0 the loop does not run.
				while (iBeginAid < iEndAid) {
					iBeginAid += 100000;
					if (iBeginAid > iEndAid) {
						iBeginAid = iEndAid;
					}

					pstm2.setLong(1, iBeginAid);							
					
					long dtT1 = (new Date()).getTime();
					int iAffectedRecord = pstm2.executeUpdate();
					long dtT2 = (new Date()).getTime();
					System.out.println(String.format("%d = ( %d ) => (%s) took time (%d)ms",
							iAffectedRecord, iBeginAid, strSqlSKU2, dtT2 - dtT1));
				}
				long dtT3 = (new Date()).getTime();
				System.out.println(String.format("delete product_sku_his took time (%d)ms", dtT3 - dtT0));
			} catch (Exception e) {
				e.printStackTrace();
				bSkuDOk = false;
			} finally {
				DBUtil.close(pstm2);
				DBUtil.closeAll(rs, pstm, conn);
			}
		}
		
		{
			Connection conn = null;
			PreparedStatement pstm = null; // 获取开始AID
			PreparedStatement pstm2 = null; // 根据开始AID，执行后续delete语句
			ResultSet rs = null;
			try {
				String strSqlD = "select min(aid) from product_d_his where aid <= ?";
				String strSqlD2 = "delete from product_d_his where aid <= ?";

				long iBeginAid = 0L;// 防止rs中没有记录的情况，默认走全表

				conn = DBUtil.getConnection();
				conn.setAutoCommit(true);

				pstm = conn.prepareStatement(strSqlD);
				pstm2 = conn.prepareStatement(strSqlD2);
				
				long iEndAid = end_d_aid;
				pstm.setLong(1, iEndAid);
				rs = pstm.executeQuery();
				if (rs != null && rs.next()) {
					iBeginAid = rs.getLong(1);
				}

				long dtT0 = (new Date()).getTime();
				// Same stepping as the sku pass, but with batches of 10000.
				while (iBeginAid < iEndAid) {
					iBeginAid += 10000;
					if (iBeginAid > iEndAid) {
						iBeginAid = iEndAid;
					}

					pstm2.setLong(1, iBeginAid);							
					
					long dtT1 = (new Date()).getTime();
					int iAffectedRecord = pstm2.executeUpdate();
					long dtT2 = (new Date()).getTime();
					System.out.println(String.format("%d = ( %d ) => (%s) took time (%d)ms",
							iAffectedRecord, iBeginAid, strSqlD2, dtT2 - dtT1));
				}
				long dtT3 = (new Date()).getTime();
				System.out.println(String.format("delete product_d_his took time (%d)ms", dtT3 - dtT0));
			} catch (Exception e) {
				e.printStackTrace();
				bSkuDOk = false;
			} finally {
				DBUtil.closeAll(null, pstm, conn);
			}
		}
		
		{
			Connection conn = null;
			PreparedStatement pstm = null; // 获取开始AID
			PreparedStatement pstm2 = null; // 根据开始AID，执行后续delete语句
			ResultSet rs = null;
			try {
				String strSqlMain = "select min(aid) from product_main_his where aid <= ?";
				String strSqlMain2 = "delete from product_main_his where aid <= ?";

				long iBeginAid = 0L;// 防止rs中没有记录的情况，默认走全表

				conn = DBUtil.getConnection();
				conn.setAutoCommit(true);

				pstm = conn.prepareStatement(strSqlMain);
				pstm2 = conn.prepareStatement(strSqlMain2);
				
				long iEndAid = end_main_aid;
				pstm.setLong(1, iEndAid);
				rs = pstm.executeQuery();
				if (rs != null && rs.next()) {
					iBeginAid = rs.getLong(1);
				}

				long dtT0 = (new Date()).getTime();
				while (iBeginAid < iEndAid) {
					iBeginAid += 10000;
					if (iBeginAid > iEndAid) {
						iBeginAid = iEndAid;
					}

					pstm2.setLong(1, iBeginAid);							
					
					long dtT1 = (new Date()).getTime();
					int iAffectedRecord = pstm2.executeUpdate();
					long dtT2 = (new Date()).getTime();
					System.out.println(String.format("%d = ( %d ) => (%s) took time (%d)ms",
							iAffectedRecord, iBeginAid, strSqlMain2, dtT2 - dtT1));
				}
				long dtT3 = (new Date()).getTime();
				System.out.println(String.format("delete product_main_his took time (%d)ms", dtT3 - dtT0));
				
				// Only reached if the main deletes finished; the earlier passes' result is folded
				// in here.
				bRet = bSkuDOk;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.closeAll(null, pstm, conn);
			}
		}
		
		return bRet;
	}
	
	/**
	 * Alternative pass that walks each table downward from its end aid in inclusive windows of
	 * 10000. The three tables are handled in the same order as deleteOldDataV2, and only the main
	 * table's outcome decides the return value.
	 */
	private boolean deleteOldDataV1() {
		String strSqlSKU = "delete from product_sku_his where aid between ? and ?";
		String strSqlSKU2= "delete from product_sku_his where aid < ?";
		String strSqlD   = "delete from product_d_his where aid between ? and ?";
		String strSqlD2  = "delete from product_d_his where aid < ?";
		String strSqlMain= "delete from product_main_his where aid between ? and ?";
		String strSqlMain2= "delete from product_main_his where aid < ?";
		
		boolean bRet = false;
		Connection conn = null;
		PreparedStatement pstm = null; // 删除数据一
		PreparedStatement pstm2= null; // 删除数据二
		ResultSet rs = null;		
		
		try{
			conn = DBUtil.getConnection();
			pstm = conn.prepareStatement(strSqlSKU);
			pstm2= conn.prepareStatement(strSqlSKU2);
			
			long iEndAid  = end_sku_aid; // 包含结束AID
			int  iAffectedRecord = 10000;
			// Example: end 25000 deletes 15000..25000, then 5000..15000, then 1..5000 after
			// clamping. The end then becomes 1, and the 1..1 window repeats until a pass deletes
			// nothing. Neighbouring windows share their boundary aid.
			while(iAffectedRecord > 0 && iEndAid > 0){
				long iBeginAid = iEndAid - 10000;
				if(iBeginAid < 1){
					iBeginAid = 1;
				}
				pstm.setLong(1, iBeginAid);
				pstm.setLong(2, iEndAid);
				iAffectedRecord = pstm.executeUpdate();
				System.out.println(String.format("%d = (%d %d) => (%s)", 
						iAffectedRecord, iBeginAid, iEndAid, strSqlSKU));
				
				// After this branch iAffectedRecord is below 1, so the loop ends once everything
				// under iBeginAid is removed in one statement.
				if(iAffectedRecord < 1 && iBeginAid > 1){ // 如果没有删除到数据&&开始AID大于1，删除开始AID之前的全部数据
					pstm2.setLong(1, iBeginAid);
					int iTmp = pstm2.executeUpdate();
					System.out.println(String.format("%d = ( %d ) => (%s)", 
							iTmp, iBeginAid, strSqlSKU2));
				}
				
				iEndAid = iBeginAid; // 本次开始AID为下一次截止AID
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeAll(rs, pstm, conn);
		}
		
		// Reuses the same variables with a fresh connection; it runs even when the sku pass threw.
		try{
			conn = DBUtil.getConnection();
			pstm = conn.prepareStatement(strSqlD);
			pstm2= conn.prepareStatement(strSqlD2);
			
			long iEndAid  = end_d_aid; // 包含结束AID
			int  iAffectedRecord = 10000;
			while(iAffectedRecord > 0 && iEndAid > 0){
				long iBeginAid = iEndAid - 10000;
				if(iBeginAid < 1){
					iBeginAid = 1;
				}
				pstm.setLong(1, iBeginAid);
				pstm.setLong(2, iEndAid);
				iAffectedRecord = pstm.executeUpdate();
				System.out.println(String.format("%d = (%d %d) => (%s)", 
						iAffectedRecord, iBeginAid, iEndAid, strSqlD));
				
				if(iAffectedRecord < 1 && iBeginAid > 1){ // 如果没有删除到数据&&开始AID大于1，删除开始AID之前的全部数据
					pstm2.setLong(1, iBeginAid);
					int iTmp = pstm2.executeUpdate();
					System.out.println(String.format("%d = ( %d ) => (%s)", 
							iTmp, iBeginAid, strSqlD2));
				}
				
				iEndAid = iBeginAid; // 本次开始AID为下一次截止AID
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeAll(null, pstm, conn);
		}
		
		try{
			conn = DBUtil.getConnection();
			pstm = conn.prepareStatement(strSqlMain);
			pstm2= conn.prepareStatement(strSqlMain2);
			
			long iEndAid  = end_main_aid; // 包含结束AID
			int  iAffectedRecord = 10000; // 删除数据影响行数
			while(iAffectedRecord > 0 && iEndAid > 0){
				long iBeginAid = iEndAid - 10000;
				if(iBeginAid < 1){
					iBeginAid = 1;
				}
				pstm.setLong(1, iBeginAid);
				pstm.setLong(2, iEndAid);
				iAffectedRecord = pstm.executeUpdate();
				System.out.println(String.format("%d = (%d %d) => (%s)", 
						iAffectedRecord, iBeginAid, iEndAid, strSqlMain));
				
				if(iAffectedRecord < 1 && iBeginAid > 1){ // 如果没有删除到数据&&开始AID大于1，删除开始AID之前的全部数据
					pstm2.setLong(1, iBeginAid);
					int iTmp = pstm2.executeUpdate();
					System.out.println(String.format("%d = ( %d ) => (%s)", 
							iTmp, iBeginAid, strSqlMain2));
				}
				
				iEndAid = iBeginAid; // 本次开始AID为下一次截止AID
			}
			
			// Set only when the main pass finishes, regardless of how the sku and d passes ended.
			bRet = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeAll(null, pstm, conn);
		}
		return bRet;
	}
	
	private int backupOldData(){
		// Stays non-zero when the script cannot be started or the wait is interrupted, so nothing
		// is deleted without a backup.
		int iExitValue = -1;
		try {
			// Passes the three end aids to the backup script in the working directory, in main, d,
			// sku order; its output goes to back.out.txt and err.txt.
			Process p = new ProcessBuilder("./back_old_data.sh",
					String.valueOf(end_main_aid),
					String.valueOf(end_d_aid),
					String.valueOf(end_sku_aid))
					.redirectOutput(new File("back.out.txt"))
					.redirectError(new File("err.txt"))
					.start();
			// Blocks until the script finishes, so main sees the final exit code before deciding
			// whether to delete.
			p.waitFor();
			iExitValue = p.exitValue();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return iExitValue;
	}
	
	public static void main(String[] args) {
		// 60 is used when no argument is given or the first one is not an integer; values below 30
		// are raised later by setiDay.
		int iParamDay = 60;
		if(null != args && args.length > 0){
			try{
				iParamDay = Integer.parseInt(args[0]);
			}catch(Exception e){
				iParamDay = 60;
				System.out.println("can not parseInt parameter 1");
			}
		}
		
		// Connection settings must be loaded before loadAids opens its first connection.
		DBUtil.init("client.properties");
		DeleteOldCrawData deleteOldCrawData = new DeleteOldCrawData();
		deleteOldCrawData.setiDay(iParamDay);
		if(deleteOldCrawData.loadAids()){
			System.out.println("load ids success.");
			if(deleteOldCrawData.saveIDS()){
				System.out.println("save ids success.");
				
				// A non-zero code, including -1 when the script could not run, skips every delete.
				int iExitValue = deleteOldCrawData.backupOldData();
				if(0 == iExitValue){
					if(deleteOldCrawData.deleteOldDataV2()){
						System.out.println("delete old ids success.");
					}else{
						System.out.println("delete old ids failure.");
					}
				}else{
					System.out.println(String.format("backup old data err, code: %d", iExitValue));
				}
			} else {
				System.out.println("save ids failure.");
			}
		} else {
			System.out.println("load ids failure.");
		}
	}
}
