package tr.brirovex.views;

import android.content.Context;

/**
 * The message shown after a request has been sent (e.g. password recovery): the confirmation
 * dialog MyApproveDialog with the same image, title, message and buttons.
 */
public class MySendMessageDialog extends MyApproveDialog {

    public MySendMessageDialog(Context context, int img, String title, String content, String positive, String negative, boolean cancelable) {
        super(context, img, title, content, positive, negative, cancelable);
    }
}
