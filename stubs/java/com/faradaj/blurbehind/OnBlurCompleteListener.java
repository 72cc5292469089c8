// Stand-in for the com.faradaj.blurbehind library (not served by Maven Central).
// Called by BlurBehind.execute once the blurred picture of the calling screen is ready.
package com.faradaj.blurbehind;

public interface OnBlurCompleteListener {
    void onBlurComplete();
}
