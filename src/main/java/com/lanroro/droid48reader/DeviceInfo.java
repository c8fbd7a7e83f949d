/*
 * Collects hardware and display facts about the running Android device from Build constants, the
 * resource Configuration, display metrics, PackageManager features and files under /proc and /sys.
 * The constructor captures the configuration, package manager, default display and its metrics
 * once, and the getters either read those cached objects or query the system again on each call.
 * Total memory comes from the MemTotal line of /proc/meminfo and can be rounded up to a size
 * bucket. Sensors are fetched on a helper thread with a 250 ms limit and returned grouped by
 * ascending type. Most failures yield 0, an empty string, a zero point or an empty list instead of
 * an exception.
 */
package com.lanroro.droid48reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

class DeviceInfo
{
	private static final String TAG = "DeviceInfo";
	static final int MIN_CPU_NAME_LENGTH = 4;
	private final Context context;
	private final Configuration configuration;
	private final Display display;
	/**
	 * Filled once in the constructor, by getRealMetrics on API 17 and later (the full display) or
	 * getMetrics before that; getDensityDpi and the non-reflection branch of getRealScreenSize
	 * read it.
	 */
	private final DisplayMetrics metrics;
	private final PackageManager packageManager;
	private final Resources resources;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	DeviceInfo(Context context)
	{
		this.context = context;
		resources = context.getResources();
		configuration = resources.getConfiguration();
		packageManager = context.getPackageManager();
		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			display.getRealMetrics(metrics);
		else
			display.getMetrics(metrics);
	}

	/**
	 * Returns total RAM in bytes, parsed from the MemTotal line. For example, "MemTotal:   2048000
	 * kB" splits at the colon, trims to "2048000 kB", and 2048000 * 1024 gives 2097152000.
	 */
	double getTotalMemory()
	{
		String s = readMemInfoLine();
		if (s == null)
			return 0.0D;
		String[] parts = s.split(":");
		if ((parts.length == 2) && parts[0].equals("MemTotal"))
		{
			String[] valueParts = parts[1].trim().split(" ");
			// Only a bare number or a number plus one unit is accepted; a bare number keeps the
			// multiplier at 1, and an unknown unit gives 0.
			if ((valueParts.length > 0) && (valueParts.length <= 2))
			{
				double multiplier = 1.0D;
				if (valueParts.length == 2)
				{
					String unit = valueParts[1].toLowerCase(Locale.ENGLISH);
					if (unit.equals("b"))
						multiplier = 1.0D;
					else if (unit.equals("kb"))
						multiplier = 1024.0D;
					else if (unit.equals("mb"))
						multiplier = 1048576.0D;
					else if (unit.equals("gb"))
						multiplier = 1073741824.0D;
					else if (unit.equals("tb"))
						multiplier = 1099511627776.0D;
					else if (unit.equals("pb"))
						multiplier = 1125899906842624.0D;
					else
						return 0.0D;
				}
				long value = 0L;
				try
				{
					value = Long.parseLong(valueParts[0]);
				}
				catch (NumberFormatException ex)
				{
				}
				// An unparsable number leaves value at 0, so this one check rejects both bad text
				// and non-positive sizes.
				if (value <= 0L)
					return 0.0D;
				return value * multiplier;
			}
		}
		return 0.0D;
	}

	Point getRealScreenSize()
	{
		Point point = new Point();
		// On Honeycomb through Jelly Bean the raw size comes through reflection; if that fails,
		// the point stays at (0, 0) after logging.
		if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
		{
			// The raw size getters are hidden on these API levels
			try
			{
				Method heightMethod = Display.class.getMethod("getRawHeight");
				int width = (Integer)Display.class.getMethod("getRawWidth").invoke(this.display);
				int height = (Integer)heightMethod.invoke(this.display);
				point.y = width;
				point.x = height;
			}
			catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ex)
			{
				AppLog.error(TAG, "Unable to get real screen dimensions: %s", ex.getMessage());
			}
		}
		else
		{
			point.y = this.metrics.heightPixels;
			point.x = this.metrics.widthPixels;
		}
		return point;
	}

	/**
	 * Reads lines until the first one starting with "MemTotal", returning null at end of file or
	 * on an I/O error; the finally block closes the file on every path.
	 */
	private String readMemInfoLine()
	{
		RandomAccessFile file = null;
		try
		{
			file = new RandomAccessFile("/proc/meminfo", "r");
			String line;
			do
			{
				line = file.readLine();
			}
			while ((line != null) && !line.startsWith("MemTotal"));
			return line;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	String getFingerprint()
	{
		String str = Build.FINGERPRINT;
		// When the fingerprint is null, empty or "unknown", a substitute in the same slash and
		// colon layout is assembled from individual Build fields.
		if ((str == null) || (str.equals("")) || (str.equals("unknown")))
			str = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.BOARD + ":" + Build.VERSION.RELEASE + "/" + Build.DISPLAY + "/" + Build.VERSION.INCREMENTAL + ":" + Build.TYPE + "/" + Build.TAGS + ",hand_build_tag";
		return str;
	}

	/**
	 * inVar is cleared on entry and set only when the sensor list misses the 250 ms deadline; in
	 * that case, or when no list was obtained, an empty list comes back.
	 */
	List<SensorGroup> getSensors(BoolValue inVar)
	{
		if (inVar != null)
			inVar.value = false;
		LinkedList<SensorGroup> groups = new LinkedList<>();
		AppLog.debug(TAG, "Getting the sensor list.");
		// done is written under the thread's own monitor, and the caller reads it under the same
		// lock after waiting, so a late finish is seen consistently.
		class SensorThread extends Thread
		{
			List<Sensor> sensors = null;
			boolean done = false;

			SensorThread()
			{
				super("SensorManager.getSensorsList Thread");
			}

			@Override
			public void run()
			{
				super.run();
				SensorManager sensorManager = (SensorManager)DeviceInfo.this.context.getSystemService(Context.SENSOR_SERVICE);
				if (sensorManager != null)
				{
					this.sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
					AppLog.debug(DeviceInfo.TAG, "Got the sensor list.");
				}
				synchronized (this)
				{
					this.done = true;
					notify();
				}
			}
		}
		SensorThread thread = new SensorThread();
		thread.start();
		int remaining = 250;
		long start = SystemClock.uptimeMillis();
		// Wait up to 250 ms in total, even if the join gets interrupted
		while (remaining > 0)
		{
			try
			{
				// Returns when the thread ends or the remaining time passes, whichever comes
				// first.
				thread.join(remaining);
			}
			catch (InterruptedException ex)
			{
				// Recomputes the time left from the start: an interrupt after 100 ms leaves 150
				// ms, and past 250 ms the value drops to zero or below, which ends the loop.
				remaining = (int)(250L - (SystemClock.uptimeMillis() - start));
				continue;
			}
			break;
		}
		synchronized (thread)
		{
			if (!thread.done)
			{
				AppLog.warning(TAG, "No sensor list within timeout period (remaining time was %d)", remaining);
				if (inVar != null)
					inVar.value = true;
				return groups;
			}
		}
		List<Sensor> sensorList = thread.sensors;
		if (sensorList == null)
		{
			AppLog.info(TAG, "No sensors after successful retrieval");
			return groups;
		}
		// Group sensors by type, keeping the groups sorted by type
		for (Sensor sensor : sensorList)
		{
			// Walks the sorted groups to find a match or an insertion point. With group types [1,
			// 4], type 2 stops at index 1 and is inserted there, type 4 reuses the existing group,
			// and type 9 runs past the end, so index becomes -1 and the group is appended.
			SensorGroup group = null;
			int index = 0;
			while (true)
			{
				if (index < groups.size())
				{
					SensorGroup candidate = groups.get(index);
					if (sensor.getType() != candidate.type)
					{
						if (sensor.getType() < candidate.type)
							break;
						index++;
						continue;
					}
					group = candidate;
				}
				index = -1;
				break;
			}
			if (group == null)
			{
				group = new SensorGroup(sensor.getType());
				if (index == -1)
					groups.addLast(group);
				else
					groups.add(index, group);
			}
			group.add(sensor);
		}
		return groups;
	}

	int getKeyboardType()
	{
		return this.configuration.keyboard;
	}

	String getDeviceName()
	{
		return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.HARDWARE + "/" + Build.BOARD;
	}

	int getNavigationType()
	{
		return this.configuration.navigation;
	}

	int getTouchscreenType()
	{
		// Checks the richest multitouch feature first and returns the first match, with codes from
		// MIN_VALUE + 4 downward; only when no multitouch feature is declared does it fall back to
		// the configuration's touchscreen value.
		if (this.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
			return Integer.MIN_VALUE + 4;
		if (this.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				return Integer.MIN_VALUE + 3;
			return Integer.MIN_VALUE + 2;
		}
		if (this.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
			return Integer.MIN_VALUE + 1;
		// Undefined or other values fall to the default.
		switch (getTouchscreenConfig())
		{
		case Configuration.TOUCHSCREEN_NOTOUCH:
			return 0;
		case Configuration.TOUCHSCREEN_STYLUS:
		case Configuration.TOUCHSCREEN_FINGER:
			return 1;
		default:
			return Integer.MIN_VALUE;
		}
	}

	int getCpuCount()
	{
		try
		{
			FileFilter cpuFilter = new FileFilter()
			{
				@Override
				public boolean accept(File file)
				{
					// Matches only "cpu" followed by digits, so sibling entries such as cpufreq or
					// cpuidle are not counted; a null from listFiles throws and is caught, giving
					// 0.
					return Pattern.matches("cpu[0-9]+", file.getName());
				}
			};
			return new File("/sys/devices/system/cpu/").listFiles(cpuFilter).length;
		}
		catch (Exception ex)
		{
		}
		return 0;
	}

	String getCpuArchitecture()
	{
		String abi = Build.CPU_ABI;
		if (abi == null)
			return "";
		String lowerAbi = abi.toLowerCase(Locale.ENGLISH);
		// Variants such as "armeabi-v7a" collapse to a family name; an ABI matching none of the
		// families is returned unchanged, in its original case.
		if (lowerAbi.startsWith("arm"))
			return "arm";
		if (lowerAbi.startsWith("x86"))
			return "x86";
		if (lowerAbi.startsWith("mips"))
			return "mips";
		return abi;
	}

	int getDensityDpi()
	{
		return this.metrics.densityDpi;
	}

	int getMaxScreenDimension()
	{
		Point point = getRealScreenSize();
		int i = point.x;
		int j = point.y;
		// Keeps the larger side, so the result does not depend on orientation;
		// getMinScreenDimension mirrors this with the smaller side.
		if (i > j)
			j = i;
		return j;
	}

	int getMinScreenDimension()
	{
		Point point = getRealScreenSize();
		int i = point.x;
		int j = point.y;
		if (i < j)
			j = i;
		return j;
	}

	// Rounds the total memory up to the next bucket of the form 3 * 2^n or 4 * 2^n
	double getMemoryBucket()
	{
		// For 2 GiB (2147483648 bytes), the 2^29 bucket gives 3 * 2^29, which is too small, and 4
		// * 2^29, which equals the total and fails the strict less-than; the next bucket returns 3
		// * 2^30, or 3 GiB. A total of 0 returns 3.
		double totalMemory = getTotalMemory();
		double bucket = 1.0D;
		do
		{
			if (totalMemory < bucket * 3.0D)
				return bucket * 3.0D;
			if (totalMemory < bucket * 4.0D)
				return bucket * 4.0D;
			bucket *= 2.0D;
		}
		while (bucket <= 1.152921504606847E+018D);
		return 0.0D;
	}

	int getTouchscreenConfig()
	{
		return this.configuration.touchscreen;
	}

	long getMaxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	boolean isEmulator()
	{
		String str = Build.HARDWARE;
		if (str == null)
			return false;
		// True only when the hardware name equals "goldfish", ignoring case.
		return str.toLowerCase(Locale.ENGLISH).equals("goldfish");
	}

	class SensorGroup
	{
		/**
		 * The Sensor type constant shared by every sensor in the group; sensors keep the order in
		 * which the sensor manager listed them.
		 */
		final int type;
		final LinkedList<Sensor> sensors;

		SensorGroup(int type)
		{
			this.type = type;
			this.sensors = new LinkedList<>();
		}

		void add(Sensor sensor)
		{
			this.sensors.addLast(sensor);
		}
	}
}
