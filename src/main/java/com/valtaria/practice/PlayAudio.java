/*
 * Plays one week's practice audio file, shows that week's text and background, and counts
 * completed listens up to six. onCreate reads the file path and week label from the intent and the
 * patient id from preferences, prepares a MediaPlayer, and then fills the views from stored state.
 * While audio plays, a Timer task copies the player position into the seek bar every 10 ms;
 * dragging the bar pauses those updates and seeks when released. Each completion raises the week's
 * count in the "practiceTime" preferences through checkTimes and posts it to the server.
 * listenMode (text shown or hidden) and scrollMode (collapsed or scrolled) choose which animations
 * run; listenMode is saved per week in onDestroy and restored by setMode.
 */
package com.valtaria.practice;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.valtaria.R;
import com.valtaria.util.AppUtils;
import com.valtaria.util.ConstantText;
import com.valtaria.util.HttpResult;
import com.valtaria.util.MyScrollView;
import com.valtaria.util.WebConst;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PlayAudio extends Activity {

    /**
     * Set to null once released by the back button or onDestroy; the timer task and onPause check
     * for null before touching it.
     */
    private MediaPlayer mMediaPlayer = null;
    private ImageView mPlayButton = null;
    private SeekBar mSoundSeekBar = null;
    private TextView currentPosition;
    private TextView musicDuration;
    private TextView showText;
    private TextView currentLessonText;
    private TextView allLessonsText;
    private TextView practiceTimesText;
    private TextView titleText;
    ImageView goBack;
    private ImageView changeMode;
    /**
     * True from a play tap until pause, completion or onPause; it decides whether the button
     * pauses or starts and which icon is shown.
     */
    boolean isPlay = false;
    String fileName;
    String currentWeek;
    String patientid;
    private Timer mTimer;
    RelativeLayout backgrounds;
    private ScrollView scrollView;
    private TimerTask mTimerTask;
    /**
     * True while the user's finger is on the seek bar, so the timer task does not move the thumb
     * out from under the drag.
     */
    private boolean isChanging = false;
    /**
     * 1 means the text area is on screen and 2 means it has been slid off; the changeMode handler
     * flips it, and onDestroy stores it per week.
     */
    private int listenMode = 1;
    /**
     * 1 is the collapsed layout and 2 is the layout after scrolling past 200 px; only the scroll
     * listener changes it, and the other animations pick their start and end offsets from it.
     */
    private int scrollMode = 1;

    private RelativeLayout AudioArea;
    private RelativeLayout showTextArea;
    private RelativeLayout Mask;
    /**
     * Read from the display metrics in pixels and used as the distance that moves the text area
     * fully below the screen.
     */
    int screenHeight;
    int screenWidth;
    RelativeLayout time1;
    RelativeLayout time2;
    RelativeLayout time3;
    RelativeLayout time4;
    RelativeLayout time5;
    RelativeLayout time6;
    /**
     * Holds the six progress segments in display order, so index i stands for the (i+1)-th
     * completed practice.
     */
    final List<RelativeLayout> timeBackList = new ArrayList<RelativeLayout>();

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake, so a long recording is not cut off when the screen sleeps.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 加载自定义布局
        setContentView(R.layout.practice_audio_play);

        // An absent patient id becomes an empty string, which then goes into the request URL in
        // updatePracticeTime.
        SharedPreferences pref = getSharedPreferences("patientData",MODE_PRIVATE);

        patientid = pref.getString("patientid","");

        // The player is created before the file check, so the completion listener below can be
        // registered even when no file is loaded.
        mMediaPlayer = new MediaPlayer();

        mPlayButton = (ImageView) findViewById(R.id.playAudio);
        mSoundSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSoundSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        goBack = (ImageView) findViewById(R.id.back);
        changeMode = (ImageView) findViewById(R.id.changeMode);
        currentPosition = (TextView) findViewById(R.id.currentPosition);
        musicDuration = (TextView) findViewById(R.id.audioLength);
        showText = (TextView) findViewById(R.id.showText);
        currentLessonText = (TextView)findViewById(R.id.currentLesson_text);
        allLessonsText = (TextView)findViewById(R.id.practiceTimes);
        practiceTimesText = (TextView)findViewById(R.id.allTimes);
        scrollView = (MyScrollView)findViewById(R.id.scrollView);
        backgrounds = (RelativeLayout)findViewById(R.id.backgrounds);
        titleText = (TextView)findViewById(R.id.titleText);

        time1 = (RelativeLayout)findViewById(R.id.time1);
        time2 = (RelativeLayout)findViewById(R.id.time2);
        time3 = (RelativeLayout)findViewById(R.id.time3);
        time4 = (RelativeLayout)findViewById(R.id.time4);
        time5 = (RelativeLayout)findViewById(R.id.time5);
        time6 = (RelativeLayout)findViewById(R.id.time6);

        timeBackList.add(time1);
        timeBackList.add(time2);
        timeBackList.add(time3);
        timeBackList.add(time4);
        timeBackList.add(time5);
        timeBackList.add(time6);

        // fileName is a local path to the audio. currentWeek is the week label that keys all three
        // preference files and picks the background and text, so it must be present: setBackground
        // and setShowText call equals on it.
        Intent intent = getIntent();
        if (intent != null) {
            fileName = intent.getStringExtra("fileName");
            currentWeek = intent.getStringExtra("currentWeek");
        }

        if (fileName != null) {
            currentLessonText.setText(currentWeek);
            File file = new File(fileName);
            // Only an existing file is loaded. prepare() is synchronous, so the duration can be
            // read right after it.
            if(file.exists()){
                Log.d("查看文件名",fileName);
                try{
                    mMediaPlayer.setDataSource(fileName);
                    mMediaPlayer.prepare();
                }catch(Exception e){
                    e.printStackTrace();
                    // A file the player cannot open closes the screen, so play is never tapped on
                    // a player that is not prepared.
                    Toast.makeText(PlayAudio.this, "音频文件无法播放", Toast.LENGTH_SHORT).show();
                    finish();
                }
                titleText.setText(currentWeek);
                currentLessonText.setText(currentWeek);
            }
        }

        // Duration of the prepared file in milliseconds, formatted as mm:ss below.
        long duration = mMediaPlayer.getDuration();
        // Each of these four reads currentWeek. setTimesColor and setPracticeText also read the
        // stored count, so they show the state left by earlier sessions.
        setTimesColor();
        setPracticeText();
        setBackground();
        setShowText();

        // These three views are looked up only here, and setMode animates them, so the call to
        // setMode must stay after these lookups.
        AudioArea = (RelativeLayout)findViewById(R.id.audio_player_area);
        showTextArea = (RelativeLayout)findViewById(R.id.showTextArea);
        Mask = (RelativeLayout)findViewById(R.id.mask_area);

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        // SimpleDateFormat treats the millisecond duration as a time in UTC, so "mm:ss" gives
        // minutes and seconds whatever the device's zone. For example, 185000 ms shows "03:05".
        // Minutes wrap at 60, so 3785000 ms also shows "03:05".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = format.format(duration);
        musicDuration.setText(dateString);

        // Restores the stored listenMode for this week, possibly sliding the text away at once.
        setMode();

        // Finishes the screen and releases the player. The player field is set to null, so the
        // null check in onDestroy skips a second release.
        goBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayAudio.this.finish();
                if(mTimer!=null) {
                    PlayAudio.this.mTimer.purge();
                    PlayAudio.this.mTimerTask.cancel();
                }
                if(mMediaPlayer!=null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        });

        // Toggles between pause and play. On play, the seek bar's maximum becomes the duration in
        // milliseconds, so progress values and player positions share one scale.
        mPlayButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (isPlay){
                    mMediaPlayer.pause();
                    isPlay = false;
                    mPlayButton.setImageResource(R.drawable.play_audio_img);
                }else {
                    //开始计时并开始播放音频
                    mPlayButton.setImageResource(R.drawable.pause_audio_img);
                    mSoundSeekBar.setMax(mMediaPlayer.getDuration());
                    mMediaPlayer.start();
                    isPlay = true;
                    // The timer of an earlier play is cancelled, so only one polls the player.
                    if(mTimer!=null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    // Runs on the timer's own thread. It skips while the user drags and does
                    // nothing once the player has been released.
                    mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(isChanging==true) {
                                return;
                            }
                            if(mMediaPlayer==null) {
                            } else {
                                try {
                                    mSoundSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    // No initial delay and a 10 ms period, so the bar is updated about 100 times
                    // per second.
                    mTimer.schedule(mTimerTask, 0, 10);
                }
            }
        });

        // Switching from mode 1 to 2 drops the text area by screenHeight, raises the player area
        // by 90 dp, clears the mask, moves the lesson label down 900 px and fades the count line.
        // Switching from 2 to 1 plays the same moves in reverse. When scrollMode is 2 the text
        // area starts from -280 instead of 0, so the slide begins where the scrolled layout left
        // it.
        changeMode.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(listenMode == 1) {
                    ObjectAnimator animator;
                    if(scrollMode == 1){
                        animator = ObjectAnimator.ofFloat(showTextArea, "translationY", 0f, screenHeight);
                    } else {
                        animator = ObjectAnimator.ofFloat(showTextArea, "translationY", -280f,screenHeight);
                    }
                    animator.setDuration(1000);

                    ObjectAnimator firstPlaceAnim = ObjectAnimator.ofFloat(AudioArea,"translationY",0f,-AppUtils.dip2px(PlayAudio.this,90));
                    firstPlaceAnim.setDuration(1000);
                    ObjectAnimator maskAnim = ObjectAnimator.ofInt(Mask,"backgroundResource", R.drawable.mask_background, R.drawable.mask_background_transparent);
                    maskAnim.setDuration(500);
                    ObjectAnimator textAnim = ObjectAnimator.ofFloat(currentLessonText, "translationY", 0f,900f);
                    textAnim.setDuration(1000);
                    ObjectAnimator textAnim1 = ObjectAnimator.ofFloat(allLessonsText, "alpha", 1f,0f);
                    textAnim1.setDuration(1000);

                    maskAnim.start();
                    animator.start();
                    firstPlaceAnim.start();
                    textAnim.start();
                    textAnim1.start();

                    // In the scrolled layout the title is showing and the lesson label is hidden,
                    // so here they swap: the title fades out and the label fades in.
                    if(scrollMode == 2) {
                        ObjectAnimator textAlpha = ObjectAnimator.ofFloat(currentLessonText, "alpha", 0f,1f);
                        textAlpha.setDuration(1500);
                        ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(titleText, "alpha",1f,0f);
                        titleAlpha.setDuration(1000);
                        titleAlpha.start();
                        textAlpha.start();
                    }
                    listenMode = 2;
                } else {
                    ObjectAnimator animator;
                    if(scrollMode == 1) {
                        animator = ObjectAnimator.ofFloat(showTextArea,"translationY",screenHeight,0f);
                    } else {
                        animator = ObjectAnimator.ofFloat(showTextArea,"translationY",1200f,-280f);
                    }
                    animator.setDuration(1000);
                    ObjectAnimator firstPlaceAnim = ObjectAnimator.ofFloat(AudioArea,"translationY",-AppUtils.dip2px(PlayAudio.this,90),0);
                    firstPlaceAnim.setDuration(1000);
                    ObjectAnimator textAnim = ObjectAnimator.ofFloat(currentLessonText, "translationY", 900f,0f);
                    textAnim.setDuration(1000);
                    if(scrollMode == 2) {
                        ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(titleText, "alpha",0f,1f);
                        titleAlpha.setDuration(1000);
                        ObjectAnimator textAlpha = ObjectAnimator.ofFloat(currentLessonText, "alpha", 1f,0f);
                        textAlpha.setDuration(1000);
                        textAlpha.start();
                        titleAlpha.start();
                    }
                    textAnim.start();
                    animator.start();
                    firstPlaceAnim.start();
                    // The count line fades back only in the collapsed layout; in scrollMode 2 it
                    // stays hidden, as the scroll listener left it.
                    if(scrollMode == 1) {
                        ObjectAnimator textAnim1 = ObjectAnimator.ofFloat(allLessonsText, "alpha", 0f,1f);
                        textAnim1.setDuration(1200);
                        textAnim1.start();
                    }

                    ObjectAnimator maskAnim = ObjectAnimator.ofInt(Mask,"backgroundResource",R.drawable.mask_background_transparent,R.drawable.mask_background);
                    maskAnim.setDuration(500);
                    maskAnim.start();
                    listenMode = 1;
                }
            }
        });

        // Stopping and preparing again returns the player to the prepared state, so the next play
        // tap can start from 0. The listen is counted only after that succeeds. If any step
        // throws, the count and the views are not updated.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.d("看看走了几次完成","1111");
                isPlay = false;
                mPlayButton.setImageResource(R.drawable.play_audio_img);
                try{
                    mSoundSeekBar.setProgress(0);
                    mMediaPlayer.stop();
                    mMediaPlayer.prepare();
                    mMediaPlayer.seekTo(0);
                    mSoundSeekBar.setMax(mMediaPlayer.getDuration());
                    checkTimes();
                    setPracticeText();
                    setTimesColor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Reacts only while the text is shown. Scrolling past 200 px lifts the text area by 100 dp
        // and swaps the lesson label for the title; scrolling back to 200 or less reverses it. The
        // scrollMode check makes each change run once: scrollY going 150, 250, 300 animates only
        // at 250.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener(){
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
               if(listenMode == 1) {
                   if (scrollY > 200) {
                       if(scrollMode == 1) {
                           ObjectAnimator animator = ObjectAnimator.ofFloat(showTextArea, "translationY", 1f, -AppUtils.dip2px(PlayAudio.this, 100));
                           animator.setDuration(1000);

                           ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(titleText, "alpha", 0f, 1f);
                           titleAlpha.setDuration(1000);
                           ObjectAnimator textAlpha = ObjectAnimator.ofFloat(currentLessonText, "alpha", 1f, 0f);
                           textAlpha.setDuration(1000);
                           ObjectAnimator textAlpha1 = ObjectAnimator.ofFloat(allLessonsText, "alpha", 1f, 0f);
                           textAlpha1.setDuration(1500);

                           textAlpha.start();
                           textAlpha1.start();
                           titleAlpha.start();
                           animator.start();
                           scrollMode = 2;
                       }
                   } else {
                       if(scrollMode == 2) {
                           ObjectAnimator animator = ObjectAnimator.ofFloat(showTextArea,"translationY",-AppUtils.dip2px(PlayAudio.this,100),1f);
                           animator.setDuration(1000);

                           ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(titleText, "alpha", 1f, 0f);
                           titleAlpha.setDuration(1000);
                           ObjectAnimator textAlpha = ObjectAnimator.ofFloat(currentLessonText, "alpha", 0f, 1f);
                           textAlpha.setDuration(1000);
                           ObjectAnimator textAlpha1 = ObjectAnimator.ofFloat(allLessonsText, "alpha", 0f, 1f);
                           textAlpha1.setDuration(1500);

                           textAlpha.start();
                           textAlpha1.start();
                           titleAlpha.start();
                           animator.start();
                           scrollMode = 1;
                       }
                   }
               }
            }
        });

    }

    //将练习次数存入本地
    protected void saveTimes(String currentWeek, String times) {
        // Only an existing entry is updated: a week with no stored JSON gets nothing written here.
        // The entry is a PracticeTimeClass in JSON, and only its practiceNum is replaced, so other
        // fields such as practiceID are kept.
        SharedPreferences pref = getSharedPreferences("practiceTime",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String item = pref.getString(currentWeek,"");
        if(item!=""&&item!=null) {
            PracticeTimeClass practiceItem = AppUtils.newGson().fromJson(item,PracticeTimeClass.class);
            practiceItem.setPracticeNum(times);
            item = AppUtils.newGson().toJson(practiceItem);
            editor.putString(currentWeek,item);
            editor.apply();
        }
    }

    //获取练习次数
    protected String getPracticeTimes(String currentWeek) {
        // Returns "0" when the week has no entry; otherwise it returns the stored practiceNum
        // string as it is.
        SharedPreferences pref = getSharedPreferences("practiceTime",MODE_PRIVATE);
        String item = pref.getString(currentWeek,"");
        if(item == "") {
            return "0";
        } else {
            PracticeTimeClass practiceItem = AppUtils.newGson().fromJson(item,PracticeTimeClass.class);
            return practiceItem.getPracticeNum();
        }
    }

    /**
     * Adds one to the count but stops at six: "3" becomes "4", which is saved and then posted,
     * while "6" stays as it is and nothing is posted. The stored number must parse as an int.
     */
    protected void checkTimes () {
        String times = getPracticeTimes(currentWeek);
        if(times.equals("")||times==null) {
                saveTimes(currentWeek,"1");
                updatePracticeTime(currentWeek,"1");
        } else {
            int sum = Integer.parseInt(times);
            if(sum<6) {
                sum++;
                String result = String.valueOf(sum);
                saveTimes(currentWeek,result);
                updatePracticeTime(currentWeek,result);
            }
        }
    }

    /**
     * For count n, segments 1 to n get the selected look: rounded drawables at the two ends and
     * the lakeblue colour between them. For n = 3, indices 0, 1 and 2 are painted. Segments above
     * n are not repainted and keep whatever background they already have. A count of "0" paints
     * none, and the unselected branch runs only when the count is an empty string.
     */
    @SuppressLint("ResourceAsColor")
    protected void setTimesColor() {
        String times = getPracticeTimes(currentWeek);
        if (!times.equals("") && times != null) {
            int sum = Integer.parseInt(times);
            for (int i = 1; i < 7; i++) {
                if (sum >= i) {
                    if(i==1) {
                        timeBackList.get(0).setBackgroundResource(R.drawable.selected_left_practice);
                    } else if ( i==6) {
                        timeBackList.get(5).setBackgroundResource(R.drawable.selected_right_practice);
                    }else {
                        timeBackList.get(i - 1).setBackgroundResource(R.color.lakeblue);
                    }
                }

            }
        } else {
            for(int i=0;i<timeBackList.size();i++) {
                if(i==0) {
                    timeBackList.get(0).setBackgroundResource(R.drawable.unselected_left_practice);
                } else if (i==5) {
                    timeBackList.get(5).setBackgroundResource(R.drawable.unselected_right_practice);
                } else {
                    timeBackList.get(i).setBackgroundResource(R.color.unCompletedPractice);
                }
            }
        }
    }

    /**
     * Builds two lines from the same count: one that includes the total of six, and a shorter one
     * without it.
     */
    protected void setPracticeText() {
        String text;
        String text2;
        String times = getPracticeTimes(currentWeek);
        if(times.equals("")||times==null) {
            text = "您已完成0次练习，共6次";
            text2 = "您已完成0次练习";
        } else {
            text = "您已完成"+times+"次练习，共6次";
            text2 = "您已完成"+times+"次练习";
        }
        Log.d("查看已经完成的练习次数",times);
        allLessonsText.setText(text);
        practiceTimesText.setText(text2);
    }

    /**
     * Only the four known week labels change the background; any other label keeps the layout's
     * own.
     */
    protected void setBackground() {
        if(currentWeek.equals("第一周")) {
            backgrounds.setBackgroundResource(R.drawable.first_week);
        }else if (currentWeek.equals("第二周")) {
            backgrounds.setBackgroundResource(R.drawable.second_week);
        }else if (currentWeek.equals("第三周")) {
            backgrounds.setBackgroundResource(R.drawable.third_week);
        } else if (currentWeek.equals("第四周")) {
            backgrounds.setBackgroundResource(R.drawable.forth_week);
        }
    }

    /**
     * Matches the same four week labels and renders that week's HTML text from ConstantText. Any
     * other label leaves the text view unchanged.
     */
    protected void setShowText() {
        if(currentWeek.equals("第一周")) {
            showText.setText(Html.fromHtml(ConstantText.firstWeek));
        }else if (currentWeek.equals("第二周")) {
            showText.setText(Html.fromHtml(ConstantText.secondWeek));
        }else if (currentWeek.equals("第三周")) {
            showText.setText(Html.fromHtml(ConstantText.thirdWeek));
        } else if (currentWeek.equals("第四周")) {
            showText.setText(Html.fromHtml(ConstantText.fourthWeek));
        }
    }

    @Override
    protected void onDestroy() {
        // mTimer and mTimerTask are always assigned together, so a non-null timer means the task
        // exists. Cancelling it first stops ticks from reading a released player, and cancelling
        // the timer ends its thread.
        if(mTimer!=null) {
            mTimerTask.cancel();
            mTimer.purge();
            mTimer.cancel();
        }
        if(mMediaPlayer!=null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Stores listenMode under the current week, so the next visit to the same week opens in
        // the same mode through setMode.
        saveMode(listenMode);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.onDestroy();
    }

    /**
     * Pausing here stops the audio when the screen leaves the foreground, and the user must tap
     * play again. The timer keeps running but only rereads an unchanged position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //判断音频是否正在播放，如果处于播放状态则暂停
        if (mMediaPlayer!=null&&isPlay) {
            mMediaPlayer.pause();
            isPlay = false;
            mPlayButton.setImageResource(R.drawable.play_audio_img);
        }
    }

    /**
     * Progress is in milliseconds, the same scale as the player, because play sets the maximum to
     * the duration.
     */
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromTouch) {
            // 当SeekBar的进度发生变化时，此方法被执行
            //更改歌曲的当前显示时长
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Runs both for timer updates and for touch drags, so the elapsed label follows the
            // thumb during a drag as well.
            String dateString = format.format(progress);
            currentPosition.setText(dateString);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 当开始拖动时，此方法被执行
            isChanging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 当停止拖动时，此方法被执行
            mMediaPlayer.seekTo(seekBar.getProgress());
            isChanging = false;
        }
    }

    /**
     * Stores the mode as a string in "practiceMode", keyed by the week label.
     */
    protected void saveMode(int mode) {
        SharedPreferences pref = getSharedPreferences("practiceMode",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String item = String.valueOf(mode);
        editor.putString(currentWeek,item);
        editor.apply();
    }

    protected void setMode() {
        SharedPreferences pref = getSharedPreferences("practiceMode",MODE_PRIVATE);
        String item = pref.getString(currentWeek,"");
        // A stored mode 2 for this week starts the screen in the text-hidden layout; mode 1 or none
        // keeps the text shown. It uses short 300 ms animations so the change looks almost
        // immediate.
        if(item.equals("2")) {
            // This applies the same end layout as the changeMode handler's 1-to-2 switch, but with
            // fixed pixel offsets (1200 and -250) rather than screenHeight and 90 dp.
            listenMode = Integer.parseInt(item);
            ObjectAnimator animator;
            animator = ObjectAnimator.ofFloat(showTextArea, "translationY", 0f, 1200f);
            animator.setDuration(300);

            ObjectAnimator firstPlaceAnim = ObjectAnimator.ofFloat(AudioArea,"translationY",0f,-250f);
            firstPlaceAnim.setDuration(300);
            ObjectAnimator maskAnim = ObjectAnimator.ofInt(Mask,"backgroundResource", R.drawable.mask_background, R.drawable.mask_background_transparent);
            maskAnim.setDuration(200);
            ObjectAnimator textAnim = ObjectAnimator.ofFloat(currentLessonText, "translationY", 0f,900f);
            textAnim.setDuration(300);
            ObjectAnimator textAnim1 = ObjectAnimator.ofFloat(allLessonsText, "alpha", 1f,0f);
            textAnim1.setDuration(300);

            maskAnim.start();
            animator.start();
            firstPlaceAnim.start();
            textAnim.start();
            textAnim1.start();
            listenMode = 2;
        }
    }

    /*修改练习次数，参数为practiceNum和practiceID*/
    protected void updatePracticeTime(String currentWeek, String times) {
        Log.d("查看传进来的第几周",currentWeek+"    "+times);
        SharedPreferences pref = getSharedPreferences("practiceTime",MODE_PRIVATE);
        String item = pref.getString(currentWeek,"");
        Log.d("查看取出来的本地值","practiceItem= "+item);
        if(item!="") {
            PracticeTimeClass practice = AppUtils.newGson().fromJson(item,PracticeTimeClass.class);
            String practiceID = practice.getPracticeID();
            RequestParams params = new RequestParams();
            params.add("practiceNum", times);
            params.add("practiceID",practiceID);

            Log.d("查看patientid ","patientid="+patientid);
            // The form fields practiceNum and practiceID are posted to
            // serverUrl/patient/{patientid}/practice/num.
            String url = WebConst.serverUrl + "/patient/" + patientid + "/practice/num";
            // Both handlers only write to the log. checkTimes has already saved the count locally
            // before calling this, so a failed request does not undo the local count.
            AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d("更新失败", "ssss" + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d("更新成功", "ssss" + responseString);
                    AppUtils.newGson().fromJson(responseString, HttpResult.class).code.equals("0");
                }
            });
        }
    }
}
