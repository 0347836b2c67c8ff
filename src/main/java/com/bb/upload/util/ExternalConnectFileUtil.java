/*
 * Sends files to another server and fetches files from one over HTTP. upload builds a multipart
 * POST through Commons HttpClient, with one FILE part per list element followed by fixed string
 * fields, and returns the response body only when the status is 200, throwing an exception
 * otherwise. download2 sends a POST through HttpURLConnection with its parameters in the query
 * string. On 200 with a Content-Disposition header it streams the body into a file under saveDir
 * and returns a JSON result; on 200 without that header it returns the body text; on any other
 * code it returns a JSON failure. baseName trims the downloaded name before it is joined to
 * saveDir.
 */
package com.bb.upload.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.json.simple.JSONObject;

/**
 * 다른 서버에 REST 방식으로 파일을 업로드하고 다운로드하는 클래스
 *
 */

public class ExternalConnectFileUtil {

	/**
	 * 외부 서버에 REST 방식으로 파일 업로드를 하는 method
	 * 
	 * @return 응답 본문
	 * @throws Exception
	 */
	public static String upload(String url, ArrayList<?> file, String strPtlId,  String strChnlId, String strUseInttId, String strUserId, String strCntsIdntId, String cctnChnlId, String strThumW,  String strThumH, String strApiKey) throws Exception {    	
		StringBuilder resultBuffer = new StringBuilder();

		String mode = "";
		String resultJson = null;
		BufferedReader postRes = null;
		InputStreamReader ir = null;
		HttpClient httpClient = null;
		PostMethod method = null;

		Object[] objParts = null;
		Part[] parts = null;
		List<Object> list = new ArrayList<Object>();

		//for Log
		Long excTime = System.currentTimeMillis();

		// The mode only decides whether the https socket factory is registered below; HttpClient
		// takes the scheme from the URL itself.
		if(url.indexOf("https") > -1){
			mode = "https";
		} else {
			mode = "http";
		}

		try {

			httpClient = new HttpClient();
			httpClient.getParams().setParameter("http.socket.timeout", new Integer(60000));


			method = new PostMethod(url);
			if("https".equals(mode)) {
				// Protocol.registerProtocol writes to a static, JVM-wide registry, so this
				// replaces the https handler for every HttpClient in the process, with 443 as the
				// default port.
				Protocol.registerProtocol("https", new Protocol("https", new SSLProtocolSocketFactory(), 443));
			}

			httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");

			//Files
			list.add(new StringPart("enctype" , "multipart/form-data"));
			// Each element becomes a part named FILE. A File is read from disk under its
			// URL-encoded name, a BinaryFile supplies its own encoded name and bytes, and any
			// other type throws before anything is sent. An empty list sends only the string
			// fields.
			for(int i=0; i<file.size(); i++){
				if(file.get(i) instanceof File){
					list.add(new FilePart("FILE", URLEncoder.encode(((File) file.get(i)).getName(), "UTF-8"), (File)file.get(i)));
				} else if(file.get(i) instanceof BinaryFile){
					list.add(new FilePart("FILE", (BinaryFile)file.get(i)));
				}  else {
					throw new Exception("허용되지 않은 파일 형식");
				}
			}

			// Milliseconds since the method started, printed after each stage to show where the
			// time goes.
			System.out.println("File Part Set::"+Long.toString(System.currentTimeMillis()-excTime));


			//Plain Strings
			list.add(new StringPart("PTL_ID" , strPtlId));
			list.add(new StringPart("CHNL_ID" , strChnlId));
			list.add(new StringPart("USE_INTT_ID" , strUseInttId));
			list.add(new StringPart("USER_ID" , strUserId));
			list.add(new StringPart("CNTS_IDNT_ID" , strCntsIdntId));
			list.add(new StringPart("CCTN_CHNL_ID" , cctnChnlId));

			//API_KEY
			list.add(new StringPart("API_KEY", strApiKey));
			list.add(new StringPart("THUM_WIDTH", strThumW));
			list.add(new StringPart("THUM_HEIGHT", strThumH));

			System.out.println("String Part Set::"+Long.toString(System.currentTimeMillis()-excTime));

			// The list holds Objects, so the entries are copied one by one into the Part[] that
			// MultipartRequestEntity needs; parts are sent in the order they were added.
			objParts = list.toArray();
			parts = new Part[objParts.length];
			for(int i = 0; i < parts.length; i++) {
				parts[i] = (Part) objParts[i];
			}

			MultipartRequestEntity entity = new MultipartRequestEntity(parts, method.getParams());
			method.setRequestEntity(entity);
			System.out.println("Multipart Set::"+Long.toString(System.currentTimeMillis()-excTime));


			// Only 200 counts as success, so any other status, including other 2xx codes, ends in
			// the exception below.
			int status = httpClient.executeMethod(method);
			System.out.println("Send::"+Long.toString(System.currentTimeMillis()-excTime));


			// executeMethod 가 200을 반환한 경우에만, 본문을 읽어온다.
			if( status == HttpStatus.SC_OK ) {
				ir = new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8" );
				postRes = new BufferedReader(ir);
				// readLine drops line breaks, so a multi-line body comes back joined into one
				// line.
				while((resultJson = postRes.readLine()) != null){
					resultBuffer.append(resultJson);
				}
			} else {
				throw new Exception("HTTP 통신 오류["+status+"].");
			}

		} catch (SocketTimeoutException e){
			e.printStackTrace();
			throw e;
		} catch (FileNotFoundException e){
			e.printStackTrace();
			throw e;
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally {

			// releaseConnection runs before the readers are closed.
			if(method != null){
				try{
					method.releaseConnection();
				} catch (Exception e){
					throw e;
				}
			}
			if(ir != null){
				try{
					ir.close();
				} catch (Exception e){
					throw e;
				}
			}
			if(postRes != null){
				try{
					postRes.close();
				} catch (Exception e){
					throw e;
				}
			}

		}

		return resultBuffer.toString();
	}

	/**
	 * 외부 서버에 REST 방식으로 파라미터를 전달해서 파일을 다운로드하는 method
	 * 
	 * @return 처리 결과 JSON 문자열
	 * @throws Exception
	 */
	public static String download2(String fileURL, String param, String fileIdntId, String saveDir, String saveType) throws Exception {
		URL url = null;
		HttpURLConnection httpConn = null;
		InputStream is = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		FileOutputStream os = null;

		StringBuilder resultBuffer = new StringBuilder();
		String resultJson = null;
		String saveFilePath = "";
		String mode = "";
		// SSL Client 일 경우
		if(fileURL.indexOf("https") > -1){
			mode = "https";
		} else {
			mode = "http";
		}
		try {
			// The parameters go in the query string, not the request body, so param must already
			// be URL-encoded.
			url = new URL(fileURL + "?" + param);

			if("https".equals(mode)){
				httpConn = (HttpsURLConnection) url.openConnection();
			} else {
				httpConn = (HttpURLConnection) url.openConnection();
			}

			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setConnectTimeout(30000);

			// 응답값 받기
			int responseCode = httpConn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String fileName = "";
				String strFileType = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");

				if (disposition != null) {
					// This takes everything after "filename=" up to the end of the header, so
					// "attachment; filename=a.pdf" gives a.pdf, while quotes or trailing
					// parameters stay in the name. index > 0 requires some text before
					// "filename=".
					int index = disposition.indexOf("filename=");
					if (index > 0) {
						fileName = disposition.substring(index + 9, disposition.length());
					}

					// Reinterprets the header's ISO-8859-1 characters as UTF-8 bytes, which
					// recovers non-Latin names that the server sent as raw UTF-8.
					fileName = new String(fileName.getBytes("8859_1"), "UTF-8");
					fileName = baseName(fileName);
					// 파일 이름을 Disposition에서 받은 그대로 쓰기
					if("O".equals(saveType)){
						saveFilePath = saveDir + fileName;
					// 파일 이름을 저장하는 파일 이름으로 바꿔서 저장하기(rest로 따로 파일 이름을 받았을 경우)
					} else if("D".equals(saveType)){
						if(fileName.lastIndexOf(".") > -1){
							strFileType = fileName.substring(fileName.lastIndexOf(".") + 1);
							saveFilePath = saveDir + fileIdntId + "." + strFileType;
						} else {
							saveFilePath = saveDir + fileName;
						}

					}


					// inputStream 값 가져오기
					is = httpConn.getInputStream();
					os = new FileOutputStream(saveFilePath);

					int bytesRead = -1;
					// The body is copied in 4096-byte chunks until read returns -1 at the end of
					// the stream.
					byte[] buffer = new byte[4096];
					while ((bytesRead = is.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
					}

					JSONObject jResult = new JSONObject();

					jResult.put("CODE", "0000");
					jResult.put("MSG", "정상처리 되었습니다.");
					jResult.put("FILE_PATH", saveFilePath);

					resultBuffer.append(jResult.toJSONString());

				} else {
					// Without a Content-Disposition header the body is treated as a text reply and
					// returned with its lines joined.
					ir = new InputStreamReader(httpConn.getInputStream(), "UTF-8");
					br = new BufferedReader(ir);

					while((resultJson = br.readLine()) != null){
						resultBuffer.append(resultJson);
					}
				}

			} else {
				// A non-200 code is reported as JSON with CODE BBS008 and the status number rather
				// than thrown.
				JSONObject jResult = new JSONObject();

				jResult.put("CODE", "BBS008");
				jResult.put("MSG", "통신 실패["+responseCode+"]");

				resultBuffer.append(jResult.toJSONString());
			}

		} catch (FileNotFoundException e){
			throw e;
		} catch (MalformedURLException e){
			throw e;
		} catch (IOException e){
			throw e;
		} catch (Exception e){
			throw e;
		} finally {
			// The connection is disconnected first, and the streams are closed after it.
			if(httpConn != null) {
				try {
					httpConn.disconnect();
				} catch (Exception e){
					throw e;
				}
			}
			if(is != null){
				try {
					is.close();
				} catch (Exception e){
					throw e;
				}
			}
			if(os != null){
				try {
					os.close();
				} catch (Exception e){
					throw e;
				}
			}
			if(ir != null){
				try {
					ir.close();
				} catch (Exception e){
					throw e;
				}
			}
			if(br != null){
				try {
					br.close();
				} catch (Exception e){
					throw e;
				}
			}

		}

		return resultBuffer.toString();
	}

	/**
	 * 경로 구분자를 제외한 마지막 파일 이름 부분만 반환
	 */
	private static String baseName(String name) {
		// Cuts after the last / or \, whichever comes later, so "x/y\a.txt" gives a.txt and a name
		// with neither separator is returned whole.
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = idx > -1 ? name.substring(idx + 1) : name;
		// A bare . or .. becomes empty, so in O mode saveFilePath equals saveDir itself.
		if (".".equals(base) || "..".equals(base)) {
			return "";
		}
		return base;
	}

}
