/*
 * Wraps Android Base64 with NO_WRAP, so encoded output has no line breaks, and adds conversions
 * between bitmaps and Base64 text. Bitmaps are JPEG-compressed before encoding, and decoded bytes
 * are handed to BitmapFactory.
 */
package com.talromex.mway.mobilepartner.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class MyBase64 {

	private static final int FLAG = Base64.NO_WRAP;
	/**
	 * 编码
	 */
	public static byte[] encode(byte[] input) {
		return Base64.encode(input, FLAG);
	}

	/**
	 * 编码
	 */
	public static String encodeToString(byte[] input) {
		return Base64.encodeToString(input, FLAG);
	}

	/**
	 * 解码
	 */
	public static byte[] decode(byte[] input) {
		return Base64.decode(input, FLAG);
	}

	/**
	 * 解码
	 */
	public static byte[] decode(String input) {
		return Base64.decode(input, FLAG);
	}

	/**
	 * 解码为Bitmap
	 */
	public static Bitmap decodeToBitmap(String input) {
		byte[] bytes = MyBase64.decode(input);
		return Bytes2Bitmap(bytes);
	}

	private static Bitmap Bytes2Bitmap(byte[] b) {
		// Input that decodes to no bytes yields null; BitmapFactory also returns null for bytes it
		// cannot decode.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	/**
	 * 将Bitmap转换成base64字符串
	 * 流程：bitmap->jpg压缩->byte[]->base64编码->string
	 */
	public static String encodeToString(Bitmap bitmap) {
		byte[] byteArray = MyBase64.encode(Bitmap2Bytes(bitmap));

		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// Base64 output is ASCII, so casting each byte to char rebuilds the text one character
			// per byte.
			buff.append((char) byteArray[i]);
		}

		return buff.toString();
	}

	private static byte[] Bitmap2Bytes(Bitmap bm) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 90 is lossy, so decoding the result does not restore the exact original pixels.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return baos.toByteArray();
	}
}
