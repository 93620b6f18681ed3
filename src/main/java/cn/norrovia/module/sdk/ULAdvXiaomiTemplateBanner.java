/*
 * Shows Xiaomi mediation template banner ads inside a transparent overlay placed over the game
 * activity. initAdv must run first, reached through receiveInitState(true) or receiveSetVersion,
 * because it creates the shared overlay, the MMAdTemplate and both listeners, then starts a
 * preload. loadAdv asks the SDK to render into this object's white FrameLayout container, and
 * loaded ads are queued in adList. showAdv polls one queued ad and shows it with the interaction
 * listener. Load errors, render errors, clicks, dismissals and closeAdv all hide the overlay
 * through removeTemplate, and they reload or preload when the queue is empty.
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

public class ULAdvXiaomiTemplateBanner extends ULAdvObjectBase {
    //是否已经操作过点击
    private boolean clicked = false;
    /**
     * Built in initAdv and handed to every showAd call, so it is null until initAdv has run.
     */
    private MMTemplateAd.TemplateAdInteractionListener interactionListener;
    private static final String TAG = "ULAdvXiaomiTemplateBanner";
    /**
     * Holds at most four loaded ads (ArrayBlockingQueue capacity); add, used by addAll, throws
     * IllegalStateException when the queue is full.
     */
    private Queue<MMTemplateAd> adList;
    /**
     * Created lazily per instance by getTemplateContainer and added as a child of the shared
     * templateRoot.
     */
    private FrameLayout templateContainer;
    private MMAdTemplate mmAdTemplate;
    private MMAdConfig adConfig;
    /**
     * Static, so all instances share one overlay added to the activity once; hiding it in
     * removeTemplate hides every instance's banner.
     */
    private static RelativeLayout templateRoot;
    private MMAdTemplate.TemplateAdListener adListener;

    /**
     * arg is the ad slot id given to MMAdTemplate, and the key reads e.g.
     * "ULAdvXiaomiTemplateBanner_abc" for arg "abc".
     */
    public ULAdvXiaomiTemplateBanner(String arg) {
        super(arg, ULAdvManager.typeExp.banner.name(),
                String.format("%s%s%s", ULAdvXiaomiTemplateBanner.class.getSimpleName(), "_", arg));
        this.adList = new ArrayBlockingQueue<>(4);
        setStatisticsAdvertiser("ULXiaomiAdv");
    }

    @Override
    protected void initAdv() {
        // Setup needs a live activity and initState true from receiveInitState; isInit is set
        // before any work, so later calls from receiveSetVersion or receiveInitState return at
        // once.
        Activity activity = NorroViaManager.getGameActivity();
        if (activity == null) return;
        if (!initState) return;
        if (isInit) return;
        isInit = true;
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", getArg()));
        // Runs only while the static overlay is null, so a second instance reuses the existing
        // one.
        if (templateRoot == null) {
            templateRoot = new RelativeLayout(activity);
            templateRoot.setVisibility(View.GONE);
            templateRoot.setBackgroundColor(Color.TRANSPARENT);//设置背景为透明色
            templateRoot.setClickable(false);//非全屏时允许back或者其他地方点击
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(templateRoot, lp);

        }
        // mmAdTemplate must be created here before loadAdv, which calls load on it.
        mmAdTemplate = new MMAdTemplate(activity, getArg());
        mmAdTemplate.onCreate();
        adListener = new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> ads) {
                ULLog.i(TAG, "onTemplateAdLoaded:" + ads.size());
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onTemplateAdLoaded", getArg()));
                // Appends every returned ad, then marks the object ready (1) so showAdv can poll.
                adList.addAll(ads);
                setPreLoadState(1);
            }

            @Override
            public void onTemplateAdLoadError(MMAdError error) {
                String errCode = error.toString();
                ULLog.e(TAG, "onTemplateAdLoadError:" + error.toString());
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onTemplateAdLoadError", getArg(), errCode));
                onLoadFailMsg = errCode;
                removeTemplate();
                //广告加载失败
                ULAdvManager.addAdvFailCount(getAdvKey());
                // A failed load keeps state 1 while earlier ads remain queued; only an empty queue
                // sets state 3 and triggers reLoadAdv.
                if (adList.size() > 0) {
                    setPreLoadState(1);
                } else {
                    setPreLoadState(3);
                    reLoadAdv();
                }
            }
        };
        interactionListener = new MMTemplateAd.TemplateAdInteractionListener() {


            @Override
            public void onAdLoaded() {
                ULLog.i(TAG, "onAdLoaded");
            }

            @Override
            public void onAdRenderFailed() {
                ULLog.i(TAG, "onAdRenderFailed");
                String errCode = "onAdRenderFailed";
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onAdRenderFailed", getArg(), errCode));
                onLoadFailMsg = errCode;
                // The current show fails: the game is told, the stored show data is skipped, and
                // the overlay is hidden.
                setOpened(false);
                dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", errCode);
                advSkip(getShowData(), errCode);
                removeTemplate();
                // Reloads only when no queued ad can serve the next show.
                if (adList.size() == 0) {
                    setPreLoadState(3);
                    reLoadAdv();
                }
            }

            @Override
            public void onError(MMAdError mmAdError) {
                String errCode = mmAdError.toString();
                ULLog.e(TAG, "onAdError:" + mmAdError.toString());
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onError", getArg(), errCode));
                onLoadFailMsg = errCode;
                setOpened(false);
                dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", errCode);
                advSkip(getShowData(), errCode);
                removeTemplate();
                if (adList.size() == 0) {
                    setPreLoadState(3);
                    reLoadAdv();
                }
            }

            @Override
            public void onAdShow() {
                ULLog.i(TAG, "onAdShow");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onAdShow", getArg()));
                // Sound is paused when the banner actually appears, not when showAdv is called.
                ULAdvManager.pauseSound();

            }

            @Override
            public void onAdClicked() {
                ULLog.i(TAG, "onAdClicked");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onAdClicked", getArg()));

                // Guards against repeated click callbacks for one show.
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "click adv", null, getShowData());
                }

                // A click also ends the banner: it is hidden and a close lifecycle event is sent,
                // and a preload starts if the queue is empty.
                removeTemplate();
                setOpened(false);
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
                if (adList.size() == 0) {
                    preLoadAdv();
                }

            }

            @Override
            public void onAdDismissed() {
                ULLog.i(TAG, "onAdDismissed");
                removeTemplate();
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onAdClosed", getArg()));
                setOpened(false);
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
                if (adList.size() == 0) {
                    preLoadAdv();
                }
            }
        };
        preLoadAdv();
    }

    /**
     * Precondition: templateRoot must already exist (initAdv), since the container is attached to
     * it. In landscape the width is set to ULTool.getScreenHeight rather than full width. In
     * portrait it matches the parent. It is centred and aligned to the bottom either way.
     */
    public FrameLayout getTemplateContainer(Activity activity) {
        if (templateContainer == null) {
            templateContainer = new FrameLayout(activity);
            templateContainer.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams bannerLayoutParams;
            if (ULTool.isLandscape(activity)) {
                bannerLayoutParams = new RelativeLayout.LayoutParams(ULTool.getScreenHeight(activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
            } else {
                bannerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            bannerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            templateRoot.addView(templateContainer, bannerLayoutParams);
        }

        return templateContainer;
    }

    /**
     * Posts to the UI thread because callbacks may arrive elsewhere. It clears only this
     * instance's container but hides the shared overlay, and it needs a non-null game activity.
     */
    private void removeTemplate() {
        NorroViaManager.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (templateContainer != null) {
                    templateContainer.removeAllViews();
                }
                templateRoot.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void loadAdv() {
        // A new config on each load requests 1920 high by 1080 wide images and points rendering at
        // this instance's container.
        adConfig = new MMAdConfig();
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        adConfig.setTemplateContainer(getTemplateContainer(NorroViaManager.getGameActivity()));
        mmAdTemplate.load(adConfig, adListener);
    }

    @Override
    public void onInitModule() {

    }

    @Override
    public void onDisposeModule() {
        // Disposal only clears and hides the banner; mmAdTemplate and queued ads are kept.
        removeTemplate();
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject jsonObject) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String arg) {
        return null;
    }

    @Override
    public String onJsonAPI(String json) {
        return null;
    }

    @Override
    protected void receiveMainActivityCreate() {

    }

    @Override
    protected void receiveSetVersion() {
        // A second entry into initAdv alongside receiveInitState; the initState and isInit guards
        // decide whether it proceeds.
        initAdv();
    }

    @Override
    public String getMainClassName() {
        // Reports the main Xiaomi module class name rather than this class's own.
        return ULAdvXiaomi.class.getSimpleName();
    }

    @Override
    public void showAdv(JsonObject jsonObject) {
        // Every failure branch tells the game through eventShowXiaomiAdvCallBack and skips the
        // given show data before returning.
        if (!isInit) {
            ULLog.e(TAG, "sdk初始化失败或未初始化");
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", "sdk初始化失败或未初始化");
            advSkip(jsonObject, "adv not init");
            return;
        }
        // State 2 is treated as still loading, so the show is skipped without a new request.
        if (preLoadState == 2) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", "adv is loading");
            advSkip(jsonObject, "adv is loading");
            return;
        }

        // State 3 means the last load failed, so onLoadFailMsg carries the stored error to the
        // game.
        if (preLoadState == 3) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", onLoadFailMsg);
            advSkip(jsonObject, onLoadFailMsg);
            //这里要判断为何失败
            if (mmAdTemplate == null || templateContainer == null) {
                initAdv();
            } else {
                preLoadAdv();
            }
            return;
        }


        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "showAdv", getArg()));
        // poll removes the ad so it is shown only once, and it returns null when the queue is
        // empty.
        MMTemplateAd mmTemplateAd = adList.poll();
        if (mmTemplateAd != null) {
            setShowData(jsonObject);
            clicked = false;
            // Raises the shared overlay above other content views before making it visible.
            templateRoot.bringToFront();
            templateRoot.setVisibility(View.VISIBLE);
            setOpened(true);
            mmTemplateAd.showAd(interactionListener);
        } else {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            setOpened(false);
            dispatchFailMsgToMc("eventShowXiaomiAdvCallBack", "广告未加载就绪");
            advSkip(jsonObject, "adv not ready");
            // Requests fresh ads so a later showAdv can succeed.
            preLoadAdv();
            return;
        }
        // Reached only after showAd was called with a polled ad.
        ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "show adv success", null, getShowData());
    }

    @Override
    public void receiveInitState(boolean init) {
        // Stored before initAdv because initAdv returns early while initState is false.
        this.initState = init;
        if (init) {
            initAdv();
        }
    }

    @Override
    public void closeAdv(JsonValue data) {
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "closeAdv", getArg()));
        removeTemplate();
        setOpened(false);
        // data must hold a JSON object, because asObject is called on it; close is reported before
        // the close result is returned.
        ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), data.asObject());
        ULAdvManager.responseCloseAdvResult(data, 1, "close adv");
        if (adList.size() == 0) {
            preLoadAdv();
        }
    }
}
