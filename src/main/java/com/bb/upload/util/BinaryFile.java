/*
 * Wraps an in-memory file so it can be sent as a multipart file part. It keeps the URL-encoded
 * name and the whole content as a byte array, and each call to createInputStream opens a fresh
 * stream over the same bytes, so the part can be read more than once.
 */
package com.bb.upload.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.io.IOUtils;

/**
 * MultipartRequestEntity 사용시 FilePart에 BinaryFile 객체를 넣기 위한 클래스
 * byte[] 이나 inputStream을 입력받아 사용한다.
 */
public class BinaryFile implements PartSource{

    private String fileName;
    private byte[] bytes;

    public BinaryFile(String fileName, byte[] bytes) throws UnsupportedEncodingException{
        // Form URL encoding turns "a b.txt" into "a+b.txt"; upload applies the same encoding to
        // plain File parts, so both kinds of part reach the server encoded alike.
        this.fileName = URLEncoder.encode(fileName, "UTF-8");
        this.bytes = bytes;
    }

    public BinaryFile(String fileName, InputStream is) throws IOException{
        this.fileName = URLEncoder.encode(fileName, "UTF-8");
        this.bytes = IOUtils.toByteArray(is);
    }

    @Override
    public long getLength(){
        return bytes.length;
    }

    @Override
    public String getFileName(){
        return fileName;
    }

    @Override
    public InputStream createInputStream() throws IOException{
        return new ByteArrayInputStream(bytes);
    }

}
