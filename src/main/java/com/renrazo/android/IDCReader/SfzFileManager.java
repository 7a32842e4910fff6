/*
 * Copies two raw resources from the app package, a comparison library and a license file, into a
 * fixed folder on external storage when they are missing. initDB creates the folder, then writes
 * each absent file through one of the two private copy methods. It returns false at the first
 * failure, so callers can tell the files are not ready. The library goes through a temporary file
 * and a rename; the license is written straight to its final name.
 */
package com.renrazo.android.IDCReader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SfzFileManager {
    //设置路径	
    /**
     * sdcard路径
     */
	public static final String BasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * 存放授权文件、base库
     */
	public static final String RootFile = BasePath+"/wltlib/";
	public static final String RootFileLog = BasePath+"/clog/";
    /**
     * 人像比对库
     */
	public static final String WITLIB = RootFile+"base.dat";
    /**
     * 人像比对授权文件
     */
	public static final String LIC = RootFile+"license.lic";
	/**
     * 照片路径
     */
	public static final String PHOTO = RootFile+"zp.bmp";

    /**
	 * base.dat及授权文件初始化
	 * @param context 用于读取raw资源
	 * @param bdataId base.dat的raw资源id
	 * @param licId 授权文件的raw资源id
	 * @return 目录和文件均就绪时返回true
	 */
	public boolean initDB(Context context,int bdataId,int licId) 
    {
        File mydir = new File(RootFile);
		File witlib = new File(WITLIB);
		File lic = new File(LIC);
		if (!mydir.exists()) 
		{
			// mkdir creates only the last folder level, so the external storage root must already
			// exist.
			if (!mydir.mkdir())
			return false;
		}
		
    	// Only existence is checked, so an existing file is kept whatever its content.
    	if (!witlib.exists()) 
    	{	
    		if (!InitDeviceB(context,bdataId))
    		{
    			return false;
    		}
    	}
    	if (!lic.exists())
    	{
    		if (!InitDeviceL(context,licId))
    		{
    			return false;
    		}
    	}
		return true;
	}   
	
    /**
     * base.dat文件生成
     * @param context 用于读取raw资源
     * @param id base.dat的raw资源id
     * @return 写入成功返回true
     */
	private boolean InitDeviceB(Context context,int id)
	{
		InputStream in = context.getResources().openRawResource(id);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(WITLIB + ".tmp"); 
			byte[] buf = new byte[2048];  
			int count = 0;  
			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// count bytes actually read from the 2048-byte buffer.
			while((count = in.read(buf)) > 0){  
				fos.write(buf, 0, count);  
			}  
			// The stream is closed before the rename so all bytes are on disk when base.dat
			// appears.
			fos.close();
			// If the rename fails, false is returned and base.dat is still absent, so the next
			// initDB call copies again.
			if (!new File(WITLIB + ".tmp").renameTo(new File(WITLIB)))
			{
				return false;
			}
		} 
		catch (FileNotFoundException ex) 
		{  
			Log.e("cy", ex.getMessage()); 
			return false;
		} 
		catch (IOException ex) 
		{
			Log.e("cy", ex.getMessage());  
			return false;
		}
		finally 
		{
			try 
			{  
				if (fos != null)
				{
					fos.flush();  
					fos.close();  
				}
				in.close();  
			} 
			catch (IOException ex) 
			{
				Log.e("cy", ex.getMessage());  
			}
		} 
		return true;
	}
	
    /**
     * 授权文件生成
     * @param context 用于读取raw资源
     * @param id 授权文件的raw资源id
     * @return 写入成功返回true
     */
	private boolean InitDeviceL(Context context,int id)
	{
		InputStream in = context.getResources().openRawResource(id);
		FileOutputStream fos = null;
		try
		{
			// The license is written directly, without a temporary file.
			fos = new FileOutputStream(LIC); 
			byte[] buf = new byte[2048];  
			int count = 0;  
			while((count = in.read(buf)) > 0){  
				fos.write(buf, 0, count);  
			}  
		} 
		catch (FileNotFoundException ex) 
		{  
			Log.e("cy", ex.getMessage()); 
			return false;
		} 
		catch (IOException ex) 
		{
			Log.e("cy", ex.getMessage());  
			return false;
		}
		finally 
		{
			try 
			{  
				if (fos != null)
				{
					fos.flush();  
					fos.close();  
				}
				in.close();  
			} 
			catch (IOException ex) 
			{
				Log.e("cy", ex.getMessage());  
			}
		} 
		return true;
	}

}
