/*
 * A bottom-sheet activity that reads a JSON "data" extra, shows its title and content, and offers
 * five share targets in a grid. Picking a target hands the parsed ShareContent to a QQ, WeChat or
 * Weibo helper, each created on first use, after checking that the target app is installed. The
 * isClosing flag turns closing into two steps: the first tap, back press or share starts the
 * slide-out animation, and the next one, or a return to the foreground, finishes the activity.
 * WeChat results come back through a registered broadcast, while QQ and Weibo results are
 * forwarded from onActivityResult and onNewIntent. onDestroy releases every helper and unregisters
 * the receiver.
 */
package com.obtavan.auction.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.PushAgent;
import com.obtavan.auction.R;
import com.obtavan.auction.adapter.ShareAdapter;
import com.obtavan.auction.share.AnimLayout;
import com.obtavan.auction.share.ShareContent;
import com.obtavan.auction.share.QqShareHelper;
import com.obtavan.auction.share.WeiboShareHandler;
import com.obtavan.auction.share.WeChatShareHelper;
import com.obtavan.auction.statistics.EventTracker;
import com.obtavan.auction.web.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareActivity extends Activity {
    //WeChat result broadcast receiver action
    public static final String ACTION_WEIXIN_SHARE="ACTION.WEIXIN_SHARE";

    //share type
    public static final int TYPE_WECHAT_FRIEND=1; //wechat friend
    public static final int TYPE_WECHAT_MOMENTS=2; //moments
    public static final int TYPE_QQ_FRIEND=3; //qq friend
    public static final int TYPE_QZONE=4; //qq zone
    public static final int TYPE_WEIBO=5; //weibo

    //tip text view
    private TextView ruleText;
    private TextView titleText;
    private TextView contentText;
    private GridView shareGrid;

    //share content parsed from the intent data
    private ShareContent shareDataHelper;
    //share helpers for QQ, WeChat and Weibo
    private QqShareHelper qqShareHandler;
    private WeChatShareHelper wxShareHandler;
    private WeiboShareHandler weiboShareHandler;

    private AnimLayout shareLayout;
    /**
     * These flags are set only by checkInstalledApps and are never reset to false.
     */
    public boolean qqInstalled=false;
    public boolean wxInstalled=false;
    public boolean weiboInstalled=false;
    /**
     * Blocks a second share request while a share call is in progress; each shareTo method sets it
     * back to true as its first step.
     */
    private boolean canShare = true;
    /**
     * Records the last WeChat target so the result broadcast can log the event for friends or for
     * moments.
     */
    private boolean shareToMoments=true;

    /**
     * Once true, the next close request, back press, tap or onResume finishes the activity at once
     * instead of animating again.
     */
    private boolean isClosing = false;
    /**
     * The order of this list must match the grid positions that onShareTypeSelected switches on (0
     * to 4).
     */
    private ArrayList<Integer> shareTypes=new ArrayList<>();
    /**
     * Remains null when the intent has no data; the rule click listener checks it with
     * TextUtils.isEmpty, which accepts null.
     */
    private String ruleUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        PushAgent.getInstance(this).onAppStart();

        // The window is resized after setContentView and anchored at the bottom, so the share
        // layout can slide in from the bottom edge.
        Window dialogWindow=getWindow();
        WindowManager.LayoutParams attr=dialogWindow.getAttributes();
        attr.width = FrameLayout.LayoutParams.MATCH_PARENT;
        attr.height = FrameLayout.LayoutParams.MATCH_PARENT;
        attr.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(attr);

        // The order matters: the views must exist before loadShareData writes text into them and
        // before listeners and the adapter are attached.
        initViews();
        loadShareData();
        bindListeners();
        setupShareGrid();

        // register the broadcast listener for the wechat result
        IntentFilter filter=new IntentFilter(ACTION_WEIXIN_SHARE);
        registerReceiver(shareResultReceiver,filter);
    }

    private void initViews(){
        shareLayout=findViewById(R.id.auction_share_layout);
        ruleText=findViewById(R.id.auction_share_rule);
        titleText=findViewById(R.id.auction_share_title);
        contentText=findViewById(R.id.auction_share_content);
        shareGrid=findViewById(R.id.auction_share_grid);

        // Underlines the rule link by setting the paint flags directly rather than using styled
        // text.
        ruleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        ruleText.getPaint().setAntiAlias(true);

        shareLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.auction_share_bottom_in));
    }

    private void loadShareData(){
        // The helper is created even when the data is empty, so the share helpers always receive a
        // non-null ShareContent.
        shareDataHelper=new ShareContent(this);
        String data=getIntent().getStringExtra("data");
        try{
            if(!TextUtils.isEmpty(data)){
                shareDataHelper.parseJson(data);

                // The JSON is parsed a second time here only to fill the labels; a missing or
                // empty field falls back to a string resource.
                JSONObject json = new JSONObject(data);
                String title = json.has("title")?json.getString("title"):"";
                String content = json.has("content")?json.getString("content"):"";
                ruleUrl = json.has("ruleUrl")?json.getString("ruleUrl"):"";

                if(TextUtils.isEmpty(title)){
                    titleText.setText(R.string.app_name);
                }else{
                    titleText.setText(title);
                }
                if(TextUtils.isEmpty(content)){
                    contentText.setText(R.string.auction_share_content);
                }else{
                    contentText.setText(content);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    private void bindListeners(){
        //touch to close the share dialog
        shareLayout.setOnTouchListener((view,motionEvent)->{
            switch(motionEvent.getAction()){
                case MotionEvent.ACTION_UP:
                    if(isClosing){
                        finish();
                    }else if(shareLayout!=null){
                        isClosing=true;
                        shareLayout.startCloseAnimation(R.anim.auction_share_bottom_out,true);
                    }
                    break;
            }
            return true;
        });

        ruleText.setOnClickListener(view->{
            if(!TextUtils.isEmpty(ruleUrl)){
                Intent intent=new Intent(this,WebActivity.class);
                intent.putExtra("url",ruleUrl);
                intent.putExtra("from",6);
                startActivity(intent);
            }
        });
    }

    private void setupShareGrid(){
        shareTypes.add(TYPE_WECHAT_FRIEND);
        shareTypes.add(TYPE_WECHAT_MOMENTS);
        shareTypes.add(TYPE_QQ_FRIEND);
        shareTypes.add(TYPE_QZONE);
        shareTypes.add(TYPE_WEIBO);

        checkInstalledApps();
        ShareAdapter shareAdapter=new ShareAdapter(this,shareTypes);
        shareGrid.setAdapter(shareAdapter);
        shareGrid.setOnItemClickListener(new ShareItemClickListener());
    }

    /*
    check the installed apps
     */
    public void checkInstalledApps(){
        PackageManager packageManager=getPackageManager();
        List<PackageInfo> packages=packageManager.getInstalledPackages(0);
        if(packages!=null){
            for(int i=0;i<packages.size();i++){
                String s=packages.get(i).packageName;
                if(s.equals("com.tencent.mm")){
                    wxInstalled=true;
                }
                if(s.equals("com.tencent.mobileqq")){
                    qqInstalled=true;
                }
                if(s.equals("com.sina.weibo")){
                    weiboInstalled=true;
                }
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // After a share has started the close animation and another app has taken the foreground,
        // coming back finishes the sheet instead of showing it again.
        if(isClosing){
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwarded only if a Weibo share was started, which is when the helper exists.
        if(weiboShareHandler!=null){
            weiboShareHandler.handleNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed(){
        if(isClosing){
            finish();
        }else if(shareLayout!=null){
			isClosing=true;
            shareLayout.startCloseAnimation(R.anim.auction_share_bottom_out,true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands results to the QQ helper only; super is not called.
        if(qqShareHandler!=null){
            qqShareHandler.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onDestroy() {
        if(shareLayout!=null){
            shareLayout.release();
            shareLayout=null;
        }
        if(qqShareHandler!=null){
            qqShareHandler.release();
            qqShareHandler=null;
        }
        if(wxShareHandler!=null){
            wxShareHandler.release();
            wxShareHandler=null;
        }
        if(weiboShareHandler!=null){
            weiboShareHandler.release();
            weiboShareHandler=null;
        }
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(shareResultReceiver);
        super.onDestroy();
    }

    // 分享选择
    private void onShareTypeSelected(int gridIndex){
        switch (gridIndex){
            case 0:// 微信好友
                if (this.canShare) {
                    this.canShare = false;
                    shareToWeChat(false);
                    EventTracker.onEvent("100118", "分享选择微信好友", "");
                }
                break;
            case 1:// 微信朋友圈
                if (this.canShare) {
                    this.canShare = false;
                    shareToWeChat(true);
                    EventTracker.onEvent("100126", "分享选择朋友圈", "");
                }
                break;
            case 2:// QQ好友
                if (this.canShare) {
                    this.canShare = false;
                    shareToQQ(0);
                    EventTracker.onEvent("100122", "分享选择QQ好友", "");
                }
                break;
            case 3:// QQ空间
                if (this.canShare) {
                    this.canShare = false;
                    shareToQQ(1);
                    EventTracker.onEvent("100130", "分享选择QQ空间", "");
                }
                break;
            case 4:// 微博
                if (this.canShare) {
                    this.canShare = false;
                    shareToWeibo();
                    EventTracker.onEvent("100134", "分享选择微博", "");
                }
                break;
        }
    }

	// share to QQ friends (0) or Qzone (1)
    private void shareToQQ(int type){
        // Because canShare is restored here, a later tap can start another share, for example
        // after the "install first" toast.
        canShare=true;
        if(!qqInstalled){
            Toast.makeText(this,"请先安装QQ",Toast.LENGTH_SHORT).show();
        }else{
            // Starts the slide-out animation before the share begins; if the sheet is already
            // closing, this finishes the activity instead.
            closeSheet();
            if(qqShareHandler==null){
                qqShareHandler=new QqShareHelper(this,shareDataHelper);
            }
            qqShareHandler.share(type);
        }
    }

    // share to the WeChat
    private void shareToWeChat(boolean toMoments){
        canShare=true;
        // Set before the install check, so it holds the latest choice even when WeChat is missing.
        shareToMoments=toMoments;
        if(!wxInstalled){
            Toast.makeText(this,"请先安装微信",Toast.LENGTH_SHORT).show();
        }else{
            closeSheet();
            if(wxShareHandler==null){
                wxShareHandler=new WeChatShareHelper(this,shareDataHelper);
            }
            wxShareHandler.shareToWeChat(toMoments);
        }
    }

    // share to weibo
    private void shareToWeibo(){
        canShare=true;
        if(!weiboInstalled){
            Toast.makeText(this,"请先安装微博",Toast.LENGTH_SHORT).show();
        }else{
            closeSheet();
            if(weiboShareHandler==null){
                weiboShareHandler=new WeiboShareHandler(this,shareDataHelper);
            }
            weiboShareHandler.share();
        }
    }

    /**
     * Differs from the touch and back-press close paths only in passing false as the second
     * argument to startCloseAnimation.
     */
    public void closeSheet(){
        if(isClosing){
            finish();
        }else if(shareLayout!=null){
            isClosing=true;
            shareLayout.startCloseAnimation(R.anim.auction_share_bottom_out,false);
        }
    }

    private class ShareItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            onShareTypeSelected(position);
        }
    }

    // the broadcast for wechat result
    private BroadcastReceiver shareResultReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without errCode counts as 0 and is reported as a success.
            int errCode=intent.getIntExtra("errCode",0);
            switch (errCode){
                case 0:// success
                    Toast.makeText(ShareActivity.this, R.string.auction_share_success,Toast.LENGTH_SHORT).show();
                    if(shareToMoments){
                        EventTracker.onEvent("100127", "朋友圈分享成功", "");
                    }else{
                        EventTracker.onEvent("100119", "微信好友分享成功", "");
                    }
                    break;
                case -2:// user cancelled
                    Toast.makeText(ShareActivity.this, R.string.auction_share_cancel,Toast.LENGTH_SHORT).show();
                    if(shareToMoments){
                        EventTracker.onEvent("100128", "朋友圈分享取消", "");
                    }else{
                        EventTracker.onEvent("100120", "微信好友分享取消", "");
                    }
                    break;
                // Uses its own toast message, but logs the same failure event as the default case.
                case -4:// auth denied
                    Toast.makeText(ShareActivity.this, R.string.auction_auth_failed,Toast.LENGTH_SHORT).show();
                    if(shareToMoments){
                        EventTracker.onEvent("100129", "朋友圈分享失败", "");
                    }else{
                        EventTracker.onEvent("100121", "微信好友分享失败", "");
                    }
                    break;
                default:
                    Toast.makeText(ShareActivity.this,R.string.auction_share_fail,Toast.LENGTH_SHORT).show();
                    if(shareToMoments){
                        EventTracker.onEvent("100129", "朋友圈分享失败", "");
                    }else{
                        EventTracker.onEvent("100121", "微信好友分享失败", "");
                    }
                    break;
            }
            // Every result, success or not, ends the activity.
            finish();
        }
    };
}
