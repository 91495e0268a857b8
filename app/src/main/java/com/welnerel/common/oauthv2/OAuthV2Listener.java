/*
 * Callbacks an authorization flow reports through: success with the OAuthV2 object, an exception,
 * a dialog error, or cancellation.
 */
package com.welnerel.common.oauthv2;

import com.welnerel.common.oauthv2.dialog.WeiboDialogError;
import com.welnerel.common.oauthv2.dialog.WeiboException;

public interface OAuthV2Listener {

    abstract public void onComplete(OAuthV2 ret);

    abstract public void onWeiboException(WeiboException e);

    abstract public void onError(WeiboDialogError e);

    abstract public void onCancel();
}
