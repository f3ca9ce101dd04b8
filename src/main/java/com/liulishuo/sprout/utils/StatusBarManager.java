/*
 * Switches an Activity's status and navigation bars between four styles: a colored bar above the
 * content, full screen, a transparent status bar with content drawn under it, and transparent
 * status and navigation bars. withActivity must be called first, since every method reads that
 * Activity's window. setBarState undoes the current style before applying the new one. It uses
 * window colors on Lollipop and later, and translucent flags plus an added filler view on KitKat.
 */
package com.liulishuo.sprout.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class StatusBarManager {
    public enum BarState {
        Normal, //不遮挡状态栏
        Full,  //全屏
        Transparency, //状态栏全透明
        TransparencyAll;//状态栏、导航栏全透明
    }


    private BarState barState;
    private View fakeStatusBarView;
    private Activity activity;
    /**
     * Read when Normal is next applied; changing it does not repaint a bar that is already set.
     */
    private int statusBarColor = Color.BLACK;
    private boolean lightStatusBar = false;

    public StatusBarManager withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }


    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public void setBarState(BarState state) {
        // Repeating the current style is a no-op, so nothing is undone and reapplied.
        if (barState == state) return;
        if (barState != null) { // 先恢复之前的样式
            switch (barState) {
                case Normal:
                    applyNormal(false);
                    break;
                case Full:
                    applyFull(false);
                    break;
                case Transparency:
                    // Both transparent styles are undone the same way; passing false for the
                    // navigation bar also clears SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION on Lollipop
                    // and later.
                    applyTransparency(false, false);
                    break;
                case TransparencyAll:
                    applyTransparency(false, false);
                    break;
            }
        }

        switch (state) {
            case Normal:
                applyNormal(true);
                break;
            case Full:
                applyFull(true);
                break;
            case Transparency:
                applyTransparency(true, false);
                break;
            case TransparencyAll:
                applyTransparency(true, true);
                break;
        }

        this.barState = state;
    }


    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and converts it to pixels.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return activity.getResources().getDimensionPixelSize(resourceId);
    }


    private void applyNormal(boolean isApply) {
        if (isApply) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                applyColorLollipop(statusBarColor);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat cannot color the status bar, so the bar is made translucent and a view
                // with its height and color is added to the content frame, drawn at the top.
                applyTransparencyKitKat(true, false);
                if (fakeStatusBarView == null) {
                    fakeStatusBarView = new View(activity);
                    // Created once and reused, so its color is the one set at the first apply.
                    fakeStatusBarView.setBackgroundColor(statusBarColor);
                }

                ViewGroup contentView = activity.findViewById(android.R.id.content);
                ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
                contentView.addView(fakeStatusBarView, layout);


                // Makes the original content pad itself below the translucent status bar instead
                // of sitting under the filler view.
                contentView.getChildAt(0).setFitsSystemWindows(true);
            }
        } else {
            // Only KitKat has something to undo, the filler view and the padding setting; on
            // Lollipop and later, the Normal color stays until another call sets a color.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (fakeStatusBarView != null) {
                        ViewGroup contentView = activity.findViewById(android.R.id.content);
                        contentView.removeView(fakeStatusBarView);
                        contentView.getChildAt(0).setFitsSystemWindows(false);
                    }
                }
            }
        }
    }

    private void applyFull(boolean isApply) {
        if (isApply) {
            clearSystemUiFlags(0);
            // Hides the status and navigation bars; immersive sticky keeps them hidden, and a
            // swipe shows them only briefly.
            addSystemUiFlags(View.SYSTEM_UI_FLAG_FULLSCREEN, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared here; undoing
            // swaps the two back.
            clearWindowFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            addWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            addSystemUiFlags(0);
            clearSystemUiFlags(View.SYSTEM_UI_FLAG_FULLSCREEN, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            addWindowFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            clearWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    private void applyTransparency(boolean state, boolean translucentNavigationBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyTransparencyLollipop(state, translucentNavigationBar);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyTransparencyKitKat(state, translucentNavigationBar);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTransparencyLollipop(boolean state, boolean translucentNavigationBar) {
        if (state) {
            // Lets content lay out under the status bar, whose background the window then draws as
            // transparent.
            addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            addWindowFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            applyColorLollipop(Color.TRANSPARENT);
        } else {
            clearWindowFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            clearSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Runs on both apply and undo, so an undo with false always clears the hide-navigation
        // layout flag.
        if (translucentNavigationBar) {
            addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } else {
            clearSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyTransparencyKitKat(boolean state, boolean translucentNavigationBar) {
        if (state) {
            addWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            clearWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (translucentNavigationBar) {
            addWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            clearWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyColorLollipop(int color) {
        addWindowFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // A set FLAG_TRANSLUCENT_STATUS keeps setStatusBarColor from taking effect, so it is
        // cleared first.
        clearWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(color);
    }


    private void addWindowFlags(int... flags) {
        // Combines the flags with OR and passes them in one call; other flags already on the
        // window stay as they are.
        int result = 0;
        for (int flag : flags) {
            result |= flag;
        }
        activity.getWindow().addFlags(result);
    }

    private void clearWindowFlags(int... flags) {
        int result = 0;
        for (int flag : flags) {
            result |= flag;
        }
        activity.getWindow().clearFlags(result);
    }

    private void addSystemUiFlags(int... flags) {
        // Read-modify-write on the decor view's visibility bits, so flags set elsewhere are kept;
        // passing only 0 just writes the value back.
        int result = activity.getWindow().getDecorView().getSystemUiVisibility();
        for (int flag : flags) {
            result |= flag;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(result);
    }

    private void clearSystemUiFlags(int... flags) {
        int result = activity.getWindow().getDecorView().getSystemUiVisibility();
        for (int flag : flags) {
            result &= ~flag;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(result);
    }

    // 亮色状态栏(黑色状态栏图标)
    public void setLightStatusBar(boolean lightStatusBar) {
        this.lightStatusBar = lightStatusBar;
        // Dark status-bar icons exist only from Marshmallow; on older versions the choice is
        // stored but nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (lightStatusBar) {
                addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                clearSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }


}
