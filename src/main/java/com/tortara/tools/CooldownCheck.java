/*
 * Archives ip_using rows whose cooldown has ended, which makes their proxies selectable again for
 * the domain in CliGetProxy. loadID4cool gathers row ids into a set it shares with coolMove.
 * coolMove copies each of those rows to ip_using_his, deletes it from ip_using and then empties
 * the set. main repeats this pair forever with a pause between passes.
 */
package com.tortara.tools;

import com.tortara.util.DBUtil;
import com.tortara.util.FlygunUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CooldownCheck {
	
	private Set<Integer> coolSet = new HashSet<Integer>();
	
	/**
	 * Collects rows whose next_active_time has passed, plus rows never cooled whose ans_time is
	 * over 24 hours old. The two queries cannot match the same row, because one needs
	 * next_active_time set and the other needs it null. Returns true only when the set is
	 * non-empty.
	 */
	public boolean loadID4cool()
	{
		boolean bRet = false;
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;
		
		try
		{
			conn = DBUtil.getConnection();
			stm = conn.createStatement();
			rs = stm.executeQuery("select aid from ip_using where next_active_time < now()");

			while(rs!=null&&rs.next())
			{
				coolSet.add(rs.getInt(1));
			}
			rs.close();
			rs= stm.executeQuery("select aid from ip_using where next_active_time is null and ans_time < date_add(now(),interval -24 hour)");
			while(rs!=null&&rs.next())
			{
				coolSet.add(rs.getInt(1));
			}
			
			if(coolSet.size()>0)
				bRet = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return bRet;
		}
		finally{DBUtil.closeAll(rs, stm, conn);}
		
		return bRet;
	}
	
	public void coolMove()
	{
		Connection conn = null;
		PreparedStatement pstmInsert = null;
		PreparedStatement pstmDelete = null;
		
		try
		{
			if(coolSet.size()>0)
			{
				conn = DBUtil.getConnection();
				pstmDelete = conn.prepareStatement("delete from ip_using where aid = ?");
				pstmInsert = conn.prepareStatement("insert into ip_using_his "
						+ "select null,aid,now(),res_id,dm_id,craw_id,craw_ip,craw_uni_flag,"
						+ "est_duration,req_time,ans_time,begin_use_time,last_use_time,curr_status,"
						+ "next_active_time from ip_using where aid = ?");
				Iterator<Integer> it = coolSet.iterator();
				while(it.hasNext())
				{
					int id = it.next();
					pstmInsert.setInt(1, id);
					try
					{
						// The row is deleted only after exactly one copy lands in history. A row
						// already gone inserts nothing and is skipped, and an error here is logged
						// without stopping the remaining ids.
						if(1 == pstmInsert.executeUpdate())
						{
							pstmDelete.setInt(1,id);
							pstmDelete.executeUpdate();
							
							System.out.println(String.format("delete ip_using[%d]", id));
						}
					}catch(Exception ex)
					{ex.printStackTrace();}
				}
				
				coolSet.clear();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			DBUtil.close(pstmDelete);
			DBUtil.close(pstmInsert);
			DBUtil.close(conn);
		}
	}
	
	public static void main(String[] args) 
	{
		String myPropFile = System.getProperty("user.dir") + "/client.properties";
		System.out.println(myPropFile);
		DBUtil.init(myPropFile);
		
		CooldownCheck cc = new CooldownCheck();
		
		while(true)
		{
			if(cc.loadID4cool())
			{cc.coolMove();}
			
			FlygunUtil.sleep(5*1000);
		}
		

	}
}
