package billing;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid and
 * says so on screen; only a test's own call to answerPaid(true) makes it answer paid.
 */
public final class Store {

	private static boolean paid = false;

	/** For tests only. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	/** Buys item; onPaid runs only on a paid answer. */
	public static void buy(Context context, String item, Runnable onPaid) {
		if (paid) {
			onPaid.run();
		} else {
			Toast.makeText(context, "Store stand-in: " + item + " not paid", Toast.LENGTH_SHORT).show();
		}
	}
}
