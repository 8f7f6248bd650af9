/*
 * Plays looping ambient tracks chosen from a slide-up panel whose entries come from a server music
 * list, with one bundled entry put in front at index 0. Tapping an entry plays its file from the
 * music folder if it is there. Otherwise the file is downloaded behind a progress dialog, written
 * to the folder, and then played. The settle button stores the current choice (nowUri/nowID) as
 * the confirmed one (preUri/preID). Closing the panel or tapping the background goes back to that
 * confirmed track and its highlight. When the activity is destroyed it posts a visit record with
 * entry time, leave time and duration.
 */
package com.valtaria;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.valtaria.util.AppUtils;
import com.valtaria.util.MusicItem;
import com.valtaria.util.Musics;
import com.valtaria.util.NetworkProgress;
import com.valtaria.util.WebConst;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Meditation extends Activity {


    /**
     * Sent as the last path segment of the visit-record URL built in onDestroy.
     */
    public  static  String PageID = "P_HMC_00027";

    /**
     * A new player is made for each playMusic call and is never reused. stopPlayMusic releases it
     * and sets it to null. It is null before the first playback, after a stop, and after a failed
     * restore in the download failure path.
     */
    private MediaPlayer mediaPlayer;

    /**
     * True only between a start and the next pause or stop. The pause button, onPause, the
     * background listener and the delayed hide runnable all branch on it.
     */
    boolean isPlaying = false;


    /**
     * Worked out once, when the class loads. It ends in a separator, so a track's file name can be
     * appended directly. It is also the base path that isInsideMusicFolder checks against.
     */
    private static final String musicPath = Environment.getExternalStorageDirectory().getPath()+"/ValtaRia/Music/";

    /**
     * Index highlighted when the list is first built, and updated on each tap. With the starting
     * value 6, a list of fewer than seven entries (bundled entry included) starts with nothing
     * highlighted.
     */
    int chosedMusic = 6;

    /**
     * Guards setShowDialog and setHideDialog so each animation runs only when the panel actually
     * changes state.
     */
    boolean dialogIsShow = false;

    /**
     * Confirmed choice. It stays null until settle is pressed, or until the panel is first closed
     * or the background first tapped, which adopt nowUri.
     */
    Uri preUri = null;

    /**
     * File URI of the current choice. The tap listener compares against it to skip a tap on the
     * same track, and close/background compare preUri against it.
     */
    Uri nowUri = null;

    /**
     * Index paired with preUri. It starts at 0, so a download failure before any settle falls back
     * to the bundled entry.
     */
    int preID=0;

    /**
     * Index of the entry most recently tapped. It is set before the download starts, so the
     * failure handler can still find and reset that entry's image.
     */
    int nowID = 0;

    RelativeLayout background,dialog;

    Button closeDialog,pauseMusic,settleMusic;


    ImageView playState,showDialog,backgrounds,goBack;
    //crate the animation
    TranslateAnimation mShowAction, mHiddenAction;

    /**
     * Filled in the same loop as imageUrlList and imageViewList. Index j in all three lists
     * belongs to musicsList.data entry j and to the view whose id is j.
     */
    final List<TextView> textViewList = new ArrayList<>();

    final List<String> imageUrlList = new ArrayList<>();

    final List<ImageView> imageViewList = new ArrayList<>();

    /**
     * Taken from the "params" extra and put into the visit-record URL path as it is.
     */
    String patientID="";

    LinearLayout ScrollArea;

    Musics musicsList;

    /**
     * Entry time, set in onCreate. Its difference from endDate in milliseconds is the reported
     * duration.
     */
    Date curDate;

    Date endDate;

    /**
     * Matched in onRequestPermissionsResult to find the storage request sent by Askpermission.
     */
    public static final int REQUEST_CODE_ASK_WRITE_STORGE = 1;


    /**
     * The window flags are set before setContentView. The list request is sent before the
     * listeners are wired, but its callback runs later and uses the views found here. The panel
     * opens at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //行为全屏模式
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //常亮模式的
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.meditation);

        curDate = new Date(System.currentTimeMillis());

        // If access is already granted, Askpermission creates the folder itself. Otherwise
        // onRequestPermissionsResult creates it after a grant. The mkdirs below ignores its
        // result.
        Askpermission();
        //case the file not exist
        File file = new File(musicPath);
        if(!file.exists())
        {
            file.mkdirs();
        }

        Intent intent = this.getIntent();
        // getStringExtra gives null when the extra is absent, so patientID can become null here.
        if (intent != null) {
            patientID = intent.getStringExtra("params");

        }
        //实例化那个弹出窗口的
        dialog = findViewById(R.id.pop_window);

        pauseMusic = findViewById(R.id.pauseMusic);

        showDialog = findViewById(R.id.showDialog);

        playState = findViewById(R.id.playState);

        background = findViewById(R.id.background);


        goBack = findViewById(R.id.bback);

        closeDialog = findViewById(R.id.close_dialog);

        //实例化总的scrollView对象
        ScrollArea = findViewById(R.id.scroll_area);


        backgrounds = findViewById(R.id.backgrounds);

        settleMusic = findViewById(R.id.settleMusic);

        // The play-state icon and the settle button stay hidden until playMusic first starts a
        // track.
        playState.setVisibility(View.INVISIBLE);

        settleMusic.setVisibility(View.INVISIBLE);

        // The progress indicator stays until the list request either succeeds or fails.
        NetworkProgress.show(this);
        //异步获取音乐列表
        AppUtils.newHttpClient().get(WebConst.getMusicListUrl, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // On failure only a toast appears. No entry views are added, so the panel stays
                // empty.
                Toast.makeText(MainApplication.getAppContext(),"网络连接错误",Toast.LENGTH_SHORT).show();
                NetworkProgress.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // The parsed data list must accept inserts, because the bundled entry is added at
                // index 0.
                NetworkProgress.dismiss();
                Log.d("Meditation","看看返回的数据"+responseString);

                //将json的数据读入到数据中

                musicsList = AppUtils.newGson().fromJson(responseString,Musics.class);

                // The bundled entry is built locally. Its file and image names are joined to the
                // same folder and image base as server entries. Putting it at index 0 shifts every
                // server entry up by one.
                MusicItem musicItem = new MusicItem();

                musicItem.setPicdlUrl("picdlSeawaves.png");
                musicItem.setThemeName("蓝海之韵");
                musicItem.setMusicUrl("seawaves.mp3");
                musicItem.setPicThumUrl("picthumSeawaves.png");
                musicItem.setPicUrl("picSeawaves.png");
                musicItem.setMeditationThemeID("6309673146605640001");


                musicsList.data.add(0,musicItem);

                //开始循环动态控件
                for (int j=0;j<musicsList.data.size();j++){

                    //为控件添加布局参数
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Inflated with no parent, so layout params are set explicitly before the view
                    // is added.
                    final View viewone = LayoutInflater.from(MainApplication.getAppContext()).inflate(R.layout.image_item,null);

                    final TextView txt = viewone.findViewById(R.id.music_text);
                    final ImageView music_image = viewone.findViewById(R.id.music_image);

                    //增加新的控件
                    textViewList.add(txt);
                    //将imageview设置进去
                    imageViewList.add(music_image);
                    //添加图片
                    imageUrlList.add(WebConst.ImageUrl+musicsList.data.get(j).picUrl);

                    //记录图片的序号
                    viewone.setId(j);

                    // The view id set just above is the list index j. Click handling later reads
                    // it back with v.getId().
                    txt.setText(musicsList.data.get(j).themeName);

                    //算出了对象，判断一下文件是否存在
                    //文件不存在-使用暗图模式；用默认存在-使用正常模式
                    File dl = new File(musicPath+musicsList.data.get(j).musicUrl);

                    // The file name checked here is the same musicUrl that downloadMusic writes
                    // to. A track downloaded earlier therefore shows as present on the next visit.
                    if (dl.exists()){

                        ImageLoader.getInstance().displayImage(WebConst.ImageUrl+musicsList.data.get(j).picThumUrl,music_image, AppUtils.getImageOptions());
                        music_image.setBackgroundResource(R.drawable.image_border);
                    }else {
                        ImageLoader.getInstance().displayImage(WebConst.ImageUrl+musicsList.data.get(j).picdlUrl,music_image,AppUtils.getImageOptions());
                        music_image.setBackgroundResource(R.drawable.meditation_image_border_radius_back);

                    }


                    //判断一下那个是缺省的背景图片
                    if(chosedMusic == j){
                        // This runs after the existence check, so the default entry gets the
                        // border even if its file is missing.
                        txt.setTextColor(getResources().getColor(R.color.lakeblue));
                        //设置对应的图片背景
                        music_image.setBackgroundResource(R.drawable.image_border);
                        //设置四边
                        music_image.setPadding(4,4,4,4);


                    }else {

                        txt.setTextColor(getResources().getColor(R.color.whiteColor));

                    }
                    viewone.setLayoutParams(layoutParams);

                    //先做出动态控件
                    //设置响应事件
                    viewone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // v.getId() is the index j given when this view was built, so it
                            // indexes data and all three lists directly.
                            chosedMusic = v.getId();

                            // The full background picture changes at once, before it is known
                            // whether the file exists or the download will succeed.
                            ImageLoader.getInstance().displayImage(WebConst.ImageUrl+musicsList.data.get(v.getId()).picUrl,backgrounds,AppUtils.getImageOptions());



                            //找一下整个的对象

                            for (int i=0;i<textViewList.size();i++)
                            {
                                // Only the tapped index is coloured, so exactly one title is
                                // highlighted after the loop.
                                if(i!=v.getId())
                                {
                                    textViewList.get(i).setTextColor(getResources().getColor(R.color.whiteColor));
                                }else {

                                    textViewList.get(i).setTextColor(getResources().getColor(R.color.lakeblue));
                                }
                            }


                            //字段 发生了变化，循环整个的序列，
                            for (int i=0;i<textViewList.size();i++)
                            {
                                if(i!=v.getId())
                                {
                                    imageViewList.get(i).setPadding(0,0,0,0);

                                }else {


                                    // music_image is the tapped entry's own image, captured by
                                    // this listener, and equals imageViewList.get(v.getId()).
                                    // Other entries keep their background resource, but their
                                    // padding drops to 0.
                                    music_image.setBackgroundResource(R.drawable.image_border);

                                    imageViewList.get(i).setPadding(4,4,4,4);

                                }
                            }

                            // Set before the play-or-download branch. On a download, nowID already
                            // points at the new entry while nowUri still points at the old track
                            // until the write finishes.
                            nowID = v.getId();

                            //开始设置音乐播放的部分
                            String tempUri = musicPath+musicsList.data.get(v.getId()).musicUrl;
                            Log.d("查看播放的文件名",tempUri);

                            File tempfile = new File(tempUri);

                            // Uri.fromFile gives a file URI. When nowUri is null, equals returns
                            // false, so the first tap always goes on.
                            Uri nowuri = Uri.fromFile(tempfile);

                            // Tapping the track already chosen leaves it playing as it is.
                            if (!nowuri.equals(nowUri)){

                                //判断文件是否存在，如果存在直接播放，否则需要进入下载队列
                                if (tempfile.exists()){

                                    //设置新的uri
                                    stopPlayMusic();

                                    // nowUri is assigned before playMusic, because playMusic only
                                    // fills it in when it is null.
                                    nowUri = nowuri;
                                    playMusic(nowuri);


                                }else {

                                    // The old track stops, so it doesn't play under the progress
                                    // dialog. If the download fails, the failure handler restores
                                    // the confirmed track without starting it.
                                    stopPlayMusic();
                                    //回复原来的状态
                                    ImageLoader.getInstance().displayImage(WebConst.ImageUrl+musicsList.data.get(v.getId()).picThumUrl,music_image,AppUtils.getImageOptions());
                                    // The entry is switched to its downloaded look before the
                                    // download runs. The failure handler reverts it to the
                                    // picdlUrl picture.
                                    music_image.setBackgroundResource(R.drawable.image_border);
                                    //下载音乐文件
                                    downloadMusic(musicsList.data.get(v.getId()).musicUrl);
                                }
                            }
                        }

                    });

                    // Views are appended in index order, so child order matches their ids.
                    ScrollArea.addView(viewone);

                }


            }
        });

        //创建平移动画
        mShowAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF,0.0F, TranslateAnimation.RELATIVE_TO_SELF, 1.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        // Slides from one own-height below its place up into position.
        mShowAction.setDuration(500);

        // Mirror of the show animation: slides down by its own height.
        mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0F, TranslateAnimation.RELATIVE_TO_SELF,0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 1.0F);
        mHiddenAction.setDuration(500);

        // finish leads to onPause and onDestroy, which release the player and post the visit
        // record.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭当前的activity
                finish();
            }
        });


        //创建点击事件
        pauseMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pause branch only pauses, so the same player can resume later. A stopped
                // player is null and is not resumed here.
                if(isPlaying){
                    //暂停播放，重置按钮Button的状态
                    mediaPlayer.pause();
                    isPlaying=false;
                    //重置状态
                    playState.setImageResource(R.drawable.playmusic);

                    showPlayButton();
                }else if (mediaPlayer != null) {

                    // With no player yet, or none left after a stop, the tap does nothing.
                    // Index 0 is the bundled entry, so its background comes from a drawable. Other
                    // entries load their full picture by index.
                    if (nowID ==0){

                        backgrounds.setImageResource(R.drawable.picseawaves);

                    }else {

                        //将背景换成缺省的路径
                        ImageLoader.getInstance().displayImage(imageUrlList.get(nowID),backgrounds,AppUtils.getImageOptions());
                    }


                    // Resumes a paused player, or starts the prepared but unstarted player left by
                    // the download failure path.
                    mediaPlayer.start();
                    //设置循环播放
                    mediaPlayer.setLooping(true);

                    isPlaying=true;
                    playState.setImageResource(R.drawable.pausemusic);

                    hidePlayButton();
                }
            }
        });

        // Stores the current choice as the confirmed one. Later closes and background taps return
        // to it.
        settleMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preUri = nowUri;

                preID = nowID;

                setHideDialog();
            }
        });

        showDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setShowDialog();
            }
        });

        //关闭的窗口按钮
        closeDialog.setOnClickListener(new View.OnClickListener() {
            // Three cases. With no confirmed choice, the current one is adopted. If the current
            // choice matches the confirmed one, only preID is synced. Otherwise the confirmed
            // track restarts and is highlighted again. Example: settle on entry 2, reopen the
            // panel, tap entry 4 (it plays), then close. Entry 4 stops, entry 2's file plays, and
            // title 2 turns lake blue.
            @Override
            public void onClick(View v) {
                //这里就比较复杂，进入这个方法之后,因为前面的方法已经播放了音乐，(下载成功的话)，所以需要进行比较，是否和之前的uri相同呢！
                if(preUri == null){
                    //如果preuri是null的话，说明还没有保存过，那就设置默认的值
                    preUri = nowUri;
                    preID = nowID;
                }else{

                    // preUri is non-null here, so a null nowUri simply compares as different.
                    if(preUri.equals(nowUri)){

                        preID = nowID;
                    }else {

                        stopPlayMusic();

                        // playMusic leaves nowUri alone when it is already set, so it is assigned
                        // on the next line.
                        playMusic(preUri);
                        //改变播放器的uri为预设状态

                        nowUri = preUri;
                        //改变窗口外显示的信息 , 对应uri对应的idTextView变色

                        Log.d("查看preID",String.valueOf(preID));

                        for (int j=0;j<textViewList.size();j++){

                            if(j!=preID){
                                //对应的id取消颜色
                                textViewList.get(j).setTextColor(getResources().getColor(R.color.whiteColor));
                                //将imageView的边框取消
                                imageViewList.get(j).setPadding(0,0,0,0);

                            }else {

                                Log.d("查看有没有执行方法",String.valueOf(j));

                                //对应的id恢复颜色
                                textViewList.get(j).setTextColor(getResources().getColor(R.color.lakeblue));
                                //将对应的全景图

                                if (preID ==0){
                                    // Index 0 is the bundled entry, so its background comes from a
                                    // drawable rather than a loaded URL.
                                    backgrounds.setImageResource(R.drawable.picseawaves);


                                }else{

                                    ImageLoader.getInstance().displayImage(imageUrlList.get(j),backgrounds,AppUtils.getImageOptions());

                                }

                                //设置选中的边框
                                imageViewList.get(j).setBackgroundResource(R.drawable.image_border);
                                //设置勾线--因为点击了对应的播放图标
                                imageViewList.get(j).setPadding(4,4,4,4);
                                //修改preUri对应的view的 样式
                            }
                        }

                        // Keeps nowID equal to preID, so a later tap compares against the restored
                        // track.
                        nowID = preID;
                    }
                }

                setHideDialog();
            }
        });

        //背景点击事件
        background.setOnClickListener(new View.OnClickListener() {
            // The panel is hidden first, and only if it was shown. The revert below runs whether
            // the panel was open or not.
            @Override
            public void onClick(View v) {

                setHideDialog();

                //这里就比较复杂，进入这个方法之后,因为前面的方法已经播放了音乐，(下载成功的话)，所以需要进行比较，是否和之前的uri相同呢！
                if(preUri == null){
                    //如果preuri是null的话，说明还没有保存过，那就设置默认的值
                    preUri = nowUri;
                    preID = nowID;
                }else{

                    //这里要变化一下,如果和当前的播放页面一样且没有暂停的话，不做任何的操作，
                    if(preUri.equals(nowUri)){

                        //不做任何处理,继续播放
                    }else{

                        // Same rollback as the close button, but this loop leaves the entry
                        // background resources as they are.
                        stopPlayMusic();
                        //改变播放器的uri为预设状态
                        nowUri = preUri;
                        //改變播放音乐，用预设的值去替换
                        playMusic(preUri);
                        //改变窗口外显示的信息 , 对应uri对应的id TextView变色
                        for (int j=0;j<textViewList.size();j++){

                            if(j!=preID){
                                //对应的id取消颜色
                                textViewList.get(j).setTextColor(getResources().getColor(R.color.whiteColor));
                                //将imageView的边框取消
                                imageViewList.get(j).setPadding(0,0,0,0);

                            }else {

                                //对应的id恢复颜色
                                textViewList.get(j).setTextColor(getResources().getColor(R.color.lakeblue));
                                //将对应的全景图
                                ImageLoader.getInstance().displayImage(imageUrlList.get(j),backgrounds,AppUtils.getImageOptions());

                                //设置勾线
                                imageViewList.get(j).setPadding(4,4,4,4);
                                //修改preUri对应的view的 样式
                            }
                        }

                        nowID = preID;
                    }
                    //如果已经暂停了，就重制播放的时间-分成播放，不播放
                    showPlayButton();

                    // The button is always shown first. If music is playing, a hide is then
                    // scheduled 3000 ms later.
                    if(isPlaying){

                        hidePlayButton();
                    }



                }


            }
        });

        // The panel opens on entry, so the list is the first thing the user sees.
        setShowDialog();

    }

    /**
     * The animation is started before the panel is made visible, so it slides in rather than
     * appearing.
     */
    protected void setShowDialog(){

        if(!dialogIsShow)
        {
            dialog.startAnimation(mShowAction);
            dialog.setVisibility(View.VISIBLE);
            dialogIsShow=true;
        }
    }


    /**
     * Each call makes a fresh player and does not release the one held before, so callers stop the
     * previous player first. On any exception the stack trace is printed, isPlaying and the icons
     * stay unchanged, and mediaPlayer keeps the new, unstarted player.
     */
    protected void playMusic(Uri uri)
    {
        try {
            //设置一个全局的save 确保每次按下不信的音乐后，下次启动前把第一个选中状态的音乐uri 锁起来 -- 这里采取了一个新的方式，就是每次执行下一个播放的方法就重置记录，

            if (nowUri == null){

                // nowUri is filled in only when unset, so callers that set it themselves are not
                // overridden.
                nowUri = uri;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(MainApplication.getAppContext(), uri);
            // prepare runs synchronously on the calling thread before start.
            mediaPlayer.prepare();
            mediaPlayer.start();

            //设置循环播放
            mediaPlayer.setLooping(true);

            isPlaying = true;
            playState.setImageResource(R.drawable.pausemusic);
            hidePlayButton();
            //图片更新

            playState.setVisibility(View.VISIBLE);

            // The settle button becomes visible after the first successful start, and this class
            // never hides it again.
            settleMusic.setVisibility(View.VISIBLE);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * After this call the old player is released, no player is referenced, isPlaying is false, and
     * the button shows the play icon.
     */
    protected void stopPlayMusic()
    {
        if (mediaPlayer!=null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer =null;
        isPlaying = false;
        showPlayButton();
        playState.setImageResource(R.drawable.playmusic);
    }

    //隐藏播放按钮-部分利用了消息机制
    protected void hidePlayButton()
    {
        // The button hides 3000 ms after a call made while playing. Each call posts its own
        // runnable, which hides the button only if the music is still playing then.
        if (isPlaying == true)
        {
            try {

                //延迟3秒隐藏播放按钮
                Handler handler = new Handler();
                //创建新的runnable，重写run方法
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (isPlaying) {
                            playState.setVisibility(View.INVISIBLE);
                        }

                    }
                };

                handler.postDelayed(runnable, 3000);

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected void showPlayButton()
    {
        playState.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the panel's layout space while it is hidden.
     */
    protected void setHideDialog(){


        if(dialogIsShow)
        {
            dialog.startAnimation(mHiddenAction);
            dialog.setVisibility(View.INVISIBLE);
            dialogIsShow = false;
        }

    }

    //点击下载
    protected void downloadMusic(final String musicUrl){

      //创建弹出的窗口

        final Dialog dialog = new Dialog(Meditation.this,R.style.Dialog_Fullscreen);

        // This local Dialog shadows the panel field of the same name inside this method and its
        // callbacks.
        dialog.setContentView(R.layout.progress_layout);

        final CircleProgressBar circleProgressBar = dialog.findViewById(R.id.progress_bar);

        //全屏显示
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Not cancellable, so Back cannot close the dialog while a download is running. The dialog
        // is closed only in onSuccess or onFailure.
        dialog.setCancelable(false);

        circleProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.lakeblue));

        // The play-state icon is hidden during the download. Both result callbacks show it again.
        playState.setVisibility(View.INVISIBLE);

       dialog.show();

       dialog.setCancelable(false);

       // Server file URL: MusicUrl joined with the same file name that will be written locally.
       final String musicUrls = WebConst.MusicUrl+musicUrl;

       //设置头部类型为接受所有可能的类型

        String[]contentTypes = new String[]{".*"};

        Toast.makeText(MainApplication.getAppContext(),"音乐开始下载，请稍后",Toast.LENGTH_SHORT).show();

        //异步下载
        AppUtils.newHttpClient().get(musicUrls, new BinaryHttpResponseHandler(contentTypes) {


            // Converts bytes into a whole percentage. Example: 512000 of 2048000 bytes gives 0.25
            // × 100, so 25.
            @Override
            public void onProgress(long bytesWritten, long totalSize) {

                //刷新Dialog的下载进度
               circleProgressBar.setProgress((int)(bytesWritten*1.0/totalSize*100));
                super.onProgress(bytesWritten,totalSize);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                // The dialog is closed before the file is written. A write failure after this
                // point is printed and the partial file removed, so the next tap downloads again.
                playState.setVisibility(View.VISIBLE);

                //关闭下载窗口
                dialog.dismiss();

                // Same folder-plus-name path that the list builder checks for existence.
                final String Path = musicPath+musicUrl;

                File dl = new File(Path);

                FileOutputStream fos = null;
                try {
                    // Guards against a musicUrl that resolves outside the music folder, for
                    // example through "..", before anything is written.
                    if (!isInsideMusicFolder(dl)) {
                        throw new IOException("Music file outside music folder: " + musicUrl);
                    }
                    // Opening the stream creates the file or overwrites an existing one.
                    fos = new FileOutputStream(dl);
                    fos.write(binaryData);

                    // The stream is closed before playback, so the player reads the complete file.
                    fos.close();

                    Uri uris = Uri.fromFile(dl);

                    // nowUri now points at the downloaded file, so close and background compare
                    // preUri against it.
                    nowUri = uris;
                    playMusic(uris);


                } catch (IOException e) {
                    e.printStackTrace();
                    // fos is null when the folder check failed or the stream never opened. In that
                    // case nothing was written and nothing is deleted.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                        dl.delete();
                    }
                }

            }

            // Runs on any non-success result. At this point nowID is still the tapped entry, so
            // its image is reset before nowID rolls back to preID.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                //下载失败,需要直接跳转到preUri和preID的位置

                playState.setVisibility(View.VISIBLE);

                Toast.makeText(MainApplication.getAppContext(),"下载失败，请稍后重试",Toast.LENGTH_SHORT).show();

                dialog.dismiss();

                //这里需要将留在队列里面的imageView切换到之前的图片，将ImageView利用Id进行修改

                ImageLoader.getInstance().displayImage(WebConst.ImageUrl+musicsList.data.get(nowID).picdlUrl,imageViewList.get(nowID),AppUtils.getImageOptions());

                //更改ID至preID

                nowID = preID;
                // Before any settle, preUri may still be null. The player restore below then fails
                // as its comment describes.
                nowUri = preUri;

                //然后循环变色,修改

                for (int j=0;j<textViewList.size();j++){

                    if(j!=preID){
                        //对应的id取消颜色
                        textViewList.get(j).setTextColor(getResources().getColor(R.color.whiteColor));
                        //将imageView的边框取消
                        imageViewList.get(j).setPadding(0,0,0,0);

                    }else {

                        //对应的id恢复颜色
                        textViewList.get(j).setTextColor(getResources().getColor(R.color.lakeblue));

                        //设置选中的边框
                        imageViewList.get(j).setBackgroundResource(R.drawable.image_border);
                        //设置勾线--因为点击了对应的播放图标
                        imageViewList.get(j).setPadding(4,4,4,4);
                        //修改preUri对应的view的 样式
                    }
                }

                // Loads the background by preID from imageUrlList, the list filled in the same
                // order as the entries.
                ImageLoader.getInstance().displayImage(imageUrlList.get(preID),backgrounds,AppUtils.getImageOptions());

                // 把播放的音乐参数也重置了

                try{
                    // The player is prepared with the restored URI but not started, so the pause
                    // button can resume it. If nowUri is null, setDataSource throws, and the
                    // unprepared player is released so the pause button finds none.
                    mediaPlayer = null;
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(Meditation.this, nowUri);
                    mediaPlayer.prepare();

                }catch (Exception e){
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            }
        });

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so a sibling folder doesn't pass the prefix test: ".../ValtaRia/Music2/a.mp3" does not
     * start with ".../ValtaRia/Music/".
     */
    private static boolean isInsideMusicFolder(File file) throws IOException {
        String base = new File(musicPath).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Only logs. Paused music is not resumed here, so the user resumes it with the pause button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("重新进入了APP","打印一下");
    }

    /**
     * The player is released before the visit record is built. The record request runs on its own
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

        }
        //离开界面的时候
        String inTime = AppUtils.getNowFormatTime(curDate);

        endDate = new Date(System.currentTimeMillis());


        // Milliseconds between onCreate and onDestroy. Example: 1000000 at entry and 1330000 at
        // leave gives 330000.
        long duration = endDate.getTime() - curDate.getTime();
        String outTime = AppUtils.getNowFormatTime(endDate);
        String versionName = AppUtils.getVerName(this);

        // Built by plain concatenation, with patientID, versionName and PageID inserted as
        // unescaped path segments.
        String URL = WebConst.KNOWLEDGE_URL + "/user/"+patientID+"/product/iMoodC/"+"platform/android/version/"+versionName+"/page/"+PageID;
        //发送页面统计请求
        Log.d("AppUtil","进入了统计方法访问地址==="+URL);
        // Sent as form parameters alongside the path-based identifiers.
        RequestParams params = new RequestParams();
        params.add("inTime",inTime);
        params.add("outTime",outTime);
        params.add("duration",String.valueOf(duration));
        params.add("pageRemark","冥想Android页面");
        params.add("source","WANLINGER");

        //异步post获取返回的信息
        AppUtils.newHttpClient().post(URL ,params,new TextHttpResponseHandler() {
            // Failures are only logged, with no retry. No UI is touched, since the activity is
            // already destroyed.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("AppUtils","发送统计失败"+responseString);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("AppUtils","发送统计访问成功"+responseString);
            }
        });
    }

    /**
     * Pauses without releasing, so the pause button can resume. Clearing isPlaying also stops any
     * pending hide runnable from hiding the button.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer!=null&&isPlaying){

            mediaPlayer.pause();
            isPlaying=false;
            //重制状态
            playState.setImageResource(R.drawable.playmusic);

            showPlayButton();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_WRITE_STORGE:
                // Index 0 is WRITE_EXTERNAL_STORAGE, since Askpermission lists it first. A denial
                // closes the activity.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    try{
                        File file = new File(musicPath);
                        if(!file.exists()){
                            //判断文件是否存在，如果不存在就新建
                            file.mkdirs();
                        }
                    }catch (Exception ex){
                        Log.d("创建文件夹失败",ex.toString());
                    }
                } else {
                    Toast.makeText(this, "文件读写权限被拒绝，请先授予权限！", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //判断一下 是否需要询问权限
    public void Askpermission(){

        // Only the write permission is checked. When it is missing, both write and read are
        // requested together under REQUEST_CODE_ASK_WRITE_STORGE.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.d("查看权限情况",String.valueOf(hasWriteStoragePermission));

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_WRITE_STORGE);

        }else{

            //请求已经同意的话。直接进行创建--创建流程重复

            try{
                File file = new File(musicPath);
                if(!file.exists()){
                    //判断文件是否存在，如果不存在就新建
                    file.mkdirs();
                }
            }catch (Exception ex){
                Log.d("创建文件夹失败",ex.toString());
            }
        }




    }


}
