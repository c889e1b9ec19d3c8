/*
 * Implements Orchid by checking the app's own signing certificate: getClientMD5 takes the MD5
 * digest of the first signature the package manager reports, toHexString turns it into lowercase
 * hex, and checkMD5 compares that with a fixed digest. On a mismatch a ConfirmDialog offers to
 * close the app, which only sends the bravevex.lonicera.close broadcast, or to open the system
 * uninstall screen for this package. The dialog is held in alertPiracy so a repeated check
 * replaces it and release can dismiss it. checkEmulator is a separate public check, built from
 * telephony and Build probes, that check does not call.
 */
package bravevex.lonicera.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import java.security.MessageDigest;

import bravevex.lonicera.R;
import bravevex.lonicera.widget.ConfirmDialog;

public class OrchidImpl implements Orchid {
	/**
	 * Dialog currently shown by alertPiracy, or null; release and a repeated check dismiss it and
	 * clear the field.
	 */
	private ConfirmDialog alertPiracy;

	@Override
	public void check(Context context) {
		checkMD5(context);
	}

	@Override
	public void release() {
		if (alertPiracy != null) {
			alertPiracy.dismiss();
			alertPiracy = null;
		}
	}

	/**
	 * 检查手机模拟环境，若是模拟环境退出应用
	 * 
	 * @param context
	 * @return true模拟环境，反之真机环境
	 */
	public final boolean checkEmulator(Context context) {
		// 是否为模拟器环境
		if (checkAndroidOperatorName(context) || checkDeviceIDS(context)
				|| checkEmulatorBuild(context) || checkImsiIDS(context)
				|| checkPhoneNumber(context)) {
			// The probes are joined with ||, so evaluation stops at the first match; the toast is
			// shown and the close broadcast sent before true is returned.
			Toast.makeText(context, R.string.secure_emulator_hint,
					Toast.LENGTH_LONG).show();
			exit(context);
			return true;
		}
		return false;
	}

	/**
	 * 验证MD5签名，不匹配时弹出盗版提示
	 */
	private final boolean checkMD5(Context context) {
		// The comparison is exact and case-sensitive against the lowercase hex built by
		// toHexString; a failure inside getClientMD5 also ends in a mismatch and shows the dialog.
		String sm = "4b122a00bb2b8f913aa2157f73924295";
		String cm = getClientMD5(context);
		boolean result = sm.equals(cm) ? true : false;
		if (result) {
			return true;
		} else {
			alertPiracy(context);
			return false;
		}
	}

	private final void alertPiracy(final Context context) {
		// Dismissing and dropping the previous dialog first means repeated checks show one dialog
		// rather than a stack of them.
		if (alertPiracy != null) {
			alertPiracy.dismiss();
			alertPiracy = null;
		}
		alertPiracy = new ConfirmDialog(context);
		alertPiracy.setTitle(context.getString(R.string.secure_alert));
		alertPiracy.setCancelButton(context.getString(R.string.secure_close),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 退出app
						alertPiracy.dismiss();
						// exit only broadcasts bravevex.lonicera.close. Whatever receives that
						// broadcast does the actual closing.
						exit(context);
					}
				});
		alertPiracy.setDoneButton(context.getString(R.string.secure_uninstall),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 卸载app
						alertPiracy.dismiss();
						uninstall(context);
					}
				});
		alertPiracy.setMessage(context.getString(R.string.secure_piracy_hint));
		alertPiracy.show();
	}

	private final void uninstall(Context context) {
		// ACTION_DELETE with a package: URI opens the system uninstall prompt for this app, which
		// the user still has to confirm.
		Uri uri = Uri.parse("package:" + context.getPackageName());
		Intent i = new Intent(Intent.ACTION_DELETE);
		i.setData(uri);
		context.startActivity(i);
	}

	private final void exit(Context context) {
		Intent intent = new Intent("bravevex.lonicera.close");
		context.sendBroadcast(intent);
	}

	/**
	 * 获取app签名指纹
	 * 
	 * @param context
	 * @return 签名的MD5，失败时为空串
	 */
	private final String getClientMD5(Context context) {
		String s = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES);
			Signature[] signs = packageInfo.signatures;
			// Only the first signature is hashed; with no signatures, or on any exception from the
			// package manager or MessageDigest, s is returned unchanged.
			if (signs != null && signs.length > 0) {
				Signature sign = signs[0];
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(sign.toByteArray());
				byte[] digest = md.digest();
				s = toHexString(digest);
			}
		} catch (Exception e) {

		}
		return s;
	}

	private final String toHexString(byte[] bytes) {
		// Each byte becomes two lowercase hex digits, high nibble first; masking before shifting
		// avoids sign extension, e.g. byte 0xAF (-81) gives 0xA0 >> 4 = 10 and 0x0F = 15, written
		// as "af".
		StringBuilder hexString = new StringBuilder(2 * bytes.length);
		for (final byte b : bytes) {
			hexString.append("0123456789abcdef".charAt((b & 0xF0) >> 4)).append(
					"0123456789abcdef".charAt((b & 0x0F)));
		}
		return hexString.toString();
	}

	/*
	 * 检测手机操作者名称
	 */
	private final boolean checkAndroidOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The literal is the receiver of equalsIgnoreCase, so a null operator name simply yields
		// false.
		String operatorName = tm.getNetworkOperatorName();
		return "android".equalsIgnoreCase(operatorName);
	}

	/*
	 * 检测Build参数
	 */
	private final boolean checkEmulatorBuild(Context context) {
		String BOARD = Build.BOARD;
		String BOOTLOADER = Build.BOOTLOADER;
		String BRAND = Build.BRAND;
		String DEVICE = Build.DEVICE;
		String HARDWARE = Build.HARDWARE;
		String MODEL = Build.MODEL;
		String PRODUCT = Build.PRODUCT;
		// True as soon as any one listed Build field equals its value; these comparisons are
		// case-sensitive, unlike the telephony checks.
		return ("unknown".equals(BOARD) || "unknown".equals(BOOTLOADER)
				|| "generic".equals(BRAND) || "generic".equals(DEVICE)
				|| "sdk".equals(MODEL) || "google_sdk".equals(MODEL)
				|| "sdk".equals(PRODUCT) || "goldfish".equals(HARDWARE));
	}

	/**
	 * 检测IMSI是否为模拟器默认值
	 */
	private final boolean checkImsiIDS(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi_ids = tm.getSubscriberId();
		String[] known_imsi_ids = { "310260000000000" };
		// Each known value is compared with the subscriber id ignoring case; a null id fails every
		// comparison and yields false.
		for (String know_imsi : known_imsi_ids) {
			if (know_imsi.equalsIgnoreCase(imsi_ids)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检测设备IDS是否为15位0
	 */
	private final boolean checkDeviceIDS(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_ids = tm.getDeviceId();
		String[] known_device_ids = { "000000000000000" };

		// Same null-tolerant, case-insensitive comparison as checkImsiIDS, applied to the device
		// id.
		for (String know_deviceid : known_device_ids) {
			if (know_deviceid.equalsIgnoreCase(device_ids)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检测模拟器手机号码：15555215554, 15555215556, etc..
	 */
	private final boolean checkPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phonenumber = tm.getLine1Number();
		String[] known_numbers = { "15555215554", "15555215556", "15555215558",
				"15555215560", "15555215562", "15555215564", "15555215566",
				"15555215568", "15555215570", "15555215572", "15555215574",
				"15555215576", "15555215578", "15555215580", "15555215582",
				"15555215584" };
		// The line-1 number must equal a listed value as a whole string, so the same number with a
		// country prefix or separators does not match.
		for (String number : known_numbers) {
			if (number.equalsIgnoreCase(phonenumber)) {
				return true;
			}
		}
		return false;
	}
}
