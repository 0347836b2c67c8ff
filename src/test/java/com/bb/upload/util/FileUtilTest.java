package com.bb.upload.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void getBase64EncStringEncodesFileBytes() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), new byte[] {'h', 'i', (byte) 0xff, 0});
		assertEquals("aGn/AA==", new FileUtil().getBase64EncString(file));
	}

	@Test(expected = FileNotFoundException.class)
	public void getBase64EncStringThrowsForMissingFile() throws Exception {
		new FileUtil().getBase64EncString(new File(tmp.getRoot(), "none.bin"));
	}

	@Test
	public void base64StringToFileWritesDecodedBytes() throws Exception {
		File file = new FileUtil().base64StringToFile("aGn/AA==", tmp.getRoot() + "/out.bin");
		assertArrayEquals(new byte[] {'h', 'i', (byte) 0xff, 0}, Files.readAllBytes(file.toPath()));
	}

	@Test(expected = FileNotFoundException.class)
	public void base64StringToFileThrowsWhenFolderIsMissing() throws Exception {
		new FileUtil().base64StringToFile("aGn/AA==", tmp.getRoot() + "/none/out.bin");
	}
}
