/*
 * Shared static helpers for the chess app's screens. They generate view ids, run code after a
 * view's first layout, and build the common header and the top-right menu dialog. They also append
 * timestamped lines to a cache file, play delayed YoYo animations, and show a fading "start game"
 * overlay. The game-option helpers store each option's checked state in the option row's tag:
 * Boolean true or null. Every getter and toggle in this file reads that tag, so
 * setGameOptionChecked is the only place that should write it.
 */
package jwtc.android.chess.view_helper;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import jwtc.android.chess.R;

/**
 * Stateless apart from the id counter; all members are static, and the nested classes only group
 * constants.
 */
public class AppViewHelper {

    public class VIEW_TAG{
        public static final String GAME_OVERLAY = "GAME_OVERLAY";
    }

    public class RC {
        public static final int GOOGLE_SIGN_IN = 1;
    }

    public class EXTRA {
        public static final String START_GAME_ONLINE = "START_GAME_ONLINE";
        public static final String OPTION_REQUEST = "OPTION_REQUEST";
        public static final int OPTION_REQUEST_NEWGAME = 1;
        public static final int OPTION_REQUEST_NEWGAME_960 = 2;
    }

    /**
     * Counter for the fallback id generator, starting at 1 so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Returns a view id that is unique for this process: the platform's generator from API 17 on,
     * otherwise a lock-free counter kept in the range 1 to 0x00FFFFFF.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (;;) {
                final int result = sNextGeneratedId.get();
                int newValue = result + 1;
                // Wraps past 0x00FFFFFF back to 1: a call that finds the counter at 0x00FFFFFF
                // returns 0x00FFFFFF and leaves 1 for the next caller.
                if (newValue > 0x00FFFFFF)
                    newValue = 1;
                // If another thread moved the counter between get and compareAndSet, the swap
                // fails and the loop retries with the new value, so two callers never receive the
                // same id.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public static final String FIREBASE_MAIN_URL = "https://realtime-db.example";

    public static void setOnViewSizeReady(final View target, final Runnable runnable){
        setOnViewSizeReady(target, runnable, 0);
    }

    /**
     * Runs runnable once, after the target's next layout pass, when its measured size is
     * available; a null target is ignored and the runnable never runs.
     */
    public static void setOnViewSizeReady(final View target, final Runnable runnable, final int delay){
        if(target != null) {
            target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // gets called after layout has been done but before display
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener removes itself on its first call, so later layout passes
                        // don't run the runnable again.
                        target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // A delay of 0 or less posts immediately, queuing the runnable behind the
                    // current layout and draw work rather than running it inside the layout
                    // callback.
                    if(delay > 0){
                        target.postDelayed(runnable, delay);
                    }else{
                        target.post(runnable);
                    }
                }
            });
        }
    }


    /**
     * A resource of 0 leaves that header button untouched, with no image and no click listener.
     * The background image is always loaded, and midText is a drawable resource shown as an image,
     * not a string.
     */
    public static void initCommonHeader(ViewGroup headerLayout, int btnLeftRes, int btnRightRes, int midText, View.OnClickListener leftClick, View.OnClickListener rightClick){
        ImageView bg = headerLayout.findViewById(R.id.common_header_bg);
        ImageUtil.loadImage(bg, R.drawable.gameplay_top);


        if(btnLeftRes != 0) {
            ImageView leftBtn = headerLayout.findViewById(R.id.common_header_left_button);
            ImageUtil.loadImage(leftBtn, btnLeftRes);
            leftBtn.setOnClickListener(leftClick);
        }

        if(btnRightRes != 0) {
            ImageView rightBtn = headerLayout.findViewById(R.id.common_header_right_button);
            ImageUtil.loadImage(rightBtn, btnRightRes);
            rightBtn.setOnClickListener(rightClick);
        }


        ImageView midLabel = headerLayout.findViewById(R.id.common_header_text_img);
        ImageUtil.loadImage(midLabel, midText);
    }

    /**
     * Builds, but does not show, a translucent dialog 250 dp wide, pinned to the top-right corner
     * over a half-dimmed screen. Tapping outside the dialog cancels it, and cancelling dismisses
     * it.
     */
    public static Dialog getCommonMenuDialog(Context context){
        Dialog ret = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        Window window = ret.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Width comes from convertDpToPixel, so on a 480 dpi screen it is 250 × 3 = 750 px; the
        // height follows the content.
        window.setLayout(convertDpToPixel(250), ViewGroup.LayoutParams.WRAP_CONTENT);


        wlp.gravity = Gravity.TOP | Gravity.RIGHT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setDimAmount(.5f);
        }
        window.setAttributes(wlp);
        ret.setContentView(R.layout.jnew_common_menu_dialog);
        ret.setCanceledOnTouchOutside(true);

        ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        return ret;
    }

    /**
     * Converts with the system display metrics rather than a Context's. For example, 250 dp at 320
     * dpi gives 250 × 2 = 500 px, and the result is rounded to the nearest pixel.
     */
    public static int convertDpToPixel(int dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * Appends one line, "<current time>: <body>" ending in CRLF, to the named file in the external
     * cache dir; the file grows on every call. Any IOException is printed and swallowed, so the
     * caller never sees a failure.
     */
    public static void writeCacheFile(Context context, String sFileName, String sBody) {
        try
        {
            File root = context.getExternalCacheDir();
            if (!root.exists())
            {
                root.mkdirs();
            }
            File cacheFile = new File(root, sFileName);
            // The true flag opens the file in append mode, and the finally block closes the writer
            // even if the append throws.
            FileWriter writer = new FileWriter(cacheFile, true);
            try {
                writer.append(Calendar.getInstance().getTime().toString()).append(": ").append(sBody).append("\r\n");
                writer.flush();
            } finally {
                writer.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Hides the view at once, waits animInfo.getWait() milliseconds on a pool thread, then plays
     * the technique on the main thread. The value of getDelay() is used as the animation duration.
     */
    public static void startAnimation(YoyoAnimationInfo animInfo){
        // Alpha is set to 0 before the wait so the view stays invisible until its entrance
        // animation starts.
        animInfo.getView().setAlpha(0);
        new AsyncTask<YoyoAnimationInfo, Void, Void>(){
            // The task's own copy of the info, filled in on the worker thread and read back in
            // onPostExecute on the main thread.
            YoyoAnimationInfo animInfo;

            @Override
            protected Void doInBackground(YoyoAnimationInfo... yoyoAnimationInfo) {
                animInfo = yoyoAnimationInfo[0];
                try {
                    // An interrupt just ends the wait early; the animation still plays.
                    Thread.sleep(animInfo.getWait());
                } catch (InterruptedException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // The listener is attached only when a callback is present.
                if(animInfo.getCallBack() == null) {
                    YoYo.with(animInfo.getTech())
                            .duration(animInfo.getDelay())
                            .playOn(animInfo.getView());
                }else {
                    YoYo.with(animInfo.getTech())
                            .duration(animInfo.getDelay())
                            .withListener(animInfo.getCallBack())
                            .playOn(animInfo.getView());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, animInfo);
    }

    /**
     * Adds a full-screen overlay over rootView, holds it for 800 ms, then fades it out over 1000
     * ms and returns it to the caller.
     */
    public static ViewGroup startOverlayNewGame(ViewGroup rootView, boolean isOnline){
        // Inflating against rootView without attaching gives the overlay that parent's layout
        // params type; they are then replaced with MATCH_PARENT on both axes before the overlay is
        // added.
        final ViewGroup overlayLayout = (ViewGroup) LayoutInflater.from(rootView.getContext()).inflate(R.layout.jnew_common_pre_start_game, rootView, false);
        ViewGroup.LayoutParams newParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayLayout.setLayoutParams(newParam);
        rootView.addView(overlayLayout);

        // Consuming every touch blocks the views underneath while the overlay is visible; once it
        // is made INVISIBLE it no longer receives touches.
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        ImageView banner = overlayLayout.findViewById(R.id.pre_start_game_banner);
        ImageUtil.loadImage(banner, R.drawable.start_title);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.FadeOut).duration(1000).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // After the fade the overlay is hidden and its alpha reset to 1,
                                // so making it VISIBLE again shows it at full opacity.
                                overlayLayout.setVisibility(View.INVISIBLE);
                                overlayLayout.setAlpha(1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }
                ).playOn(overlayLayout);
            }
        }, 800);
        return overlayLayout;
    }

    /**
     * Sets the label and the initial checked state. Only a non-radio option gets a click toggle; a
     * radio option's state is left for the caller to set with setGameOptionChecked.
     */
    public static void initGameOptionChoice(ViewGroup rootView, String label, boolean isRadio, boolean check){
        TextView labelTextView = rootView.findViewById(R.id.label);
        labelTextView.setText(label);

        setGameOptionChecked(rootView, check);
        if(!isRadio) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tag means unchecked, so a click on an unchecked row checks it and a
                    // click on a checked row clears it.
                    setGameOptionChecked((ViewGroup) v, v.getTag() == null);
                }
            });
        }
    }

    public static void initGameOptionChoiceSeekBar(ViewGroup rootView, String label, boolean check, int value){
        TextView labelTextView = rootView.findViewById(R.id.label);
        labelTextView.setText(label);

        setGameOptionChecked(rootView, check);

        SeekBar seekbar = rootView.findViewById(R.id.seekbar);
        // The bar is zero-based: a value of 1 maps to progress 0, and a value of 5 to progress 4.
        seekbar.setProgress(value - 1);
    }


    public static boolean getGameOptionChecked(ViewGroup rootView){
        // A row whose tag was never set counts as unchecked.
        return rootView.getTag() == null ? false : (Boolean)rootView.getTag();
    }

    public static void setGameOptionChecked(ViewGroup rootView, boolean check){
        ImageView checked = rootView.findViewById(R.id.check);
        // The check mark is hidden through alpha, not visibility, so it keeps its space in the row
        // layout.
        checked.setAlpha(check ? 1f : 0f);
        // Stores true or null, never false, which is the invariant that getGameOptionChecked and
        // the toggle rely on.
        rootView.setTag(check ? true : null);
    }

}
