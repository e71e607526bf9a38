/*
 * Runs as a foreground service that locks the screen through ScreenOffActivity, either from
 * gestures on a draggable overlay button or from proximity sensor readings. onCreate reads the
 * shared preferences into boolean flags, posts the notification, measures the display, and then
 * builds the sensor listener and, if enabled, the button. SettingChange re-reads the flags on
 * every preference change and rebuilds only the part that the changed key affects. The touch,
 * long-click and click listeners share params and the ismoving and islongclick flags, so a drag
 * blocks a long-press lock and a long press blocks dragging. updateparams snaps or clamps the
 * button after drags, rotation and setting changes.
 */
package quaveno.amazingscreenoff;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class OntopService extends Service {
    //浮動按鍵
    private ImageView chatHead;
    //浮動按鍵程式
    private WindowManager windowManager;
    /**
     * Layout of the overlay button. Because of the TOP|START gravity, x and y are pixel offsets
     * from the top-left corner, and every drag or snap writes them before calling
     * updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    //程式長寬
    private int width, height;
    //感測器
    private SensorManager mySensorManager;
    private Sensor myProximity;
    //感測器程式
    private float far;
    /**
     * Current proximity listener. MakeSensor replaces it with a fresh instance, which also resets
     * its remembered covered state.
     */
    MyProximityListener mpl;

    //設定
    public boolean active = false;
    private SharedPreferences setting;
    /**
     * Kept in a field so the registered listener object stays referenced for the whole life of the
     * service.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Copies of the preferences, refreshed by readsetting. The listeners read them on each event,
     * so a changed setting takes effect without a restart.
     */
    boolean stick_on_edge,off_by_long_touch,off_by_double_click,on_top_button,use_proximity,use_cover;

    //浮動按鍵做動判斷
    private boolean ismoving = false;
    /**
     * Set once a long press has launched the lock, so ACTION_MOVE ignores the finger until the
     * next ACTION_DOWN clears it. ismoving marks a drag past the threshold until ACTION_UP.
     */
    private boolean islongclick = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so callers must start this service rather than bind to it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences and the listener must exist before readsetting registers the listener.
        // The flags must be read before MakeSensor and MakeHead consult them, and MakeWindow must
        // run before MakeHead because adding the view needs windowManager.
        setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        listener = new SettingChange();
        readsetting();
        MakeNotification();
        MakeWindow();

        //感測器
        MakeSensor();
        //建立浮動按鍵
        if(on_top_button)
            MakeHead();
    }

    private void readsetting()
    {
        //讀取所有設定
        setting.registerOnSharedPreferenceChangeListener(listener);
        // Defaults: the button, edge snapping, long-touch and double-click locking are on, and
        // both sensor modes are off.
        stick_on_edge = setting.getBoolean("stick_on_edge",true);
        off_by_long_touch = setting.getBoolean("off_by_long_touch",true);
        off_by_double_click = setting.getBoolean("off_by_double_click",true);
        on_top_button = setting.getBoolean("on_top_button",true);
        use_proximity = setting.getBoolean("use_proximity",false);
        use_cover = setting.getBoolean("use_cover",false);
    }

    private void updateparams()
    {
        if(stick_on_edge)
        {
            // Snaps to whichever side edge is nearer to the button's centre. Example: width 1080,
            // button 100 wide; x 400 gives centre 450 < 540, so x becomes 0, while x 500 gives
            // centre 550, so x becomes 980.
            if(params.x + chatHead.getMeasuredWidth()/2<width/2)
                params.x = 0;
            else
                params.x = width-chatHead.getMeasuredWidth();
            // In both modes y is clamped to 0 through height minus button height, so the button
            // stays fully on screen vertically.
            if(params.y<=0)
                params.y = 0;
            else if(params.y>=height-chatHead.getMeasuredHeight())
                params.y = height-chatHead.getMeasuredHeight();
            windowManager.updateViewLayout(chatHead,params);
        }
        else
        {
            // Without snapping, x is only clamped the same way, so the button can rest anywhere
            // across the width.
            if(params.x<=0)
                params.x = 0;
            else if(params.x>=width-chatHead.getMeasuredWidth())
                params.x = width-chatHead.getMeasuredWidth();
            if(params.y<=0)
                params.y = 0;
            else if(params.y>=height-chatHead.getMeasuredHeight())
                params.y = height-chatHead.getMeasuredHeight();
            windowManager.updateViewLayout(chatHead,params);
        }

    }

    private void MakeHead()
    {
        //產生圖片
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.float_button);
        //定義浮動按鍵位置並產生
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        //設定初始位置
        params.gravity = Gravity.TOP | Gravity.START;
        // The window is a system-alert overlay drawn over other apps. Being not focusable, it
        // leaves key input to the app underneath.
        windowManager.addView(chatHead,params);
        //綁定事件
        chatHead.setOnTouchListener(new MyTouchListener());
        chatHead.setOnLongClickListener(new MyLongClickListener());
        chatHead.setOnClickListener(new MyOnClickListener());
    }

    private void DestroyHead()
    {
        if(chatHead!=null)
        {
            // The listeners are cleared before the view is removed. chatHead is nulled so the
            // setting and rotation handlers skip the button afterwards.
            chatHead.setOnTouchListener(null);
            chatHead.setOnLongClickListener(null);
            chatHead.setOnClickListener(null);
            windowManager.removeView(chatHead);
            chatHead = null;
        }
    }

    private void MakeWindow()
    {
        // Also called on rotation, so width and height are refreshed for the new orientation.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display Screen = windowManager.getDefaultDisplay();
        Point appsize = new Point();
        Screen.getSize(appsize);
        width = appsize.x;
        height = appsize.y;
    }

    private void MakeSensor()
    {
        //先取消舊的監聽
        if (mpl != null)
            DestroySensor();
        // A new listener is built each time, after the old one is unregistered, so changing a
        // sensor setting also clears any remembered covered state.
        mpl = new MyProximityListener();
        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        myProximity = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // A device without a proximity sensor has nothing to listen to.
        if (myProximity == null)
            return;
        // The listener measures its 10% and 90% thresholds against this maximum range.
        far = myProximity.getMaximumRange();
        //感測器是否要註冊
        if (use_proximity||use_cover) {
            // The listener is registered only while one of the sensor modes uses it. Otherwise it
            // is unregistered, so readings stop arriving.
            mySensorManager.registerListener(mpl, myProximity, SensorManager.SENSOR_DELAY_UI);
        }
        else
            mySensorManager.unregisterListener(mpl, myProximity);
    }

    private void DestroySensor()
    {
        mySensorManager.unregisterListener(mpl, myProximity);
    }

    private void UpdateOrientation()
    {
        // Keeps the button at the same relative height by scaling y by the ratio of the new free
        // vertical space to the old. The code multiplies before it divides, in integer math.
        // Example: old height 1920, new height 1080, button 100 tall, y 910 gives 910*980/1820 =
        // 490. updateparams then fits x to the new width.
        int old_height = height;
        MakeWindow();
        //依照比例調整上下位置
        params.y = params.y*(height-chatHead.getMeasuredHeight())/(old_height-chatHead.getMeasuredHeight());
        updateparams();
    }

    //螢幕旋轉作動的event
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only while the button exists, since UpdateOrientation reads chatHead and params.
        if (chatHead != null) {
            UpdateOrientation();
        }
    }

    void MakeNotification()
    {
        //設定按下通知欄位後應該有的反應
        Intent notificationIntent = new Intent(this, ScreenOffActivity.class);
        // Tapping the notification opens ScreenOffActivity, and so locks the screen. These flags
        // reuse an existing instance that is already on top instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //關閉螢幕
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        //設定通知欄
        Notification noti = null;
        // build() is used from Jelly Bean on, and getNotification() on Jelly Bean and earlier. At
        // Jelly Bean itself both branches run, and the second one's result is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            noti = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.noti_text))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.invisible_status)
                    .setContentIntent(pendingIntent).build();
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            noti = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.noti_text))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.invisible_status)
                    .setContentIntent(pendingIntent).getNotification();
        }
        // Posting the notification through startForeground keeps the service in the foreground
        // while it runs.
        startForeground(17, noti);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        //關閉浮動條
        if (on_top_button) {
            // DestroyHead checks for null itself. This flag check skips it when the button setting
            // is off.
            DestroyHead();
        }
        //關閉感測器註冊
        mySensorManager.unregisterListener(mpl, myProximity);
        //關閉設定註冊
        setting.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public class SettingChange implements SharedPreferences.OnSharedPreferenceChangeListener{
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The flags are re-read first, so every branch below sees the new value.
            readsetting();
            if(key.equals("on_top_button"))
            {
                if(on_top_button)
                {
                    // The button is created and then placed with updateparams so it starts inside
                    // the screen bounds.
                    MakeHead();
                    updateparams();
                }
                else {
                    DestroyHead();
                }
            }
            else if(key.equals("stick_on_edge"))
            {
                // Turning snapping off leaves the button where it is. Only turning it on moves the
                // button to an edge.
                if(stick_on_edge)
                {
                    if(chatHead!=null)
                        updateparams();
                }
            }
            else if(key.equals("use_cover")||key.equals("use_proximity"))
            {
                // MakeSensor registers or unregisters the proximity listener to match the new
                // flags.
                MakeSensor();
            }
        }
    }

    private final class MyOnClickListener implements View.OnClickListener {
        /**
         * Largest gap in milliseconds between two clicks that still counts as a double click.
         */
        static final int click_thresdhold = 800;
        private long  click1=0;
        private long  click2=0;
        private int clickcount = 0;
        @Override
        public void onClick(View v) {

            if(off_by_double_click)
            {
                //被點了幾次
                if(clickcount==0)
                {
                    // Example: clicks at 0 ms and 500 ms lock the screen. Clicks at 0 ms and 1000
                    // ms reset the count, so the second click is dropped rather than starting a
                    // new pair.
                    ++clickcount;
                    click1 = System.currentTimeMillis();
                }
                else if(clickcount==1)
                {
                    ++clickcount;
                    click2 = System.currentTimeMillis();
                    if(click2-click1>click_thresdhold)
                        clickcount=0;
                }
                //連續點兩次關閉螢幕
                if(clickcount==2)
                {
                    //點第二次關閉的程式
                    clickcount=0;
                    Intent screenturnoff = new Intent();
                    screenturnoff.setClass(getApplicationContext(), ScreenOffActivity.class);
                    screenturnoff.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(screenturnoff);
                }
            }
        }
    }

    private final class MyLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // A press that has already turned into a drag does not lock. Otherwise updateparams
            // first applies params, which small moves below the drag threshold may have changed
            // without redrawing.
            if(off_by_long_touch)
            {
                //長按鍵是否作動
                if(!ismoving)
                {
                    //防止長按後再移動
                    updateparams();
                    //視窗消失並作動螢幕關閉
                    Intent screenturnoff = new Intent();
                    screenturnoff.setClass(getApplicationContext(), ScreenOffActivity.class);
                    screenturnoff.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(screenturnoff);
                    // From here, ACTION_MOVE ignores the finger until the next ACTION_DOWN.
                    islongclick = true;
                }
                else
                    islongclick = false;
            }

            // Returning false leaves the long press unconsumed, so the view may still deliver a
            // click when the finger lifts.
            return false;
        }
    }

    private final class MyTouchListener implements View.OnTouchListener {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;private int movex;
        private int movey;
        /**
         * Pixels the finger must move on both axes before a move counts as a drag.
         */
        private int move_threadhold = 5;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every case returns false, so the view's own long-click and click detection still
            // sees the events.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //儲存起始位置
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    islongclick = false;
                    break;
                case MotionEvent.ACTION_UP:
                    //過去判定是否會符合起始位置讓視窗跳回
                    updateparams();
                    //回復原本移動的判定
                    ismoving = false;

                    break;
                case MotionEvent.ACTION_MOVE:
                    if(islongclick) //如果已經長按刺不接受其他變動
                        break;
                    // Offsets use raw screen coordinates, so they stay correct even while the view
                    // moves under the finger.
                    movex = (int) (event.getRawX() - initialTouchX);
                    movey = (int) (event.getRawY() - initialTouchY);
                    //更新座標
                    params.x = initialX + movex;
                    // params changes on every move, but the view is redrawn and ismoving set only
                    // once the offset passes 5 pixels on both axes. For example, a move of (20, 3)
                    // is not yet a drag.
                    params.y = initialY + movey;
                    //當移動量超過閥值時才判定為移動，否則其他動作可能還能作用
                    if(StrictMath.abs(movex)>move_threadhold&&StrictMath.abs(movey)>move_threadhold)
                    {
                        ismoving = true;
                        //設定螢幕軌跡
                        windowManager.updateViewLayout(chatHead, params);
                    }
                default:
                    break;
            }
            return false;
        }

    }

    /**
     * Starts ScreenOffActivity when a reading is within 10% of the range. With use_cover it also
     * starts ScreenOnActivity once the reading is back above 90% after a covered one. Example:
     * range 5 gives off at 0.5 or less and on at 4.5 or more. Readings in between do nothing.
     */
    private final class MyProximityListener implements SensorEventListener
    {
        private boolean cover = false;

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        //偵測到接近冼的作動程式
        @Override
        public final void onSensorChanged(SensorEvent event)
        {
            //靠近行為反應

            if((use_proximity||use_cover)&&event.values[0]<=0.1*far) {
                cover = true;
                Intent screenturnoff = new Intent();
                screenturnoff.setClass(getApplicationContext(), ScreenOffActivity.class);
                screenturnoff.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(screenturnoff);

            }

            //離開行為反應
            if(use_cover&&cover&&event.values[0]>=0.9*far){
                cover = false;
                Intent screenturnon = new Intent();
                screenturnon.setClass(getApplicationContext(), ScreenOnActivity.class);
                screenturnon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(screenturnon);

            }


        }
    }
}
