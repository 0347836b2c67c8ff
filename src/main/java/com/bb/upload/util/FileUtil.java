package com.bb.upload.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * 파일과 Base64 String 형변환 클래스
 *
 */
public class FileUtil {

	/**
	 * 로컬에 있는 파일 => Base64 String 형변환 method
	 * 
	 * @param file
	 * @return String
	 */
	public String getBase64EncString(File file) throws IOException{

		//return string
		String encStr = new String();
		//Stream
		FileInputStream fis = null;
		ByteArrayOutputStream bas = null;
		
		try {
			//Set Stream from Input File
			fis = new FileInputStream(file);
		} catch(FileNotFoundException e){
			throw e;
		}		
		int len = 0;
		byte[] buf = new byte[1024];
		
		try {
			//buffer
			bas = new ByteArrayOutputStream();
			// The whole file is held in memory before encoding.
			while ((len = fis.read(buf)) != -1) {
			    bas.write(buf, 0, len);
			}
			byte[] fileArr = bas.toByteArray();
			// encodeBase64 produces unchunked output with no line breaks. Every 3 bytes become 4
			// chars, so 1024 bytes give 1368 chars.
			encStr = new String(Base64.encodeBase64(fileArr));
		} catch(IOException e){
			throw e;
		} finally {
			//Release Stream
			if (fis != null) fis.close();
			if(bas != null) bas.close();
		}
		return encStr;
	}


	public File base64StringToFile(String encStr, String path) throws IOException {
		File destFile = new File(path);		
		// Base64 text is ASCII, so the platform charset does not change these bytes.
		byte[] buff = encStr.getBytes();  //convert String => byte array
		byte[] b64dec = Base64.decodeBase64(buff);
		FileOutputStream fos = null;
		
		try {
			// An existing file at path is overwritten.
			fos = new FileOutputStream(destFile);
			fos.write(b64dec);
		} catch(IOException e){
			throw e;
		} finally {
			
			//Release Stream
			if(fos != null) fos.close();
		}
		
		return destFile;
		
	}
}
