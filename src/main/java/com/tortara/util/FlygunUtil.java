/*
 * Static helpers for pausing the current thread, hashing strings to hex, saving and loading text
 * files, and formatting dates as text. The methods share no state: each one builds its own digest,
 * stream or SimpleDateFormat, so date output uses the default time zone. Methods that catch
 * exceptions print the stack trace and carry on with a partial or fallback result instead of
 * throwing.
 */
package com.tortara.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 静态函数的工具类
 */

public class FlygunUtil {

	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sleeps one second per step and prints a dot whenever the remaining count is a multiple of
	 * 20. For example, 45 prints dots at 40 and 20. An interrupt ends the whole wait early.
	 */
	public static void LongTimeSleep(int Second){
		try {
			while(Second>0){
				if(Second%20==0){
					System.out.print('.');
				}
				Thread.sleep(1000);
				--Second;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * With bVerbose set, this also ends the line when the remaining count is a multiple of 200.
	 * For example, 400 prints 20 dots and breaks the line after the dots at 400 and 200.
	 */
	public static void LongTimeSleep(int Second,boolean bVerbose) {
		try {
			while (Second > 0) {
				if (bVerbose) {
					if (Second % 20 == 0) {
						System.out.print('.');
						if(Second%200==0){
							System.out.println();
						}
					}
				}
				Thread.sleep(1000);
				--Second;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return;
	}
	public static String getMd5(String str) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5"); 
	        // getBytes here uses the platform default charset, unlike getCRC32 below, which fixes
	        // UTF-8.
	        md.update(str.getBytes());  
	        // Signum 1 keeps the digest non-negative, and %032x pads leading zeros, so a
	        // successful hash is always 32 hex digits.
	        return String.format("%032x", new java.math.BigInteger(1,md.digest()));
	    } catch (Exception e) {
	        e.printStackTrace();  
	    }  
	    return "NULL";
	}
	public static String getCRC32(String str){
		java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
		try {
			crc32.update(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// toHexString does not pad, so a checksum below 0x10000000 yields fewer than 8 digits.
		return Long.toHexString(crc32.getValue());
	}
	public static void SaveErrPage(String sPrefix, String sUrl, String sRawText){
		String strFilename = "";
		FileWriter fileWriter = null;
		long ts = new java.util.Date().getTime();

			// The name combines the prefix and a millisecond timestamp under errSave in the
			// working directory. Two calls with the same prefix in the same millisecond write to
			// the same file, and the second overwrites the first.
			strFilename = String.format("%s/errSave/%s.%d.htm", 
					System.getProperty("user.dir"),
					sPrefix, ts);

		
		File fileText = new File(strFilename);
		try {
			File Parent = fileText.getParentFile();
			if (!Parent.exists()) {
				Parent.mkdirs();
			}
			fileWriter = new FileWriter(fileText, false);
			// The URL goes first as an HTML comment so the saved page records where it came from.
			fileWriter.write(String.format("<!--  %s  -->",sUrl));
			fileWriter.write(sRawText);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (Exception e) {

				}
			}
		}
	}
	/**
	 * Collects trimmed, non-blank lines using the default charset. It returns null rather than an
	 * empty list when no such line exists or the file cannot be opened. Lines read before an
	 * exception are kept.
	 */
	public static ArrayList<String> readTextFileInLines(String sFileName){
		ArrayList<String> arrLines = null;
		FileReader fr=null;
		BufferedReader bfr= null;
		try {
			fr = new FileReader(sFileName);
			bfr= new BufferedReader(fr);
			String sLine=bfr.readLine();
			while(sLine!=null){
				sLine=sLine.trim();
				if(sLine.length()>0){
					if(arrLines==null){
						arrLines=new ArrayList<String>(500);
					}
					arrLines.add(sLine);
				}
				sLine=bfr.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				bfr.close();
			}catch(Exception e){
				
			}
			try{
				fr.close();
			}catch(Exception e){
				
			}
		}
		return arrLines;
	}

	public static void writeTextFileWithLines(String sFileName, ArrayList<String> arrayList) {
		FileWriter fw=null;
		BufferedWriter writer=null;
		try {
			fw=new FileWriter(sFileName);
			writer=new BufferedWriter(fw);
			// Each element's toString is followed by the platform line separator, and the file is
			// overwritten rather than appended.
			for(Object o : arrayList){
				writer.write(o.toString());
				writer.newLine();
			}
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(writer!=null)
					writer.close();
			}catch(IOException e){
				
			}
			try{
				fw.close();
			}catch(Exception e){
				
			}
		}
	}
	public static String getTimeString(long dt) {
		// A zero argument means "now" rather than the epoch.
		if(dt==0)
			return getNowTimeString();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	    String ret = formatter.format(dt); 
	    return ret;
	}
	public static String getNowTimeString() {
		Date dtNow = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	    String ret = formatter.format(dtNow); 
	    return ret;
	}
	public static String getToday0TimeStr(){
		Date dtNow = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
	    String ret = formatter.format(dtNow); 
	    return ret;
	}
	public static String getThisMothFirstDayTimeStr(){
		Date dtNow = new Date();
		// The literal 01 in the pattern fixes the day, giving the first of the current month.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-01");  
		String ret = formatter.format(dtNow);  
		return ret;
	}
	public static String getDateStringWithDayInterval(long day){ //day=-1 前一天 ；day=+1 下一天 
		Date dtNow = new Date();
		// day is a long, so the multiplication cannot overflow int. For example, -1 subtracts
		// 86,400,000 ms, which gives yesterday's date.
		long lDate=dtNow.getTime()+day*24*3600*1000;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
	    String ret = formatter.format(lDate); 
		return ret;
	}
	/**
	 * Prints sample values from each date helper for a manual check.
	 */
	public static void main(String[] args) {
		Date dtNow = new Date();
		System.out.println(dtNow.getTime());
		System.out.println(dtNow.getTime()+30L*24*3600*1000); //30天
		System.out.println(getTimeString(dtNow.getTime()+30L*24*3600*1000));
		System.out.println(getThisMothFirstDayTimeStr());
		System.out.println(getToday0TimeStr());
		System.out.println(getNowTimeString());
		System.out.println(getDateStringWithDayInterval(-30));
		System.out.println(getDateStringWithDayInterval(30));

	}

}
