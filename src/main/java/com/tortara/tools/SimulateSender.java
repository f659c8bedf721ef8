/*
 * Runs an endless loop that takes one task at a time from a database queue through stored
 * procedures and simulates the outcome of a call for it, writing either a bill or a failure
 * record. Each pass reads a task, sets its queue entry to status 4, requires that the task's
 * second-proxy customer is 5594 with at least 200000 total money, fetches the account, then draws
 * a random number that picks success or failure. Every statement is prepared once on its own
 * DBUtil connection and reused after clearParameters. The loop ends only through the low-money
 * return or an exception, and the finally block then closes everything.
 */
package com.tortara.tools;

import com.tortara.util.DBUtil;
import com.tortara.util.FlygunUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

public class SimulateSender {

	public static void main(String[] args) {
		// Path of the properties file, relative to the working directory; DBUtil.init reads the
		// connection source and pool settings from it.
		String myPropFile = System.getProperty("user.dir") + "/client.properties";
		int iSleep = 100;
		
		// The first argument is the pause in milliseconds after each handled task; a missing or
		// non-numeric value keeps 100.
		if (args.length>0)
        {
            try
        	{
        		iSleep = Integer.parseInt(args[0]);  
            }
            catch(Exception e)
            {
                /* not changing value is ok */
            	e.printStackTrace();
            }
        }

		System.out.println(myPropFile);
		
		// Builds the shared DBUtil instance that every getConnection call below draws from; its
		// boolean result is not checked here.
		DBUtil.init(myPropFile);
		
		Random rand = new Random();
		
		Connection conn = null;
		Connection conn1 = null;
		Connection conn2 = null;
		Connection conn3 = null;
		Connection conn4 = null;
		Connection conn5 = null;

		CallableStatement cstm = null;
		CallableStatement cstmGet = null;
		CallableStatement cstmFail = null;
		CallableStatement cstmBill = null;
		CallableStatement cstmDel = null;

		PreparedStatement pstm = null;
				
		ResultSet rs = null;

		try {
			// Six separate connections, one per statement, so each prepared statement keeps its
			// own connection for the whole run.
			conn = DBUtil.getConnection();
			conn1 = DBUtil.getConnection();
			conn2 = DBUtil.getConnection();
			conn3 = DBUtil.getConnection();
			conn4 = DBUtil.getConnection();
			conn5 = DBUtil.getConnection();

			cstm = conn.prepareCall("{ call SP_GetTaskInfo }");
			cstmGet = conn1.prepareCall("{ call SP_Fax2_GetFaxCallInfo(?)}");
			cstmFail = conn2.prepareCall("{ call SP_fax2_CallFailure(?,?) }");
			cstmBill = conn3.prepareCall("{ call SP_Fax2_WriteBill(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?) }");
			cstmDel = conn4.prepareCall("{ call SP_SetTaskStatus(?,?) }");
			
			// The subquery has to yield at most one fSecondProxy for the task, since it is
			// compared with a single fCustomerID.
			pstm = conn5.prepareStatement("select fCustomerID,fTotalMoney from tbl_customer where fCustomerID = (select fSecondProxy from t_fax_info where fTaskID=?)");
			
			long iSysID=0;
			long iTaskID=0;
			String sSer = "";
			
			for (;;) {

				// try to load a task from queue
				try
				{
					// The first three columns of the procedure's row are read below as system id,
					// task id and serial.
					rs = cstm.executeQuery();
				}
				catch(SQLException e)
				{
					System.out.println(String.format("No Task . ErrCode: %d msg: %s",e.getErrorCode(), e.getMessage()));

					// wait 5s before asking the queue again
					FlygunUtil.sleep(5000);
					rs = null;
				} 
				
				// When the queue query failed, rs is null here and the loop retries after the 5
				// second pause above.
				if (rs == null) {
					continue;
				}		
					
				if (!rs.next()) {
					continue;
				}
				
				// we got one from task select sp
				iSysID = rs.getLong(1);
				iTaskID = rs.getLong(2);
				sSer = rs.getString(3);
				System.out.println(String.format("SYS[%d] TASKID[%d] SER[%s]", iSysID, iTaskID, sSer));

				// delete this task
				cstmDel.clearParameters();
				// Status 4 is set before the customer check, so every task read here gets it
				// whether or not it is later billed.
				cstmDel.setLong(1, iSysID);
				cstmDel.setInt(2, 4);
				cstmDel.executeUpdate();
				System.out.println(String.format("delete que [%d] 4 [%d]", iSysID, iTaskID));				

				DBUtil.close(rs);
				rs = null;

				//check customer
				try
				{
					pstm.clearParameters();
					pstm.setLong(1, iTaskID);
					rs = pstm.executeQuery();
					// A task with no matching customer row is skipped, and the loop goes straight
					// on without the iSleep pause.
					if( (rs==null) || !rs.next() ) {
						System.out.println("this is has no SecondProxy, go next");
						continue;
					}
					
					int iCustomerID 	= rs.getInt(1);
					long iTotalMoney 	= rs.getLong(2);
					
					// Only tasks whose second-proxy customer id is 5594 go on to billing or
					// failure.
					if(iCustomerID != 5594) {
						System.out.println("not 5594");
						continue;
					}
					
					// A balance below 200000 stops the whole program; the return still runs the
					// finally block, which closes all statements and connections.
					if(iTotalMoney<200000) {
						System.out.println("5594 low money, Program will Exit");
						return;
					}
				}
				catch (Exception e)
				{
					System.out.println(e.getMessage());				
					System.out.println("not id for 5594,go next");
					continue;					
				}
				DBUtil.close(rs);
				rs = null;

				
				// load client info from TaskInfo to SP_Fax2_WriteBill
				try {
					cstmGet.clearParameters();
					cstmGet.setLong(1, iTaskID);
					// rs was set to null just above, so if this query throws, rs stays null and
					// the check below skips the task.
					rs = cstmGet.executeQuery();
				} catch(SQLException e) {
					System.out.println(String.format("SP_Fax2_GetFaxCallInfo ErrCode: %d msg: %s",
							e.getErrorCode(), e.getMessage()));
					rs = null;
				}	catch(Exception e)	{
					System.out.println(e.getMessage());
				}

				if(rs==null || !rs.next())	{
					continue;
				}

				
				boolean bCallSucc = false;
				// The account is the fourth column of the call info row; it is the first argument
				// to the bill procedure.
				String account = rs.getString(4);

				System.out.println(String.format("SP_Fax2_GetFaxCallInfo(%d) ret acc[%s]", iTaskID, account));

				
				// call
				int ir = rand.nextInt(10000);
				if (ir < 4000)
					bCallSucc = true;
				else
					bCallSucc = false;
				
				if (bCallSucc) {
					int call_res = 0;
					// call_time is ir % 50 (0..49), and money is 30 for each started block of 6:
					// ir=1234 gives call_time 34, (34+5)/6 = 6, so money 180; ir=2000 gives time 0
					// and money 0.
					int call_time = ir % 50;
					int call_money = 30 * ((call_time + 5) / 6);
					
					int send_res = 0;
					
					// The send result depends on call_time: 0..8 gives -1, 9..23 gives 50, 24..49
					// gives 0; for ir=1234 (time 34) it is 0.
					if (call_time < 9)
						send_res = -1;
					else if (call_time < 24)
						send_res = 50;
					else
						send_res = 0;

					DBUtil.close(rs);
					rs = null;

					// The 14 arguments must follow the procedure's fixed order; money and the send
					// result are each passed twice, and the current time string goes in twelfth
					// place.
					cstmBill.clearParameters();
					cstmBill.setString(1, account);
					cstmBill.setLong(2, iTaskID);
					cstmBill.setInt(3, 3);
					cstmBill.setInt(4, call_money);
					cstmBill.setInt(5, call_money);
					cstmBill.setInt(6, 0);
					cstmBill.setInt(7, 0);
					cstmBill.setInt(8, call_time);
					cstmBill.setInt(9, call_res);
					cstmBill.setInt(10, send_res);
					cstmBill.setInt(11, send_res);
					cstmBill.setString(12, FlygunUtil.getNowTimeString());
					cstmBill.setInt(13, 4);
					cstmBill.setInt(14, 1);
				
					try
					{
						// executeQuery is used because the procedure returns a row whose first
						// column is logged as its return value.
						rs = cstmBill.executeQuery();

						if( (rs!=null) && rs.next() ) {
							int iRet = rs.getInt(1);
							
							System.out.println(String.format(
									"%d = SP_Fax2_WriteBill account=%s taskID=%d time[%d] money[%d] send[%d]",
									iRet,
									account,
									iTaskID,
									call_time,
									call_money,
									send_res 
									));
						}
					}					
					catch(SQLException e) {
						System.out.println(String.format("SP_Fax2_WriteBill ErrCode: %d msg: %s",
								e.getErrorCode(), e.getMessage()));
						rs = null;
					}
					catch(Exception e) {
						e.printStackTrace();
					}					
	
								
				} else {
					// The failure path records result code 5 for the task and writes no bill.
					int call_res = 5;
					
					cstmFail.clearParameters();
					cstmFail.setLong(1, iTaskID);
					cstmFail.setInt(2, call_res);
					cstmFail.executeUpdate();
					
					System.out.println(String.format("SP_fax2_CallFailure %d 5",iTaskID));
				}


				// The pause happens only after a task reaches billing or failure; tasks skipped
				// with continue loop again without it.
				FlygunUtil.sleep(iSleep);
				
				
				DBUtil.close(rs);
				rs = null;
			}
		} catch (Exception e) {
			// Any exception not caught inside the loop ends it, and with it the program.
			e.printStackTrace();
		} finally {
			DBUtil.close(rs);
			// Statements are closed before the connections they were prepared on.
			DBUtil.close(cstmBill);
			DBUtil.close(cstmDel);
			DBUtil.close(cstmGet);
			DBUtil.close(cstmFail);
			DBUtil.close(cstm);
			DBUtil.close(pstm);

			
			DBUtil.close(conn);
			DBUtil.close(conn1);
			DBUtil.close(conn2);
			DBUtil.close(conn3);
			DBUtil.close(conn4);
			DBUtil.close(conn5);
		}
	}
}
