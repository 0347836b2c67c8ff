package com.bb.upload.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.bb.upload.util.BinaryFile;
import com.bb.upload.util.ExternalConnectFileUtil;
import com.bb.upload.util.FileUtil;

/**
 * 파일 서버(예: stubs/ 의 FileServer)에 업로드, 다운로드하고 Base64 로 변환하는 예제
 * 인자: 서버 URL, 저장 폴더
 */
public class UploadExample {

	public static void main(String[] args) throws Exception {
		String url = args[0];
		String dir = new File(args[1]).getAbsolutePath() + File.separator;
		new File(dir).mkdirs();

		File file = new File(dir + "hello.txt");
		Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(file);
		list.add(new BinaryFile("안녕.bin", new byte[] {1, 2, 3}));

		String answer = ExternalConnectFileUtil.upload(url + "/upload", list, "PTL", "CHNL", "INTT", "USER", "CNTS", "CCTN", "100", "100", "KEY");
		System.out.println("upload: " + answer);

		JSONArray files = (JSONArray) ((JSONObject) new JSONParser().parse(answer)).get("FILES");
		String first = (String) ((JSONObject) files.get(0)).get("FILE_IDNT_ID");
		String second = (String) ((JSONObject) files.get(1)).get("FILE_IDNT_ID");
		String down = dir + "down" + File.separator;
		new File(down).mkdirs();
		System.out.println("download2 O: " + ExternalConnectFileUtil.download2(url + "/download", "FILE_IDNT_ID=" + first, first, down, "O"));
		System.out.println("download2 D: " + ExternalConnectFileUtil.download2(url + "/download", "FILE_IDNT_ID=" + second, second, down, "D"));

		FileUtil fileUtil = new FileUtil();
		String encoded = fileUtil.getBase64EncString(file);
		System.out.println("getBase64EncString: " + encoded);
		System.out.println("base64StringToFile: " + fileUtil.base64StringToFile(encoded, dir + "hello-copy.txt"));
	}
}
