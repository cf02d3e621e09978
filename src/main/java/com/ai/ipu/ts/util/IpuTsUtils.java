/*
 * Turns comma-separated text from callers into typed parameter maps for time-series writes, one
 * map shaped for a tablet write and one for a single record. Column names, type names and value
 * rows are split on commas. getTimeAndValues pulls a timestamp out of each row and converts the
 * other fields. getMeasurementAndTypes strips the device prefix from column names and turns type
 * names into TSDataType, optionally dropping a "time" column. Both helpers send each field through
 * transStrToObject. getAbsolutePath adds a "root." prefix to paths and rejects unusable ones.
 */
package com.ai.ipu.ts.util;

import com.ai.ipu.basic.util.IpuException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iotdb.tsfile.file.metadata.enums.CompressionType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;
import org.apache.iotdb.tsfile.file.metadata.enums.TSEncoding;
import org.jsoup.helper.StringUtil;

/**
 * IpuTsUtils工具类
 */
public class IpuTsUtils {
	/**
	 * Object转换为对象类型
	 * 
	 * @param str
	 *            字符串
	 * @param objectType
	 *            类型,可以是Boolean | Integer | Long | Float | Double | Date | String
	 * @return 转换后的对象
	 */
	public static Object transStrToObject(String str, String objectType) {
		// Result stays null only when a Date string fails to parse; every other branch assigns a
		// value or throws, e.g. NumberFormatException from the numeric valueOf calls.
		Object result = null;
		if ("Boolean".equalsIgnoreCase(objectType)) {
			result = Boolean.valueOf(str);
		} else if ("Integer".equalsIgnoreCase(objectType)) {
			result = Integer.valueOf(str);
		} else if ("Long".equalsIgnoreCase(objectType)) {
			result = Long.valueOf(str);
		} else if ("Float".equalsIgnoreCase(objectType)) {
			result = Float.valueOf(str);
		} else if ("Double".equalsIgnoreCase(objectType)) {
			result = Double.valueOf(str);
		} else if ("Date".equalsIgnoreCase(objectType)) {
			try {
				// Dates come back as epoch milliseconds (a Long), not as Date objects, read in the
				// JVM's default time zone.
				result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			// A null or unrecognised objectType falls through here, so the raw string is returned
			// unchanged.
			result = str;
		}
		return result;
	}

	/**
	 * 
	 * Object转换为对象类型,支持Boolean,Integer,Long(支持日期),Float,Double,String
	 *
	 * @param str
	 * @param objectType
	 */
	public static Object transStrToObject(String str, TSDataType objectType) {
		Object result = null;
		if (TSDataType.BOOLEAN.equals(objectType)) {
			result = Boolean.valueOf(str);
		} else if (TSDataType.INT32.equals(objectType)) {
			result = Integer.valueOf(str);
		} else if (TSDataType.INT64.equals(objectType)) {
			// For INT64, a colon after the first character marks a "yyyy-MM-dd HH:mm:ss" date,
			// which is stored as epoch milliseconds; otherwise the text must be a plain long.
			if (str.indexOf(":") > 0) {
				try {
					result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				result = Long.valueOf(str);
			}
		} else if (TSDataType.FLOAT.equals(objectType)) {
			result = Float.valueOf(str);
		} else if (TSDataType.DOUBLE.equals(objectType)) {
			result = Double.valueOf(str);
		} else {
			// TEXT and any other type, including a null objectType, keep the string as is.
			result = str;
		}
		return result;
	}

	/**
	 * 转换为insertTablet的参数
	 * 
	 * @param deviceId
	 *            设备路径
	 * @param timeseries
	 *            存储的测点路径集合
	 * @param types
	 *            测点类型,与timeseries一一对应
	 * @param encodings
	 *            测点编码,与timeseries一一对应，可选
	 * @param compressors
	 *            测点压缩,与timeseries一一对应，可选
	 * @param values
	 *            值，多个通过,分隔,与测点类型一一对应
	 * @param defaultType
	 *            默认类型,用在types为null的情况下
	 * @return 返回参数Map
	 */
	public static Map<String, Object> transToTabletParams(String deviceId, String timeseries, String types,
			String encodings, String compressors, String[] values, String defaultType) {
		// 所有测点，以逗号（,）分隔
		List<String> timeseriesList = Arrays.asList(timeseries.split(","));
		// 类型集合，以逗号（,）分隔
		List<String> typesList = types == null ? null : Arrays.asList(types.split(","));
		// Index 0 holds one timestamp per row and index 1 holds that row's converted values, with
		// the time column already left out.
		List[] timeAndValues = getTimeAndValues(timeseriesList, typesList, values, defaultType);
		// 所有时间戳
		List<Long> times = timeAndValues[0];
		// 获取测点值
		List<List<Object>> valueses = timeAndValues[1];
		// Passing true drops a "time" column from both lists, so measurementList and typeList line
		// up with each inner value list.
		List[] measurementAndTypes = getMeasurementAndTypes(deviceId, timeseriesList, typesList, true);
		List<String> measurementList = measurementAndTypes[0];
		List<TSDataType> typeList = measurementAndTypes[1];
		// 编码
		List<TSEncoding> encodingList = null;
		// 压缩
		List<CompressionType> compressorList = null;
		if (!StringUtil.isBlank(encodings)) {
			List<String> strEncodings = Arrays.asList(encodings.split(","));
			encodingList = new ArrayList<>();
			for (int idx = 0; idx < strEncodings.size(); idx++) {
				// Names are upper-cased before the enum lookup, so "plain" matches PLAIN; an
				// unknown name throws IllegalArgumentException.
				encodingList.add(TSEncoding.valueOf(strEncodings.get(idx).toUpperCase()));
			}
		}
		if (!StringUtil.isBlank(compressors)) {
			List<String> strCompressors = Arrays.asList(compressors.split(","));
			compressorList = new ArrayList<>();
			for (int idx = 0; idx < strCompressors.size(); idx++) {
				compressorList.add(CompressionType.valueOf(strCompressors.get(idx).toUpperCase()));
			}
		}
		// An encodings or compressors count that does not match the measurement count after "time"
		// is removed is silently left out by the overload below.
		return transToTabletParams(deviceId, measurementList, typeList, encodingList, compressorList, times, valueses);
	}

	/**
	 * 转换为Tablet的参数
	 * 
	 * @param deviceId
	 *            设备路径
	 * @param measurements
	 *            带父路径存储的测点,与types一一对应
	 * @param types
	 *            测点类型,与measurements一一对应
	 * @param encodings
	 *            测点编码,与measurements一一对应，可选
	 * @param compressors
	 *            测点压缩,与measurements一一对应，可选
	 * @param times
	 *            时间戳
	 * @param valueses
	 *            值的列表表
	 * @return 返回参数Map
	 */
	public static Map<String, Object> transToTabletParams(String deviceId, List<String> measurements,
			List<TSDataType> types, List<TSEncoding> encodings, List<CompressionType> compressors, List<Long> times,
			List<List<Object>> valueses) {
		Map<String, Object> params = new HashMap<>();
		params.put("value", valueses);
		params.put("time", times);
		params.put("measurementId", measurements);

		// Optional entries go into the map only when their size equals the measurement count;
		// otherwise the key is absent, not null.
		if (types != null && types.size() == measurements.size()) {
			params.put("type", types);
		}

		if (encodings != null && encodings.size() == measurements.size()) {
			params.put("encoding", encodings);
		}
		if (compressors != null && compressors.size() == measurements.size()) {
			params.put("compressor", compressors);
		}
		return params;
	}

	/**
	 * 转换为insertRecord的参数
	 * 
	 * @param deviceId
	 *            设备路径
	 * @param timeseries
	 *            带父路径存储的测点,与types一一对应
	 * @param types
	 *            测点类型,与measurements一一对应，分割符，逗号
	 * @return 返回参数Map
	 */
	public static Map<String, Object> transToRecordParams(String deviceId, String timeseries, String types,
			String values, String defaultType) {
		// 所有测点，以逗号（,）分隔
		List<String> timeseriesList = Arrays.asList(timeseries.split(","));
		// 类型集合，以逗号（,）分隔
		List<String> typesList = types == null ? null : Arrays.asList(types.split(","));
		// With false, a "time" column stays an ordinary measurement, so the values must include a
		// field for it at the same position.
		List[] measurementAndTypes = getMeasurementAndTypes(deviceId, timeseriesList, typesList, false);
		// values is split on commas into one field per measurement, in the same order as
		// timeseries.
		return transToRecordParams(deviceId, measurementAndTypes[0], measurementAndTypes[1], values.split(","), defaultType);
	}

	/**
	 * 转换为insertRecord的参数
	 * 
	 * @param deviceId
	 *            设备路径
	 * @param measurements
	 *            带父路径存储的测点,与types一一对应
	 * @param types
	 *            测点类型,与measurements一一对应
	 * @param values
	 *            值的对象
	 * @return 返回参数Map
	 */
	public static Map<String, Object> transToRecordParams(String deviceId, List<String> measurements, List<TSDataType> types,
			String[] values, String defaultType) {
		Map<String, Object> params = new HashMap<>();

		// Each measurement name becomes a key mapped to its converted value; a repeated name
		// overwrites the earlier one. values needs at least measurements.size() entries.
		for (int i = 0; i < measurements.size(); i++) {
			if (types != null) {
				params.put(measurements.get(i), transStrToObject(values[i], types.get(i)));
			} else {
				// When no types were given, every field is converted with the single defaultType,
				// e.g. defaultType "double" turns "2.5" into 2.5.
				params.put(measurements.get(i), transStrToObject(values[i], getTSDataType(defaultType)));
			}
		}
		return params;
	}

	/**
	 * 获取时间戳和值
	 *
	 * @param timeseries
	 *            测点名称
	 * @param types
	 *            类型
	 * @param values
	 *            值的字符串
	 * @param defaultType
	 *            默认类型,用在types为null的情况下
	 * @return [times,valueses]
	 */
	private static List[] getTimeAndValues(List<String> timeseries, List<String> types, String[] values,
			String defaultType) {
		List[] result = new List[2];
		List<Long> times = new ArrayList<>();
		List<List<Object>> valueses = new ArrayList<>();

		// 是否包含时间戳字段
		boolean containsTime = false;
		// 时间戳字段index
		int idxTime = 0;
		// Only the first column named "time" (any case) is used as the timestamp column; the loop
		// stops once it is found.
		for (int i = 0; i < timeseries.size() && !containsTime; i++) {
			if ("time".equalsIgnoreCase(timeseries.get(i))) {
				idxTime = i;
				containsTime = true;
			}
		}
		for (int i = 0; i < values.length; i++) {
			String[] params = values[i].split(",");
			// Example: columns "time,s1,s2", types "INT64,INT32,DOUBLE", row "1000,5,2.5" gives
			// time 1000 and values [5, 2.5].
			if (containsTime && timeseries.size() == params.length) {
				// 值集合中time对应位置为时间戳,含":"时按日期解析
				if (params[idxTime].contains(":")) {
					try {
						times.add((Long) transStrToObject(params[idxTime], TSDataType.INT64));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					times.add(Long.valueOf(params[idxTime]));
				}
			} else if (!containsTime && timeseries.size() == params.length - 1) {
				// 值集合中最后一个为时间戳,含":"时按日期解析
				idxTime = params.length - 1;
				if (params[idxTime].contains(":")) {
					try {
						times.add((Long) transStrToObject(params[idxTime], TSDataType.INT64));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					times.add(Long.valueOf(params[idxTime]));
				}
			} else {
				// 默认使用当前时间
				times.add(new Date().getTime());
			}
			List<Object> value = new ArrayList<>();
			for (int j = 0; j < timeseries.size(); j++) {
				if (containsTime && j == idxTime) {
					continue;
				}
				// The type index j counts columns including the time column, so types stay aligned
				// with timeseries positions. Columns beyond the types list fall back to
				// defaultType.
				if (types != null && j < types.size()) {
					value.add(transStrToObject(params[j], getTSDataType(types.get(j))));
				} else {
					value.add(transStrToObject(params[j], getTSDataType(defaultType)));
				}
			}
			valueses.add(value);
		}
		result[0] = times;
		result[1] = valueses;
		return result;
	}

	/**
	 * 获取measurement和types集合
	 *
	 * @param deviceId
	 *            设备路径
	 * @param timeseries
	 *            测点名称
	 * @param types
	 *            类型
	 * @param ignoreTimeField
	 *            是否忽略时间戳字段,如果设置为true,则测点中去除time数据,类型中去除time对应位置的类型
	 * @return [measurements,types]
	 */
	private static List[] getMeasurementAndTypes(String deviceId, List<String> timeseries, List<String> types,
			boolean ignoreTimeField) {
		List[] result = new List[2];
		// idx remembers where the time column sat so the matching entry can be skipped in the type
		// list below; -1 means no time column was skipped.
		int idx = -1;
		List<String> measurements = new ArrayList<>();
		for (int i = 0; i < timeseries.size(); i++) {
			if (ignoreTimeField && "time".equalsIgnoreCase(timeseries.get(i))) {
				// 时间戳字段不入库,需要忽略
				idx = i;
				continue;
			}
			try {
				// Example: deviceId "sg.d1" becomes "root.sg.d1", and "root.sg.d1.s1" contains it,
				// so only "s1" after the last dot is kept. Names without that prefix are kept
				// whole.
				if (timeseries.get(i).contains(getAbsolutePath(deviceId))) {
					measurements.add(timeseries.get(i).substring(timeseries.get(i).lastIndexOf(".") + 1));
				} else {
					measurements.add(timeseries.get(i));
				}
			} catch (Exception e) {
				// If getAbsolutePath rejects deviceId, the stack trace is printed and this column
				// is left out of measurements.
				e.printStackTrace();
			}
		}
		List<TSDataType> typeList = types == null ? null : new ArrayList<TSDataType>();
		// The typeList != null check ends the loop at once when no types were given, so the method
		// returns null for types.
		for (int i = 0; typeList != null && i < types.size(); i++) {
			if (ignoreTimeField && i == idx) {
				continue;
			}
			typeList.add(getTSDataType(types.get(i)));
		}
		result[0] = measurements;
		result[1] = typeList;
		return result;
	}

	/**
	 * 类型名称转换为TSDataType
	 *
	 * @param type
	 *            类型名称,Date转换为INT64
	 * @return TSDataType
	 */
	private static TSDataType getTSDataType(String type) {
		// A null type throws NullPointerException here; any name other than "date" must match a
		// TSDataType constant after upper-casing, or valueOf throws IllegalArgumentException.
		if (type.equalsIgnoreCase("date")) {
			// 自动把Date转换为Long类型
			return TSDataType.INT64;
		}
		return TSDataType.valueOf(type.toUpperCase());
	}

	/**
	 * 如果不是以root开头,则加上root
	 *
	 * @param path
	 *            database
	 * @return 带root前缀的路径
	 * @throws Exception
	 */
	public static String getAbsolutePath(String path) throws Exception {
		StringBuffer absolutePath = new StringBuffer();
		// This rejects a blank path, a path that is just "root" or "root.", and any path where
		// "root." appears after the first character, e.g. "sg.root.x".
		if (StringUtil.isBlank(path) || "root".equalsIgnoreCase(path.trim()) || "root.".equalsIgnoreCase(path.trim())
				|| path.trim().toLowerCase().indexOf("root.") > 0) {
			throw new IpuException("数据库名为空！");
		}
		// The check is case-sensitive on the untrimmed path: "sg1" becomes "root.sg1", while
		// "root.sg1" is returned unchanged.
		if (!path.contains("root.")) {
			absolutePath.append("root.");
		}
		absolutePath.append(path.trim());
		return absolutePath.toString();
	}
}
