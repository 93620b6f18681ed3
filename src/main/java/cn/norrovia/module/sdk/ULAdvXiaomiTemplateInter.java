/*
 * Shows Xiaomi mediation template interstitial ads inside a full-screen overlay on the game
 * activity. initAdv runs once, after init state is true and an activity exists; it builds the
 * shared overlay, the MMAdTemplate and two listeners, then preloads. loadAdv requests ads into a
 * container view. Loaded ads wait in a small queue. showAdv takes one ad from the queue and shows
 * it. The listeners hide the overlay, update the preload state and report show, click, close or
 * failure to ULAdvManager, reloading when the queue is empty.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.ULAdvRecord;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 小米渲染插屏
 */
public class ULAdvXiaomiTemplateInter extends ULAdvObjectBase {
    private MMTemplateAd.TemplateAdInteractionListener interactionListener;
    private MMAdTemplate.TemplateAdListener adListener;
    private MMAdTemplate mmAdTemplate;
    private MMAdConfig adConfig;
    /**
     * Bounded queue of loaded but unshown ads; showAdv takes the oldest first and the load
     * callbacks append.
     */
    private Queue<MMTemplateAd> adList;
    /**
     * Static, so every instance shares one overlay, created by the first initAdv that reaches it
     * and added to the activity only once.
     */
    private static RelativeLayout templateRoot;
    private FrameLayout templateContainer;
    /**
     * Limits click reporting to one per shown ad; showAdv resets it before each show.
     */
    private boolean clicked = false;
    private final static String TAG = ULAdvXiaomiTemplateInter.class.getSimpleName();

    public ULAdvXiaomiTemplateInter(String arg) {
        // The advert key joins the class name and arg, so arg "123" gives
        // "ULAdvXiaomiTemplateInter_123", with the type fixed to inter.
        super(arg, ULAdvManager.typeExp.inter.name(),String.format("%s%s%s", ULAdvXiaomiTemplateInter.class.getSimpleName(), "_", arg));
        // Capacity is four ads.
        adList = new ArrayBlockingQueue<>(4);
        setStatisticsAdvertiser("ULXiaomiAdv");
    }

    @Override
    protected void receiveSetVersion() {
        initAdv();
    }

    @Override
    public void receiveInitState(final boolean initState) {
        // The state must be stored before initAdv, because initAdv returns early while initState
        // is false.
        this.initState = initState;
        if (initState) {
            initAdv();
        }
    }

    @Override
    protected void initAdv() {
        // The guards make initAdv idempotent: it needs an activity and a true initState, and
        // isInit is set before any setup so that later calls return at once.
        Activity activity = NorroViaManager.getGameActivity();
        if (activity == null) {
            return;
        }
        if (!this.initState) {
            return;
        }
        if (isInit) {
            return;
        }
        isInit = true;
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                "initAdv", getArg()));
        if(templateRoot == null) {
            templateRoot = new RelativeLayout(activity);
            templateRoot.setVisibility(View.GONE);
            // ARGB value: black at alpha 0x66, about 40% opaque, dims the game behind the ad.
            templateRoot.setBackgroundColor(0x66000000);
            // Being clickable lets the overlay take touches, so taps don't reach the game views
            // underneath.
            templateRoot.setClickable(true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(templateRoot, layoutParams);
        }
        // 创建广告对象
        mmAdTemplate = new MMAdTemplate(activity, getArg());
        // Activity页面生命周期
        mmAdTemplate.onCreate();
        adListener= new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                ULLog.i(TAG, "onTemplateAdLoaded:" + list.size());
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "initAdv", "onTemplateAdLoaded", getArg()));
                // Any number of ads may arrive in one callback; the state becomes ready (1) once
                // they are queued.
                adList.addAll(list);
                setPreLoadState(1);
            }

            @Override
            public void onTemplateAdLoadError(MMAdError mmAdError) {
                String msg = mmAdError.toString();
                ULLog.e(TAG, "onTemplateAdLoadError:" + mmAdError.toString());
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "initAdv", "onTemplateAdLoadError",
                        getArg(), msg));
                onLoadFailMsg = msg;
                // When the queue still holds an ad, a failed load keeps the state ready (1). Only
                // an empty queue sets failure (3) and triggers a reload.
                removeTemplate();
                ULAdvManager.addAdvFailCount(getAdvKey());
                if (adList.size() > 0) {
                    setPreLoadState(1);
                } else {
                    setPreLoadState(3);
                    reLoadAdv();
                }
            }
        };
        interactionListener = new MMTemplateAd.TemplateAdInteractionListener() {
            /**
             * 广告已加载【渲染前回调】
             */
            @Override
            public void onAdLoaded() {
                ULLog.i(TAG,"onAdLoaded");
            }
            /**
             * 广告渲染失败
             */
            @Override
            public void onAdRenderFailed() {
                ULLog.i(TAG,"onAdRenderFailed");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "initAdv", "onAdRenderFailed",
                        getArg(), "onAdRenderFailed"));
                // A render failure counts as a failed show: the caller gets the fail message and a
                // skip with the stored show data, and the overlay is hidden.
                onLoadFailMsg = "onAdRenderFailed";
                setOpened(false);
                dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", "onAdRenderFailed");
                advSkip(getShowData(), "onAdRenderFailed");
                removeTemplate();
                // A reload starts only when no queued ad is left to fall back on.
                if (adList.size() == 0) {
                    setPreLoadState(3);
                    reLoadAdv();
                }
            }
            /**
             * 广告出错
             */
            @Override
            public void onError(MMAdError mmAdError) {
                String msg = mmAdError.toString();
                ULLog.e(TAG,"onAdError:" + mmAdError.toString());
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "initAdv", "onError",
                        getArg(), msg));
                onLoadFailMsg = msg;
                setOpened(false);
                dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", msg);
                advSkip(getShowData(), msg);
                removeTemplate();
                if (adList.size() == 0) {
                    setPreLoadState(3);
                    reLoadAdv();
                }
            }
            /**
             * 广告曝光回调
             */
            @Override
            public void onAdShow() {
                ULLog.i(TAG,"onAdShow");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "initAdv", "onAdShow",
                        getArg()));
                // Game sound pauses on exposure; nothing in this class resumes it.
                ULAdvManager.pauseSound();
            }
            /**
             * 广告点击回调
             */
            @Override
            public void onAdClicked() {
                ULLog.i(TAG,"onAdClicked");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "initAdv", "onAdClicked",
                        getArg()));
                // Repeated clicks on one ad report only the first. The ad is then closed at once
                // and reported as closed.
                if(!clicked){
                    clicked = true;
                    ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "click adv", null, getShowData());
                }
                removeTemplate();
                setOpened(false);
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
                if (adList.size() == 0) {
                    preLoadAdv();
                }
            }

            @Override
            public void onAdDismissed() {
                ULLog.i(TAG,"onAdDismissed");
                removeTemplate();
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "initAdv", "onAdClosed",
                        getArg()));
                setOpened(false);
                // The close is reported with the same show data set in showAdv, so it pairs with
                // the earlier show event.
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
                if (adList.size() == 0) {
                    preLoadAdv();
                }
            }
        };
        // The first load request is made only after both listeners exist, since loadAdv passes
        // adListener to the SDK.
        preLoadAdv();
    }

    /**
     * Lazily builds the white ad container and centers it in the shared overlay, so templateRoot
     * must already exist, that is, initAdv must have run first. In landscape the width comes from
     * ULTool.getScreenHeight; otherwise it fills the parent width. Height wraps the content.
     */
    public FrameLayout getTemplateContainer(Activity activity) {
        if(templateContainer == null){
            templateContainer = new FrameLayout(activity);
            templateContainer.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams layoutParams;
            if(ULTool.isLandscape(activity)){
                layoutParams = new RelativeLayout.LayoutParams(ULTool.getScreenHeight(activity),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }else {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            templateRoot.addView(templateContainer, layoutParams);
        }
        return templateContainer;
    }

    private void removeTemplate(){
        // View changes are posted to the UI thread of the game activity. Clearing the container
        // removes the old ad's views, and hiding the overlay gives input back to the game.
        NorroViaManager.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(templateContainer != null){
                    templateContainer.removeAllViews();
                }
                if(templateRoot != null){
                    templateRoot.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void loadAdv() {
        // Each load uses a fresh config with a 1080x1920 portrait image size, and the rendered ad
        // is placed in the container view.
        adConfig = new MMAdConfig();
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        adConfig.setTemplateContainer(getTemplateContainer(NorroViaManager.getGameActivity()));
        // The result comes back through adListener, either onTemplateAdLoaded or
        // onTemplateAdLoadError.
        mmAdTemplate.load(adConfig,adListener);
    }

    @Override
    public String onJsonRpcCall(String arg) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo( final JsonObject channelObject ) {
        return null;
    }

    @Override
    public void closeAdv( final JsonValue params ) {
    }

    @Override
    protected void receiveMainActivityCreate() {

    }

    @Override
    public String getMainClassName() {
        // Reports the main Xiaomi advert class as the owner of this object.
        return ULAdvXiaomi.class.getSimpleName();
    }

    @Override
    public void onDisposeModule() {
        // Disposal only hides the overlay and clears the container; the SDK object and listeners
        // remain.
        removeTemplate();
    }

    @Override
    public void onInitModule() {

    }

    @Override
    public void showAdv(final JsonObject showData ) {
        // The checks run in order: not initialized, then still loading (2), then last load failed
        // (3). Each one sends a fail message and skips the show with the given data.
        if (!isInit) {
            ULLog.e(TAG, "sdk初始化失败或未初始化");
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", "sdk初始化失败或未初始化");
            advSkip(showData, "adv not init");
            return;
        }
        if(preLoadState == 2){
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", "adv is loading");
            advSkip(showData, "adv is loading");
            return;
        }
        if(preLoadState == 3){
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", onLoadFailMsg);
            advSkip(showData, onLoadFailMsg);
            // Goes back to initAdv when the SDK object or the container was never created, and
            // otherwise requests a new preload.
            if(mmAdTemplate == null || templateContainer == null){
                initAdv();
            }else {
                preLoadAdv();
            }
            return;
        }
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "showAdv", getArg()));
        // Poll removes the ad, so each loaded ad is shown at most once. The queue can be empty
        // even in the ready state if earlier shows used every ad.
        MMTemplateAd ad = adList.poll();
        if (ad != null) {
            setShowData(showData);
            // The show data and click flag are set before showAd, because the listener callbacks
            // read them through getShowData and clicked.
            clicked = false;
            // Bringing the overlay to the front keeps it above views added to the activity after
            // it.
            templateRoot.bringToFront();
            templateRoot.setVisibility(View.VISIBLE);
            setOpened(true);
            ad.showAd(interactionListener);
        } else {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            setOpened(false);
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", "广告未加载就绪");
            advSkip(showData, "adv not ready");
            // An empty queue at show time skips this show and starts a preload for the next call.
            preLoadAdv();
            return;
        }
        // The show is reported right after showAd is requested, before onAdShow confirms exposure,
        // and only on the path where an ad was found.
        ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "show adv success", null, getShowData());
    }

    @Override
    public String onJsonAPI(String json) {
        return null;
    }
}
