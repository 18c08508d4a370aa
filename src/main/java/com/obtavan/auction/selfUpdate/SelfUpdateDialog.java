/*
 * Shows an update prompt and, on request, tracks the APK download inside the same dialog. Starting
 * the update installs at once if the APK is already on disk; otherwise the dialog switches to its
 * progress view and starts the download service. Progress and finish broadcasts reach
 * progressReceiver, which is registered in onCreate and unregistered in dismiss. A finished
 * download returns to the prompt view and starts the install on success.
 */
package com.obtavan.auction.selfUpdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.log.Logger;
import com.obtavan.auction.R;

public class SelfUpdateDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
    private Context context = null;
    private SelfUpdateInfo updateInfo = null;
    private RelativeLayout contentLayout = null;
    private RelativeLayout downloadLayout = null;
    private TextView contentText = null;
    private Button closeButton = null;
    private TextView nowButton = null;
    private Button bgButton = null;
    private TextView rateText = null;
    private ProgressBar rateBar = null;

    public SelfUpdateDialog(Context context, SelfUpdateInfo info) {
        super(context, R.style.auction_self_update_dialog);
        this.context = context;
        this.updateInfo = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);
        setContentView(R.layout.auction_self_update_dialog);
        contentLayout = findViewById(R.id.auction_update_layout);
        downloadLayout = findViewById(R.id.auction_download_layout);
        // switchLayout treats 0 as the progress view and any other value as the prompt view, so
        // the dialog opens on the prompt.
        switchLayout(1);
        closeButton = findViewById(R.id.auction_self_update_close);
        closeButton.setOnClickListener(this);
        nowButton = findViewById(R.id.auction_self_update_now);
        nowButton.setOnClickListener(this);
        contentText = findViewById(R.id.auction_self_update_content);
        contentText.setText(updateInfo.getContent());
        bgButton = findViewById(R.id.auction_self_update_bg);
        bgButton.setText(R.string.auction_self_update_bg);
        bgButton.setOnClickListener(this);
        rateText = findViewById(R.id.auction_self_update_rate_text);
        rateBar = findViewById(R.id.auction_self_update_rate_bar);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SelfUpdateUtils.ACTION_PROGRESS);
        filter.addAction(SelfUpdateUtils.ACTION_FINISH);
        // The receiver is registered on the context passed in rather than on the dialog, so
        // dismiss must unregister it or it outlives the dialog.
        context.registerReceiver(progressReceiver, filter);
    }

    @Override
    public void dismiss() {
        // Nulling the field keeps a second dismiss from unregistering again, which would throw.
        if(progressReceiver != null) {
            context.unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }

        super.dismiss();
    }

    /**
     * Runs on the main thread, so it updates views directly. EXTRA_DATA holds a percentage int for
     * progress and a success boolean for finish; finish always sets the bar to 100%, even when the
     * download failed.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            Logger.e("Action=" + action);
            if(SelfUpdateUtils.ACTION_PROGRESS.equals(action)) {
                int rate = intent.getIntExtra(SelfUpdateUtils.EXTRA_DATA, 0);
                rateText.setText(rate+"%");
                rateBar.setProgress(rate);
            } else if(SelfUpdateUtils.ACTION_FINISH.equals(action)) {
                boolean result = intent.getBooleanExtra(SelfUpdateUtils.EXTRA_DATA, false);
                rateText.setText("100%");
                rateBar.setProgress(100);
                onDownloadFinished(result);
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.auction_self_update_close) {
            handleCloseClick();
        } else if(id == R.id.auction_self_update_now) {
            startUpdate();
        } else if(id == R.id.auction_self_update_bg) {
            // Only closes the dialog and leaves any started download alone; after dismissal,
            // progress broadcasts are no longer received.
            dismissIfShowing();
        }
    }

    private void dismissIfShowing() {
        if(isShowing()) {
            dismiss();
        }
    }

    private void handleCloseClick() {
        // For a forced update, closing also finishes the host, but only when the dialog was built
        // with an Activity context; the other two policies just dismiss. Any other policy value
        // makes the close button do nothing.
        switch(updateInfo.getPolicy()) {
            case SelfUpdateUtils.POLICY_FORCE_PROMPT:
                //强制更新
                if(context != null && context instanceof Activity) {
                    dismissIfShowing();
                    ((Activity)context).finish();
                }
                break;
            case SelfUpdateUtils.POLICY_PROMPT:
                //推荐更新
                dismissIfShowing();
                break;
            case SelfUpdateUtils.POLICY_SILENT_INSTALL:
                //Push升级
                dismissIfShowing();
                break;
        }
    }

    private void startUpdate() {
        // An APK already on disk is installed without showing progress; otherwise every policy
        // switches to the progress view before the download service starts.
        if(SelfUpdateUtils.isApkDownloaded(updateInfo)) {
            SelfUpdateUtils.startInstallService(updateInfo, true);
        } else {
            switch(updateInfo.getPolicy()) {
                case SelfUpdateUtils.POLICY_FORCE_PROMPT:
                    //强制更新
                    switchLayout(0);
                    break;
                case SelfUpdateUtils.POLICY_PROMPT:
                    //推荐更新
                    switchLayout(0);
                    break;
                case SelfUpdateUtils.POLICY_SILENT_INSTALL:
                    //Push升级
                    switchLayout(0);
                    break;
            }
            SelfUpdateUtils.startDownloadService(updateInfo, true);
        }
    }

    private void onDownloadFinished(boolean result) {
        // Going back to the prompt view lets the user tap the update button again after a failed
        // download.
        switchLayout(1);
        if(result) {
            SelfUpdateUtils.startInstallService(updateInfo, true);
        } else {
            Toast.makeText(context, "连接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for back on both key down and key up consumes it, so back never closes
        // this dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    private void switchLayout(int position) {
        if(position == 0) {
            contentLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.GONE);
        }
    }
}
