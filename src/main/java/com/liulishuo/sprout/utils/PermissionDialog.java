/*
 * A dialog built from the permission_dialog layout, configured by chained with-methods that set
 * its title, message and the text of its single negative button. The constructor binds the three
 * TextViews, so every setter can be called right after create. Clicking the button asks the
 * listener whether to keep the dialog open, then records the click with two analytics trackers.
 */
package com.liulishuo.sprout.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.sprout.R;
import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

public class PermissionDialog extends Dialog {

    private PermissionDialogClickListener clickListener;
    private TextView titleView;
    private TextView contentView;
    private TextView negativeView;

    private PermissionDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    private void initView() {
        setContentView(R.layout.permission_dialog);
        bindViews();
        // The listener returns true to keep the dialog showing; with no listener set, the click
        // does not dismiss it.
        negativeView.setOnClickListener(v -> {
            if (clickListener != null) {
                // isPositive is always false, since this is the only button wired up.
                if (!clickListener.onButtonClick(false, v)) {
                    dismiss();
                }
            }
            HookActionEvent.INSTANCE.trackViewClick(v);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    private void bindViews() {
        titleView = findViewById(R.id.title_tv);
        contentView = findViewById(R.id.content_tv);
        negativeView = findViewById(R.id.negative_tv);
    }


    public static PermissionDialog create(Context context) {
        // Theme 0 makes Dialog use the context's default dialog theme.
        return new PermissionDialog(context, 0);
    }


    public PermissionDialog withCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    public PermissionDialog withTitleRes(int titleRes) {
        titleView.setText(titleRes);
        // Shows the title view whenever a title is set, here and in withTitle.
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public PermissionDialog withTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public PermissionDialog withContentRes(int contentRes) {
        contentView.setText(contentRes);
        return this;
    }

    public PermissionDialog withContent(CharSequence content) {
        contentView.setText(content);
        return this;
    }

    public PermissionDialog withNegativeRes(int res) {
        negativeView.setText(res);
        return this;
    }


    public PermissionDialog withNegative(CharSequence negative) {
        negativeView.setText(negative);
        return this;
    }

    public PermissionDialog withClickListener(PermissionDialogClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface PermissionDialogClickListener {
        boolean onButtonClick(boolean isPositive, View view);
    }
}
