/*
 * Shows centred text toasts, or toasts with an icon placed before the text, building a new Toast
 * on each call and keeping it in a shared static field.
 */
package org.melvetor.danmaku.helper;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Toast工具类
 */
public class ToastUtils {

    /**
     * Holds only the last toast built; every call replaces it and none is reused.
     */
    private static Toast toast = null;
    // 默认Toast显示时间
    public static int LENGTH_SHORT = 0;
    /**
     * Like LENGTH_SHORT above, this holds the value Toast itself uses, 0 for short and 1 for long.
     */
    public static int LENGTH_LONG = 1;

    /**
     * 显示文本Toast
     *
     * @param context
     * @param text
     */
    public static void showTextToast(Context context, CharSequence text, int duration) {
        toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Toast添加图片显示
     *
     * @param context     上下文
     * @param ImageResourceId 图标的ID Eg: R.drawable.ic_launcher
     * @param text        Toast提示的文字
     * @param duration    显示时间
     */
    public static void showImageToast(Context context, int ImageResourceId,
                                      CharSequence text, int duration) {
        toast = Toast.makeText(context, text, duration);
        // Relies on the default toast view being a LinearLayout; making it horizontal and
        // inserting the image at index 0 puts the icon to the left of the text.
        LinearLayout toastView = (LinearLayout) toast.getView();
        toastView.setOrientation(LinearLayout.HORIZONTAL);
        ImageView img = new ImageView(context);
        img.setImageResource(ImageResourceId);
        toastView.addView(img, 0);
        toast.show();
    }

}
