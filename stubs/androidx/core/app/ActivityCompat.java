/*
 * Stand-in for androidx.core's ActivityCompat (Google's Maven is out of reach here): the permission
 * calls that MainActivity makes, handed on to the platform's Context and Activity.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

public class ActivityCompat {
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
	}

	public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
		return context.checkSelfPermission(permission);
	}

	/**
	 * Null or empty permission entries pass through here, while androidx throws
	 * IllegalArgumentException for them.
	 */
	public static void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
