package com.bb.upload.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bb.upload.stub.FileServer;
import com.sun.net.httpserver.HttpServer;

public class ExternalConnectFileUtilTest {

	private static HttpServer server;
	private static String url;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = FileServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static JSONObject upload(String path, Object... files) throws Exception {
		String body = ExternalConnectFileUtil.upload(url + path, new ArrayList<Object>(Arrays.asList(files)),
				"P1", "C1", "I1", "U1", "N1", "CC1", "80", "60", "KEY");
		return (JSONObject) new JSONParser().parse(body);
	}

	private static String fileId(JSONObject answer, int i) {
		return (String) ((JSONObject) ((JSONArray) answer.get("FILES")).get(i)).get("FILE_IDNT_ID");
	}

	private String download(String id, String saveType) throws Exception {
		return ExternalConnectFileUtil.download2(url + "/download", "FILE_IDNT_ID=" + id, id, tmp.getRoot() + File.separator, saveType);
	}

	@Test
	public void uploadSendsFilesAndFields() throws Exception {
		File file = tmp.newFile("a.txt");
		Files.write(file.toPath(), "abc".getBytes("UTF-8"));
		JSONObject answer = upload("/upload", file, new BinaryFile("한글.bin", new byte[4]),
				new BinaryFile("s.dat", new ByteArrayInputStream(new byte[5])));

		JSONArray files = (JSONArray) answer.get("FILES");
		String[] names = {"a.txt", "한글.bin", "s.dat"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((JSONObject) files.get(i)).get("FILE_NM"));
			assertEquals(3L + i, ((JSONObject) files.get(i)).get("FILE_SIZE"));
		}
		String[] fields = {"PTL_ID", "P1", "CHNL_ID", "C1", "USE_INTT_ID", "I1", "USER_ID", "U1", "CNTS_IDNT_ID", "N1",
				"CCTN_CHNL_ID", "CC1", "API_KEY", "KEY", "THUM_WIDTH", "80", "THUM_HEIGHT", "60"};
		for (int i = 0; i < fields.length; i += 2) {
			assertEquals(fields[i], fields[i + 1], answer.get(fields[i]));
		}
	}

	@Test
	public void download2SavesUnderServerNameOrId() throws Exception {
		JSONObject answer = upload("/upload", new BinaryFile("한글.txt", "x".getBytes("UTF-8")), new BinaryFile("b.png", new byte[] {7}));

		JSONObject result = (JSONObject) new JSONParser().parse(download(fileId(answer, 0), "O"));
		File saved = new File(tmp.getRoot(), "한글.txt");
		assertEquals("0000", result.get("CODE"));
		assertEquals(saved.getPath(), result.get("FILE_PATH"));
		assertArrayEquals("x".getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));

		String id = fileId(answer, 1);
		download(id, "D");
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(tmp.getRoot(), id + ".png").toPath()));
	}

	@Test
	public void uploadRefusesOtherItemsAndHttpErrors() throws Exception {
		try {
			upload("/upload", "not a file");
			fail();
		} catch (Exception e) {
			assertEquals("허용되지 않은 파일 형식", e.getMessage());
		}
		try {
			upload("/none", tmp.newFile());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[404]"));
		}
	}

	@Test
	public void download2PassesBodyOnReportsFailureAndStripsPath() throws Exception {
		JSONObject body = (JSONObject) new JSONParser().parse(download("nope", "O"));
		assertEquals("nope", body.get("FILE_IDNT_ID"));
		assertEquals(0, tmp.getRoot().list().length);

		JSONObject failure = (JSONObject) new JSONParser().parse(
				ExternalConnectFileUtil.download2(url + "/none", "", "1", tmp.getRoot() + File.separator, "O"));
		assertEquals("BBS008", failure.get("CODE"));
		assertEquals("통신 실패[404]", failure.get("MSG"));

		download(fileId(upload("/upload", new BinaryFile("../x.txt", new byte[] {5})), 0), "O");
		assertArrayEquals(new byte[] {5}, Files.readAllBytes(new File(tmp.getRoot(), "x.txt").toPath()));
	}
}
