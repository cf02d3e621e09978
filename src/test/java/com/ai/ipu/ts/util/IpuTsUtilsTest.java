/*
 * Unit tests that pin down IpuTsUtils behaviour: converting strings by type name or TSDataType,
 * building tablet and record parameter maps from comma-separated text, and normalising device
 * paths. Dates are compared as epoch milliseconds from the millis helper, so expectations follow
 * the JVM default time zone.
 */
package com.ai.ipu.ts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ai.ipu.basic.util.IpuException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.CompressionType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSEncoding;
import org.junit.Test;

/**
 * IpuTsUtils测试
 */
public class IpuTsUtilsTest {
	private static final String DATE = "2024-01-02 03:04:05";

	/**
	 * Parses in the default time zone, giving the milliseconds expected wherever a date string is
	 * converted.
	 */
	private static long millis(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
	}

	@Test
	public void transStrToObject() throws Exception {
		// Type names match regardless of case, so integer gives an Integer and Long gives a Long.
		assertEquals(12, IpuTsUtils.transStrToObject("12", "integer"));
		assertEquals(12L, IpuTsUtils.transStrToObject("12", "Long"));
		assertEquals(millis(DATE), IpuTsUtils.transStrToObject(DATE, "Date"));
		assertEquals("12", IpuTsUtils.transStrToObject("12", "Unknown"));
		assertEquals(12, IpuTsUtils.transStrToObject("12", TSDataType.INT32));
		assertEquals(12L, IpuTsUtils.transStrToObject("12", TSDataType.INT64));
		// An INT64 target also accepts a formatted date string and yields epoch milliseconds.
		assertEquals(millis(DATE), IpuTsUtils.transStrToObject(DATE, TSDataType.INT64));
		assertEquals("12", IpuTsUtils.transStrToObject("12", TSDataType.TEXT));
	}

	@Test
	public void transToTabletParams() throws Exception {
		Map<String, Object> params = IpuTsUtils.transToTabletParams("sg.d1", "time,root.sg.d1.s1,s2",
				"INT64,INT32,Date", "plain,rle", "snappy,gzip", new String[] { DATE + ",5," + DATE }, "TEXT");
		// The time column is taken out as the timestamp, and the root.sg.d1 prefix is stripped,
		// leaving s1.
		assertEquals(Arrays.asList("s1", "s2"), params.get("measurementId"));
		assertEquals(Arrays.asList(TSDataType.INT32, TSDataType.INT64), params.get("type"));
		assertEquals(Arrays.asList(TSEncoding.PLAIN, TSEncoding.RLE), params.get("encoding"));
		assertEquals(Arrays.asList(CompressionType.SNAPPY, CompressionType.GZIP), params.get("compressor"));
		assertEquals(Collections.singletonList(millis(DATE)), params.get("time"));
		// Each row yields one value list in measurement order: 5 as an Integer, the date as
		// milliseconds.
		assertEquals(Collections.singletonList(Arrays.<Object>asList(5, millis(DATE))), params.get("value"));

		// 无time字段时,最后一个值为时间戳
		params = IpuTsUtils.transToTabletParams("sg.d1", "s1,s2", "Double,Boolean", null, "snappy",
				new String[] { "5,true,1700000000000", "6,false," + DATE }, "TEXT");
		// Without a time field, the last value of each row is the timestamp, read as either a
		// millisecond number or a date string.
		assertEquals(Arrays.asList(1700000000000L, millis(DATE)), params.get("time"));
		assertEquals(Arrays.<Object>asList(6.0, false), ((List<?>) params.get("value")).get(1));
		// With encodings null, neither key is present even though a compressor was given.
		assertFalse(params.containsKey("encoding") || params.containsKey("compressor"));

		// 大写的时间戳字段,以及types为null时使用默认类型
		params = IpuTsUtils.transToTabletParams("sg.d1", "Time,s1", "INT64,INT32", null, null,
				new String[] { DATE + ",7" }, "TEXT");
		assertEquals(Collections.singletonList(millis(DATE)), params.get("time"));
		assertEquals(Collections.singletonList(Arrays.<Object>asList(7)), params.get("value"));
		// With types null the default INT32 applies, so row 7,1 gives value 7 and timestamp 1.
		params = IpuTsUtils.transToTabletParams("sg.d1", "s1", null, null, null, new String[] { "7,1" }, "INT32");
		assertEquals(Collections.singletonList(Arrays.<Object>asList(7)), params.get("value"));
	}

	@Test
	public void transToRecordParams() throws Exception {
		Map<String, Object> params = IpuTsUtils.transToRecordParams("sg.d1", "root.sg.d1.s1,s2", "INT32,Date",
				"3," + DATE, "TEXT");
		assertEquals(3, params.get("s1"));
		assertEquals(millis(DATE), params.get("s2"));

		params = IpuTsUtils.transToRecordParams("sg.d1", Arrays.asList("s1", "s2"), null, new String[] { "4", "5" },
				"int64");
		assertEquals(4L, params.get("s1"));
		assertEquals(5L, params.get("s2"));

		// types为null时使用默认类型
		params = IpuTsUtils.transToRecordParams("sg.d1", "s1,s2", null, "4," + DATE, "Date");
		// With default type Date, a plain number still becomes a Long and the date string becomes
		// milliseconds.
		assertEquals(4L, params.get("s1"));
		assertEquals(millis(DATE), params.get("s2"));
	}

	@Test
	public void getAbsolutePath() throws Exception {
		assertEquals("root.sg.d1", IpuTsUtils.getAbsolutePath(" sg.d1"));
		assertEquals("root.sg.d1", IpuTsUtils.getAbsolutePath("root.sg.d1"));
		// A blank path, a bare root, or root after the first segment must each be rejected with
		// the same message.
		for (String path : new String[] { " ", "root", "sg.root.d1" }) {
			try {
				IpuTsUtils.getAbsolutePath(path);
				// AssertionError is not an IpuException, so it escapes the catch and fails the
				// test when nothing was thrown.
				throw new AssertionError(path);
			} catch (IpuException e) {
				assertEquals("数据库名为空！", e.getMessage());
			}
		}
	}
}
