/*
 * Command-line helper whose only command, addProductIdToRel, gives each leaf category one product
 * in product_id4rel. For every leaf tag it prefers a product still marked hasRel 0 and falls back
 * to one already marked 1, then sets hasRel 1 on whichever product it inserted. main dispatches on
 * the first argument, and any other command is ignored without output.
 */
package com.tortara.tools;

import com.tortara.util.DBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBCmdLineTools {

	public static void addProductIdToRel()
	{
		Connection connSrc=null,connSrc2=null;
		Connection connDst=null,connDst2=null;
		ResultSet rs=null,rs2=null;
		Statement stm=null;
		PreparedStatement stm2=null,stm3=null;
		
		String sDbUrl="jdbc:mysql://127.0.0.1:3306/wishanadb?user=wish&password=PASSWORD_PLACEHOLDER";
		PreparedStatement pstm=null,pstm2=null;
		
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			connSrc=DriverManager.getConnection(sDbUrl);
			connSrc2=DriverManager.getConnection(sDbUrl);
			connDst=DriverManager.getConnection(sDbUrl);
			connDst2=DriverManager.getConnection(sDbUrl);

			// Each insert on this connection commits on its own, so rows written for earlier tags
			// remain if a later tag fails.
			connDst.setAutoCommit(true);
			
			stm=connSrc.createStatement();
			stm2=connSrc2.prepareStatement("select product_id from product_init where hasRel = 0 and tag_id = ? limit 1");
			stm3=connSrc2.prepareStatement("select product_id from product_init where hasRel = 1 and tag_id = ? limit 1");
			
			pstm=connDst.prepareStatement("insert into product_id4rel(product_id,tag_id) values(?,?)");
			pstm2 = connDst2.prepareStatement("UPDATE product_init set hasRel=1 where product_id=?");
			
			String strSql = "select tag_id from wish_categories where isLeaf = true";
			rs=stm.executeQuery(strSql);
			while(rs.next())
			{
				String sTagID = rs.getString(1);
				
				// Counts the rows inserted for this tag. With limit 1 each query yields at most
				// one product, so the count ends as 0 or 1, and a 0 after the first query triggers
				// the fallback.
				int iTagInsertCount = 0;
				try
				{
					stm2.setString(1, sTagID);
					rs2= stm2.executeQuery();
					while(rs2.next())
					{
						String sProductID = rs2.getString(1);
									
						pstm.setString(1, sProductID);
						pstm.setString(2, sTagID);
						iTagInsertCount+= pstm.executeUpdate();
								
						pstm2.setString(1, sProductID);
						pstm2.executeUpdate();
					}
					// fall back to a product that already has a relation
					if(iTagInsertCount < 1)
					{
						stm3.setString(1, sTagID);
						rs2= stm3.executeQuery();
						while(rs2.next())
						{
							String sProductID = rs2.getString(1);
										
							pstm.setString(1, sProductID);
							pstm.setString(2, sTagID);
							iTagInsertCount+= pstm.executeUpdate();
									
							pstm2.setString(1, sProductID);
							pstm2.executeUpdate();
						}
					}
				}catch(Exception ex)
				{
					// An error for one tag is logged and the loop moves on to the next tag.
					ex.printStackTrace();
				}finally
				{
					DBUtil.close(rs2);
				}
				
				System.out.println(String.format("insert into rel table, tag[ %s ] count[%d]",sTagID,iTagInsertCount));
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			// stm3 is closed separately because closeAll takes a single statement, and its
			// connection connSrc2 is closed together with stm2.
			DBUtil.closeAll(rs,stm, connSrc);
			DBUtil.close(stm3);
			DBUtil.closeAll(rs2,stm2, connSrc2);
			DBUtil.closeAll(null,pstm, connDst);
			DBUtil.closeAll(null,pstm2, connDst2);
		}
		
	}
	
	public static void main(String[] args)
	{
		if(args.length<1)
		{
			System.out.println("usage: \n %s command\n current support command: addProductIdToRel");
			return;
		}
		if(args[0].equalsIgnoreCase("addProductIdToRel"))
		{
			addProductIdToRel();
		}
	}
}
