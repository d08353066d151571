/*
 * Turns a display density into a frame buffer scale factor: the density is clamped to 1.0–10.0 and
 * then inverted, so the factor lies between 0.1 and 1.0. Overloads accept a raw density, a
 * DisplayMetrics, or a WindowManager whose default display metrics are read. Each overload funnels
 * into the float version. The getScaledReasonableScale variants multiply that factor by a positive
 * multiplier, which defaults to SCALE.
 */
package jp.co.telvezo.android.framebuffer;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * <p>
 * ディスプレイのdensityからFrameBufferに指定する拡大率を求める。
 * </p>
 */
public class FrameBufferScaler {

    private static final String TAG = "FrameBufferScaler";

    /**
     * <p>
     * getScaledReasonableScaleで倍率を省略した場合に掛ける値。
     * </p>
     */
    private static final float SCALE = 65535.0f;

    /**
     * <p>
     * densityを1.0から10.0の範囲に収める。
     * </p>
     *
     * @param srcDensity
     *            DisplayMetrics#densityの値
     * @return 範囲に収めたdensity
     */
    public static float roundDensity(float srcDensity) {
        // Examples: 0.75 becomes 1.0, 3.5 stays 3.5, and 12.0 becomes 10.0.
        return Math.max(Math.min(srcDensity, 10.0f), 1.0f);
    }

    /**
     * <p>
     * 範囲に収めたdensityの逆数を拡大率として返す。
     * </p>
     *
     * @param srcDensity
     *            AndroidのDisplayMetrics#densityの値
     * @return 拡大率
     */
    public static float getReasonableScale(float srcDensity) {
        float dstDensity = roundDensity(srcDensity);
        // Example: density 2.0 gives 0.5; density 0.75 is clamped to 1.0 and gives 1.0, so the
        // result never exceeds 1.0.
        float value = 1.0f / dstDensity;

        Log.i(TAG, String.format(
                "getReasonableScale(%f -> %f), %f",
                srcDensity, dstDensity, value));

        return value;
    }

    /**
     * <p>
     * DisplayMetricsのdensityから求めた拡大率。
     * </p>
     *
     * @param metrics
     *            DisplayMetricsのインスタンス
     * @return 拡大率
     */
    public static float getReasonableScale(DisplayMetrics metrics) {
        if (metrics == null)
            throw new IllegalArgumentException("metrics is null.");

        return FrameBufferScaler.getReasonableScale(metrics.density);
    }

    /**
     * <p>
     * デフォルトディスプレイのdensityから求めた拡大率。
     * </p>
     *
     * @param wm
     *            デフォルトディスプレイのdensityをとるためのWindowManagerインスタンス。
     * @return 拡大率
     */
    public static float getReasonableScale(WindowManager wm) {
        if (wm == null) {
            throw new IllegalArgumentException("wm is null.");
        }

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        // getMetrics fills the freshly allocated metrics from the default display before they are
        // converted.
        display.getMetrics(metrics);
        return FrameBufferScaler.getReasonableScale(metrics);
    }

    /**
     * <p>
     * scaleにparamScaleを掛けた値を返す。
     * </p>
     *
     * @param scale
     *            補正対象となるscale
     * @param paramScale
     *            掛ける倍率。0以下の場合は例外となる。
     * @return scale * paramScale
     */
    private static float getScaledReasonableScaleImpl(float scale,
            float paramScale) {
        // Zero and negative multipliers are rejected here, so every scaled variant throws for
        // them.
        if (paramScale <= 0.0f) {
            throw new IllegalArgumentException(
                    "scale must be greater than 0.");
        }
        // Example: factor 0.5 with multiplier 4.0 gives 2.0.
        return scale * paramScale;
    }

    public static float getScaledReasonableScale(float destDensity,
            float paramScale) {
        float scale = getReasonableScale(destDensity);
        return FrameBufferScaler.getScaledReasonableScaleImpl(scale, paramScale);
    }

    public static float getScaledReasonableScale(DisplayMetrics metrics,
            float paramScale) {
        float scale = getReasonableScale(metrics);
        return FrameBufferScaler.getScaledReasonableScaleImpl(scale, paramScale);
    }

    public static float getScaledReasonableScale(WindowManager wm,
            float paramScale) {
        float scale = getReasonableScale(wm);
        return FrameBufferScaler.getScaledReasonableScaleImpl(scale, paramScale);
    }

    /**
     * Example: density 2.0 gives 0.5 * 65535 = 32767.5.
     */
    public static float getScaledReasonableScale(float destDensity) {
        return getScaledReasonableScale(destDensity, SCALE);
    }

    public static float getScaledReasonableScale(DisplayMetrics metrics) {
        return getScaledReasonableScale(metrics, SCALE);
    }

    public static float getScaledReasonableScale(WindowManager wm) {
        return getScaledReasonableScale(wm, SCALE);
    }
}
