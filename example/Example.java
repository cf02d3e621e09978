/*
 * Calls each of four IpuTsUtils conversions once with fixed sample input and prints what each
 * returns.
 */
import com.ai.ipu.ts.util.IpuTsUtils;

/**
 * IpuTsUtils示例:四个功能各调用一次并打印结果
 */
public class Example {
	public static void main(String[] args) throws Exception {
		System.out.println(IpuTsUtils.transStrToObject("2024-01-02 03:04:05", "Date"));
		// Encodings and compressors are null, and the leading time column supplies each row's
		// timestamp.
		System.out.println(IpuTsUtils.transToTabletParams("sg.d1", "time,s1,s2", "INT64,INT32,TEXT", null, null,
				new String[] { "2024-01-02 03:04:05,5,a" }, "TEXT"));
		System.out.println(IpuTsUtils.transToRecordParams("sg.d1", "s1,s2", "INT32,DOUBLE", "3,2.5", "TEXT"));
		System.out.println(IpuTsUtils.getAbsolutePath("sg.d1"));
	}
}
