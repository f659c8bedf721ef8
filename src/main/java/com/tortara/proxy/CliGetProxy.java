/*
 * Hands a crawler client one free proxy for a requested domain and records the allocation in
 * ip_using. getProxy runs its steps in a fixed order on one connection stored in a field.
 * checkUser sets craw_id, checkDomain sets dm_id and the cooldown minutes, coolOldRes uses both to
 * cool the client's current proxy for that domain, and getResource picks an unused proxy and
 * inserts its usage row. Results pass between steps through instance fields, so an instance serves
 * one request at a time.
 */
package com.tortara.proxy;

import com.alibaba.fastjson.JSON;
import com.tortara.proxy.struct.HY_ProxyInfo;
import com.tortara.util.DBUtil;
import com.tortara.util.FlygunUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CliGetProxy {

	/**
	 * Static, so every instance shares it. Within this process, choosing a free proxy and
	 * inserting its ip_using row then happen for one request at a time, so two requests cannot
	 * pick the same free row between the select and the insert.
	 */
	private static Lock resAllocLock = new ReentrantLock();
	
	private String sCliUser;
	private String sCliPass;
	private String sCliIP;
	private String sCliUniFlag;
	private String sReqDomain;
	private String sReqReason;
	private int iReqNum;
	private int iReqDuration;
	
	private HY_ProxyInfo proxyInfo = null;
	
	private int craw_id;
	private int dm_id;
	private int ip_use_aid;		
	private int res_id;
	private String sReqTime;
	private String sAnsTime;
	
	/**
	 * The previous active allocation found by coolOldRes; getResource uses it to build the reply
	 * note.
	 */
	private int old_ip_use_aid;
	private int old_res_id;
	private int old_cool_minute;
	
	private String old_proxy_ip;
	private int old_proxy_port;
	private String old_proxy_user;
	private String old_req_time;
		
	private Connection conn = null;
	
	/**
	 * Returns the chosen proxy as JSON, or null when a check fails, no proxy is free or a database
	 * error occurs. Failure logs mask the password, and the connection is closed in every case.
	 */
	public String getProxy(String sUser,String sPass,String sSrcIP,String sUniFlag,String sDomain,String sReason,int iNum,int iDuration)
	{
		String sRet = null;
		
		sCliUser = sUser;
		sCliPass = sPass;
		sCliIP = sSrcIP;
		sCliUniFlag = sUniFlag;
		sReqDomain = sDomain;
		sReqReason = sReason;
		iReqNum = iNum;
		iReqDuration = iDuration;
		
		try
		{		
			// Taken before the checks so that req_time records when the request arrived, while
			// ans_time is taken after a proxy is chosen.
			sReqTime = FlygunUtil.getNowTimeString();
			
			conn = DBUtil.getConnection();
			
			if(!checkUser())
			{
				System.out.println(String.format("check user Error: [%s][%s][%s][%s][%s][%s][%d][%d]", sSrcIP,sUser,"***",sUniFlag,sDomain,sReason,iNum,iReqDuration));				
				return null;
			}
	
			if(!checkCliIP())
			{
				System.out.println(String.format("check IP Error: [%s][%s][%s][%s][%s][%s][%d][%d]", sSrcIP,sUser,"***",sUniFlag,sDomain,sReason,iNum,iReqDuration));				
				return null;
			}

			if(!checkDomain())
			{
				System.out.println(String.format("req domain Error: [%s][%s][%s][%s][%s][%s][%d][%d]", sSrcIP,sUser,"***",sUniFlag,sDomain,sReason,iNum,iReqDuration));				
				return null;
			}
			
			// Must follow checkUser and checkDomain, which supply the craw_id, dm_id and cool
			// minutes it uses.
			if(!coolOldRes())
			{
				System.out.println(String.format("cool old res Error: [%s][%s][%s][%s][%s][%s][%d][%d]", sSrcIP,sUser,"***",sUniFlag,sDomain,sReason,iNum,iReqDuration));				
				return null;
			}
	
			resAllocLock.lock();
			try {
				if(!getResource())
				{
					System.out.println(String.format("no resource Error: [%s][%s][%s][%s][%s][%s][%d][%d]", sSrcIP,sUser,"***",sUniFlag,sDomain,sReason,iNum,iReqDuration));				
					return null;
				}
			} finally {
				resAllocLock.unlock();
			}
			
		    sRet = JSON.toJSONString(proxyInfo);
		}
		catch(Exception e)
		{			
			e.printStackTrace();
		}
		finally
		{ 
			DBUtil.close(conn);
		}
		
		return sRet;
	}
	
	/**
	 * Passes only when a crawler row with craw_status 0 matches the name and password, and then
	 * stores craw_id and stamps last_req_time. Unknown users and SQL errors return false.
	 */
	private boolean checkUser()
	{
		PreparedStatement pstm = null;
		ResultSet rs = null;
		
		try
		{
			pstm = conn.prepareStatement("select craw_id from crawler where craw_user=? and craw_pass=? and craw_status=0");
			pstm.setString(1, sCliUser);
			pstm.setString(2, sCliPass);
			rs = pstm.executeQuery();
			if(rs!=null&&rs.next())
			{
				craw_id = rs.getInt(1);
				rs.close();
				rs=null;
			}
			else
			{
				return false;
			}
			pstm.close();
			pstm = null;
			
			pstm = conn.prepareStatement("update crawler set last_req_time=now() where craw_id=?");
			pstm.setInt(1,craw_id);
			pstm.executeUpdate();
			
			return true;
		}
		catch(Exception e)
		{e.printStackTrace();return false;}
		finally
		{
			DBUtil.close(pstm);
			DBUtil.close(rs);
		}
	}
	
	private boolean checkCliIP()
	{
		return true;
	}
	
	/**
	 * Uses a prefix match: a request for aliexpress matches any domain name that starts with
	 * aliexpress, and with several matches the first row returned wins. Returns false when none
	 * match.
	 */
	private boolean checkDomain()
	{
		boolean bRet = false;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		
		try
		{
			pstm = conn.prepareStatement("select dm_id,dm_name,cool_minute from domain where dm_name like concat(?,'%')");
			pstm.setString(1, sReqDomain);
			rs = pstm.executeQuery();
			if(rs!=null&&rs.next())
			{
				dm_id = rs.getInt(1);
				String sDm_name = rs.getString(2);
				old_cool_minute = rs.getInt(3);
				bRet=true;
				
				System.out.println(String.format("[%s] [%s] req: domain[%s] found: domain[%s] dm_id[%d]", FlygunUtil.getNowTimeString(),sCliIP,sReqDomain,sDm_name,dm_id));
			}
			
			return bRet;
		}
		catch(Exception e)
		{e.printStackTrace();return bRet;}
		finally
		{
			DBUtil.close(rs);
			DBUtil.close(pstm);
		}

	}
	
	// Puts the client's still active proxy for this domain into cooldown and remembers it for the reply message
	private boolean coolOldRes()
	{
		boolean bRet = true;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		
		try
		{
			// Only the first active row (curr_status 0) for this client, source IP and uni flag is
			// cooled. When no such row exists, bRet stays true.
			pstm = conn.prepareStatement("select aid,res_id,req_time from ip_using where dm_id=? and craw_id=?  and craw_ip=? and craw_uni_flag=? and curr_status=0");
			pstm.setInt(1, dm_id);
			pstm.setInt(2, craw_id);
			pstm.setString(3, sCliIP);
			pstm.setString(4, sCliUniFlag);
			rs = pstm.executeQuery();
			
			if(rs != null)
			{
				if(rs.next())
				{
					// Stays false until the cooling update succeeds, so an error in that update
					// reports failure.
					bRet = false;
					old_ip_use_aid = rs.getInt(1);
					old_res_id = rs.getInt(2);
					old_req_time = rs.getString(3);
					
					DBUtil.close(rs);
					rs=null;
					DBUtil.close(pstm);
					pstm=null;
					// Example: with cool_minute 30 the row gets status 3 and a next_active_time
					// thirty minutes ahead. CooldownCheck archives the row after that time, which
					// frees the proxy for this domain again.
					pstm = conn.prepareStatement("update ip_using set curr_status=3 ,next_active_time=date_add(now(),interval ? minute) where aid=?");
					pstm.setInt(1, old_cool_minute); 
					pstm.setInt(2, old_ip_use_aid);
					pstm.executeUpdate();
					
					bRet=true;
					
					DBUtil.close(pstm);
					pstm=null;
					pstm = conn.prepareStatement("select proxy_ip,proxy_port,proxy_user from ip where res_id = ?");
					pstm.setInt(1, old_res_id);
					rs = pstm.executeQuery();
					
					if(rs!=null&&rs.next())
					{
						old_proxy_ip = rs.getString(1);
						old_proxy_port = rs.getInt(2);
						old_proxy_user = rs.getString(3);
					}
					else
					{old_proxy_ip = null;}
				}
			}
			
			return bRet;	
		}
		catch(Exception e)
		{e.printStackTrace();return bRet;}
		
		finally
		{
			DBUtil.close(rs);
			DBUtil.close(pstm);
		}
	}
	
	/**
	 * Excludes any proxy that has an ip_using row for this domain, active or cooling, so it stays
	 * unavailable there until CooldownCheck archives that row. Returns false when no proxy is free
	 * or on error.
	 */
	private boolean getResource()
	{
		boolean bRet = false;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		
		try
		{		
			pstm = conn.prepareStatement("select * from ip where res_id not in (select res_id from ip_using where dm_id = ?) and res_status=0 limit 1");
			pstm.setInt(1, dm_id);
			rs = pstm.executeQuery();
			
			if(rs != null)
			{
				if(rs.next())
				{
					res_id = rs.getInt("res_id");
					proxyInfo = new HY_ProxyInfo();
					proxyInfo.proxy_IP = rs.getString("proxy_ip");
					proxyInfo.proxy_port = rs.getInt("proxy_port");
					proxyInfo.proxy_user = rs.getString("proxy_user");
					proxyInfo.proxy_pass = rs.getString("proxy_pass");
					
					// Added only when coolOldRes found the client's previous proxy; otherwise msg
					// stays null.
					if(old_proxy_ip!=null)
					{
						proxyInfo.msg = String.format("you should not use old proxy[%s:%d %s] which you request at [%s]", old_proxy_ip, old_proxy_port, old_proxy_user, old_req_time);
					}
					
					bRet = true;
				}
			}
			
			DBUtil.close(rs);
			rs=null;
			
			DBUtil.close(pstm);
			pstm=null;

			// nothing was allocated, so there is no usage to record
			if(!bRet)
				return bRet;

			// Inserted as active with a null next_active_time. If the row is never cooled,
			// CooldownCheck archives it once ans_time is over 24 hours old.
			pstm = conn.prepareStatement("INSERT INTO ip_using"
					+"(`res_id`,`dm_id`,`craw_id`,`craw_ip`,`craw_uni_flag`,"
					+" `est_duration`,`req_time`,`ans_time`,`begin_use_time`,`last_use_time`,"
					+" `curr_status`,`next_active_time`)"
					+" VALUES (?,?,?,?,? ,?,?,?,null,null ,0,null)");

			pstm.setInt(1, res_id);
			pstm.setInt(2, dm_id);
			pstm.setInt(3, craw_id);
			pstm.setString(4, sCliIP);
			pstm.setString(5, sCliUniFlag);
			
			pstm.setInt(6, iReqDuration);		
			pstm.setString(7, sReqTime);
			sAnsTime = FlygunUtil.getNowTimeString();
			pstm.setString(8, sAnsTime);
			
			pstm.executeUpdate();					
		}
		catch(Exception e)
		{e.printStackTrace();return bRet;}
		
		finally
		{
			DBUtil.close(rs);
			DBUtil.close(pstm);
		}
		
		return bRet;
	}
	
	/**
	 * Sends one sample request and prints the JSON reply or null.
	 */
	public static void main(String[] args)
	{
		DBUtil.init();
		
		CliGetProxy cliGetProxy = new CliGetProxy();
		System.out.println(cliGetProxy.getProxy("example_user", "PASSWORD_PLACEHOLDER", "127.0.0.1", "1", "aliexpress", "ChangeIP", 1, 120));
	}
}
