/*
 * Builds the whole dialog in code: a transparent window holding a centred vertical column with a
 * progress spinner and, only when a non-empty message is given, white text beneath it.
 */
package tr.brirovex.extras;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with an optional message on a transparent dialog, shown while a screen loads. */
public class TransparentProgressDialog extends Dialog {

	public TransparentProgressDialog(Context context, String message, boolean cancelable) {
		super(context);
		// Clears the default dialog background so only the spinner and text are drawn over the
		// screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(cancelable);
		// Touches outside never close it, and the back key closes it only when cancelable is true.
		setCanceledOnTouchOutside(false);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setGravity(Gravity.CENTER);
		lay.addView(new ProgressBar(context));
		if (message != null && message.length() > 0) {
			TextView tv = new TextView(context);
			tv.setText(message);
			tv.setTextColor(Color.WHITE);
			lay.addView(tv);
		}
		setContentView(lay);
	}
}
