/*
 * Adds no code of its own; all its behavior is inherited from AbsWXCallbackActivity.
 */
package hui.zhou.dao.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
