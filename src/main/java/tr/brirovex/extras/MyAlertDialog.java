package tr.brirovex.extras;

import android.content.Context;

import tr.brirovex.views.MyApproveDialog;

/** The confirmation dialog under the name some screens use: MyApproveDialog does the work. */
public class MyAlertDialog extends MyApproveDialog {
	public MyAlertDialog(Context context, int img, String title, String content, String positive, String negative, boolean cancelable) {
		super(context, img, title, content, positive, negative, cancelable);
	}
}
