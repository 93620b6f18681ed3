// Stand-in for the Xiaomi ad SDK, which is not served: only the members this module calls.
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdError;

/**
 * One loaded ad, rendered into its config's container as a placeholder: a solid block with the
 * word "Ad" and the slot id, and a "Close" button.
 */
public class MMTemplateAd {
    public static final long EXPIRY_MS = 30 * 60 * 1000;
    public static final int ERROR_EXPIRED = -200;

    private final Context context;
    private final String tagId;
    private final ViewGroup container;
    private final long loadTime = SystemClock.elapsedRealtime();

    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdRenderFailed();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }

    MMTemplateAd(Context context, String tagId, ViewGroup container) {
        this.context = context;
        this.tagId = tagId;
        this.container = container;
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        listener.onAdLoaded();
        if (container == null || !container.isAttachedToWindow()) {
            listener.onAdRenderFailed();
            return;
        }
        if (SystemClock.elapsedRealtime() - loadTime > EXPIRY_MS) {
            listener.onError(new MMAdError(ERROR_EXPIRED, "ad expired"));
            return;
        }
        LinearLayout adView = new LinearLayout(context);
        adView.setOrientation(LinearLayout.VERTICAL);
        TextView block = new TextView(context);
        block.setText("Ad " + tagId);
        block.setTextColor(Color.WHITE);
        block.setBackgroundColor(0xFF1565C0);
        block.setGravity(Gravity.CENTER);
        block.setMinHeight(150);
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdDismissed();
            }
        });
        adView.addView(block);
        adView.addView(close);
        container.addView(adView);
        listener.onAdShow();
    }
}
