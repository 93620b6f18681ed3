package cn.norrovia.base;

import android.app.Activity;
import android.os.Bundle;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.module.sdk.ULAdvXiaomiTemplateBanner;
import cn.norrovia.module.sdk.ULAdvXiaomiTemplateInter;

/**
 * Stands where a game's own activity stands: sets the Xiaomi slots going and logs every message
 * the SDK sends to the game. The game shows and closes ads through ULAdvManager by advKey.
 */
public class NorroViaActivity extends Activity {
    public static final String TAG = NorroViaActivity.class.getSimpleName();
    public static final String BANNER_SLOT_ID = "norrovia_banner";
    public static final String INTER_SLOT_ID = "norrovia_inter";

    private ULAdvXiaomiTemplateBanner banner;
    private ULAdvXiaomiTemplateInter inter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorroViaManager.setGameActivity(this);
        NorroViaManager.setMessageListener(new NorroViaManager.MessageListener() {
            @Override
            public void onMessage(String event, JsonObject data) {
                ULLog.i(TAG, event + " " + data);
            }
        });
        banner = new ULAdvXiaomiTemplateBanner(BANNER_SLOT_ID);
        inter = new ULAdvXiaomiTemplateInter(INTER_SLOT_ID);
        banner.receiveInitState(true);
        inter.receiveInitState(true);
    }

    @Override
    protected void onDestroy() {
        banner.onDisposeModule();
        inter.onDisposeModule();
        super.onDestroy();
    }
}
