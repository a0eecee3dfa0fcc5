/*
 * Encodes and decodes records laid out as a two-byte tag, a four-byte big-endian length and that
 * many value bytes. builder writes one record, and parser walks a buffer of back-to-back records
 * and returns each tag and value pair. isTlvFormat checks that a buffer holds exactly one
 * well-formed record. On malformed input the parser throws TlvException after dumping the bytes
 * through Util.showByteArray, while the checker logs the problem and returns false.
 */
package com.melvetro.utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TLV {
	private static final String TAG = "TLV";
	/**
	 * Gates the hex dump of the whole input that is written before each parse or check failure.
	 */
	private static final boolean DEBUG = true;
	
	/***************************************************/
	/*********************  macro  *********************/
	/***************************************************/
	
	@SuppressWarnings("serial")
	public static class TlvException extends RuntimeException {
		TlvException(String msg) {
			super(msg);
		}
	};
	
	public static final int T_LENGTH = 2;
	public static final int L_LENGTH = 4;
	/**
	 * Six bytes precede every value, so a record's total size is HEADER_LENGTH plus its value
	 * length.
	 */
	public static final int HEADER_LENGTH = T_LENGTH + L_LENGTH;
	
	/***************************************************/
	/********************  Builder  ********************/
	/***************************************************/
	
	public static byte[] builder(byte[] title, byte[] value) {
		if (title == null)
			throw new TlvException("Title should not be null.");
		if (title.length != T_LENGTH)
			throw new TlvException("Title should be " + T_LENGTH + " bytes length.");
		if (value == null)
			throw new TlvException("Value should not be null.");
		
		// ByteBuffer is big-endian by default, so putInt writes the length most-significant byte
		// first, the order Util.byteToInt reads back. Example: tag {1,2} with a 3-byte value gives
		// 9 bytes, 01 02 00 00 00 03 followed by the value.
		ByteBuffer byteBuffer = ByteBuffer.allocate(HEADER_LENGTH + value.length);
		byteBuffer.put(title)
			      .putInt(value.length)
			      .put(value);
		
		return byteBuffer.array();
	}
	
	/***************************************************/
	/*********************  Parser  ********************/
	/***************************************************/
	
	public static List<byte[][]> parser(byte[] in) {
		List<byte[][]> TLVList = new ArrayList<byte[][]>();
		ByteBuffer byteBuffer;
		byte[] title, payload;
		int payloadLength, offset;
		// offset moves forward only past the parts of a record already read, and every part is
		// bounds-checked before it is read, so a truncated record throws instead of reading past
		// the end.
		for (offset = 0 ; offset < in.length ;) {
			// 1. decode title
			if (offset + T_LENGTH > in.length) {
				if (DEBUG) Util.showByteArray(in, "TLV_DEBUG");
				throw new TlvException("is not match TLV format");
			}
			byteBuffer = ByteBuffer.allocate(T_LENGTH);
			title      = byteBuffer.put(in, offset, T_LENGTH).array();
			offset += T_LENGTH;
			
			// 2. decode length
			if (offset + L_LENGTH > in.length) {
				if (DEBUG) Util.showByteArray(in, "TLV_DEBUG");
				throw new TlvException("is not match TLV format");
			}
			byteBuffer    = ByteBuffer.allocate(L_LENGTH);
			// byteToInt folds the four bytes big-endian, so a first byte of 0x80 or higher yields
			// a negative int, which the next check rejects.
			payloadLength = Util.byteToInt(byteBuffer.put(in, offset, L_LENGTH).array());
			offset += L_LENGTH;
			
			// check negative length
			if (payloadLength < 0) {
				if (DEBUG) Util.showByteArray(in, "TLV_DEBUG");
				throw new TlvException("Value length should not be negative " + payloadLength);
			}
			
			// check zero length
			if (payloadLength == 0)
				// just ignore zero length TLV data
				continue;
			
			// Zero-length records have already been skipped at this point. Example: a 10-byte
			// input with offset 6 and length 5 gives 11 > 10 and throws.
			if (offset + payloadLength > in.length) {
				if (DEBUG) Util.showByteArray(in, "TLV_DEBUG");
				throw new TlvException("is not match TLV format");
			}
			
			// 3. decode payload/value
			byteBuffer = ByteBuffer.allocate(payloadLength);
			payload    = byteBuffer.put(in, offset, payloadLength).array();
			offset += payloadLength;
			
			// Index 0 holds the tag and index 1 the value, both copied out of the input.
			// Zero-length records never reach the list, so it can hold fewer entries than the
			// input has records, and empty input yields an empty list.
			TLVList.add(new byte[][] {title, payload});
		}
		
		return TLVList;
	}
	
	/***************************************************/
	/*********************  Checker  *******************/
	/***************************************************/
	
	public static boolean isTlvFormat(byte[] data) {
		// check null
		if (data == null) {
			Log.e(TAG, "isTlvFormat(): data should not be null");
			return false;
		}
		
		// check length
		if (data.length < HEADER_LENGTH) {
			if (DEBUG) Util.showByteArray(data, "TLV_DEBUG");
			Log.e(TAG, "isTlvFormat(): data is too short " + data.length);
			return false;
		}
		
		// get value length
		int valueLength = Util.byteToInt(ByteBuffer.allocate(L_LENGTH).put(data, T_LENGTH, L_LENGTH).array());
		
		// check negative length
		if (valueLength < 0) {
			if (DEBUG) Util.showByteArray(data, "TLV_DEBUG");
			Log.e(TAG, "isTlvFormat(): value length should not be negative " + valueLength);
			return false;
		}
		
		// check total length
		if (data.length != HEADER_LENGTH + valueLength) {
			if (DEBUG) Util.showByteArray(data, "TLV_DEBUG");
			Log.e(TAG, "isTlvFormat(): value length %d is not match to data length %d", valueLength, data.length);
			return false;
		}
		
		return true;
	}
}
