/*
 * Finds the real pixel size of an Android Display by probing through reflection, once at
 * construction, for the Display size methods that exist on the running platform. At call time it
 * tries them in a fixed order. The constructor stores either getRealSize(Point) or the
 * getRawWidth/getRawHeight pair, never both. getRealSize falls back to getWidth/getHeight when
 * neither route is stored or the reflective call throws. An instance holds only three final Method
 * references, so one instance can be reused for every call.
 */
package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>
 * Platform依存の処理(Displayクラスで実装され変わりやすい処理)をラップした
 * ユーティリティクラス。
 * </p>
 *
 * Displayクラスのメソッドをリフレクションで探し、実際に利用可能なメソッドだけ実行する。
 */
public class DisplayUtility {

    /**
     * Non-null only when Display declares getRealSize(Point); in that case both raw-size fields
     * stay null.
     */
    private final Method mGetRealSize;

    private final Method mGetRawWidth;

    private final Method mGetRawHeight;

    /**
     * All lookups happen here so getRealSize does no method search per call; SecurityException and
     * NoSuchMethodException are only printed and the method is treated as absent.
     */
    public DisplayUtility() {
        Method getRealSizeTmp = null;
        Method getRawWidthTmp = null;
        Method getRawHeightTmp = null;

        Class<?>[] argsForGetRealSize = {Point.class};
        try {
            getRealSizeTmp =
                    Display.class.getMethod("getRealSize", argsForGetRealSize);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (getRealSizeTmp != null) {
            mGetRealSize = getRealSizeTmp;
            mGetRawWidth = null;
            mGetRawHeight = null;
        } else {
            try {
                // getRawHeight is looked up only if getRawWidth was found, since the first
                // NoSuchMethodException jumps to the catch.
                getRawWidthTmp = Display.class.getMethod("getRawWidth");
                getRawHeightTmp = Display.class.getMethod("getRawHeight");
            } catch (SecurityException e) {
                e.printStackTrace();
                // Both are nulled on failure, so the raw route is usable only when the whole pair
                // was found.
                getRawWidthTmp = null;
                getRawHeightTmp = null;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                getRawWidthTmp = null;
                getRawHeightTmp = null;
            }
            mGetRealSize = null;
            mGetRawWidth = getRawWidthTmp;
            mGetRawHeight = getRawHeightTmp;
        }
    }

    /**
     * <P>
     * Display#getRealSize()の互換実装。
     * </P>
     *
     * 利用可能な場合はPlatformのAPIを使う。Platformで利用可能なAPIが無い場合は
     * Display#getWidth(), Display#getHeight()を使う。
     *
     * @param display
     *            サイズを取得するDisplay
     * @return display サイズ(width, height)のPointクラスを返す。
     */
    public Point getRealSize(Display display) {
        Point rv = null;

        // try getRealSize()
        do {
            if (mGetRealSize == null) {
                break;
            }

            try {
                Point result = new Point(0, 0); // getRealSize()の返り値のクラスPointで
                                                // 初期化
                Object[] args = {result};
                // getRealSize fills the Point passed as its argument; the invoke return value is
                // ignored and the size is read from result.
                mGetRealSize.invoke(display, args);
                rv = result;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } while (false);

        // getRawWidth/Heightを試す。
        do {
            // do/while(false) makes break an early exit; this block runs only when the first route
            // was absent or threw.
            if (rv != null) {
                break;
            }

            if (mGetRawWidth == null) {
                break;
            }

            if (mGetRawHeight == null) {
                break;
            }

            try {
                // invoke boxes the int return value as an Integer, hence the cast and unboxing.
                int width = ((Integer) mGetRawWidth.invoke(display)).intValue();
                int height = ((Integer) mGetRawHeight.invoke(display))
                        .intValue();
                rv = new Point(width, height);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } while (false);

        // Last resort, reached when both reflective routes are absent or failed, so the method
        // never returns null.
        if (rv == null) {
            // getRealSize()もgetRawWidth/Heightも使えないので、
            // getWidth()/getHeight()を使う。
            rv = new Point(display.getWidth(), display.getHeight());
        }

        return rv;
    }

}
