/*
 * Shows a dialog for picking a radio channel with two cyclic wheels: a band digit from 1 to 4 and
 * a channel digit from 1 to 8. The two digits combine into an index from 0 to 31, which selects
 * the frequency label and is the channel byte sent through an FpvSocket. A manual or auto-search
 * mode is stored in SharedPreferences, loaded in show() and switched by tapping the pattern row.
 * Reports from the socket reach the Handler, which moves the wheels and locks or unlocks dismissal
 * while a search runs. Every send sets FpvSocket's static command fields first and then calls
 * sendMsg.
 */
package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallator.activity.Applications;
import com.tallator.activity.MainActivity;
import com.rc5809.fpv.R;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class SearchDialog extends Dialog {
    /**
     * Wheel labels: the left wheel shows 1 to 4 and the right wheel shows 1 to 8, so wheel items
     * are 0 to 3 and 0 to 7.
     */
    private String[] highsNumber = {"1", "2", "3", "4"};
    private String[] lowNumber = {"1", "2", "3", "4", "5", "6", "7", "8"};
    /**
     * Has 32 entries, one for each ch_table value from 0 to 31, laid out as four rows of eight in
     * the order high*8+low.
     */
    private String[] Frequency_table = {"5.865GHz", "5.845GHz", "5.825GHz", "5.805GHz", "5.785GHz", "5.765GHz", "5.745GHz", "5.725GHz",
            "5.705GHz", "5.685GHz", "5.665GHz", "5.645GHz",
            "5.885GHz", "5.905GHz", "5.925GHz", "5.945GHz",
            "5.733GHz", "5.752GHz", "5.771GHz", "5.790GHz", "5.809GHz", "5.828GHz", "5.847GHz", "5.866GHz",
            "5.740GHz", "5.760GHz", "5.780GHz", "5.800GHz", "5.820GHz", "5.840GHz", "5.860GHz","5.880GHz"};

    public static int data;
    /**
     * Holds the last channel index worked out by Set_Dialog_txt, which the scroll listener then
     * sends as the channel byte.
     */
    private static byte ch_table;
    private FpvSocket mSocket;
    String s;
    private static final String TAG = "SearchDialog";
    private MainActivity mainActivity;
    private ImageView iv_left_add;
    private ImageView iv_right_add;
    private ImageView iv_search_btn_dialog;
    private TextView tv_channel_highs;
    private int highTen;
    private int lowUnit;
    private TextView tv_search_pattern;
    private ProgressBar search_progressbar;
    private RelativeLayout relative_search_pattern;
    private WheelView highs;
    private WheelView low;
    private int leftWheelItem;
    private int rightWheelItem;
    private String sChannel;
    /**
     * When true, RECV_CHANNEL reports are ignored so they do not override a wheel the user is
     * moving or has just set.
     */
    private boolean isChannel = false;
    /**
     * Set by RECV_SEARCHING and cleared by RECV_SEARCH_SUCCESS; while it is true, outside-touch
     * dismissal stays off.
     */
    private boolean isDialogCancel = false;

    public SearchDialog(Context context, int theme, FpvSocket mSocket) {
        super(context, theme);
        this.mSocket = mSocket;
        // Kept for Write_rf_ch_type and Read_rf_ch_type, which need a Context to open the
        // preferences file.
        this.context = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dialog);
        // The socket made here gets this dialog's handler, so its channel and search reports are
        // delivered to handleMessage below.
        mSocket = new FpvSocket();
        mSocket.setHandler(handler);
        // init must run before setListener and the adapter calls, since both use views and wheels
        // that init looks up.
        init();
        setListener();
        // isDialogCancel is only true here if a RECV_SEARCHING arrived before the dialog was
        // created.
        if (!isDialogCancel) {
            setCanceledOnTouchOutside(true);
        }
        highs.setAdapter(new ArrayWheelAdapter<String>(highsNumber));
        low.setAdapter(new ArrayWheelAdapter<String>(lowNumber));

        highs.setVisibleItems(3);
        highs.setCyclic(true);
        low.setVisibleItems(3);
        low.setCyclic(true);
        Log.e("", "onCreate  dialog");

    }

    public void init() {
        highs = (WheelView) findViewById(R.id.left_wheel_highs);
        low = (WheelView) findViewById(R.id.right_wheel_low);
        iv_left_add = (ImageView) findViewById(R.id.iv_left_add);
        iv_right_add = (ImageView) findViewById(R.id.iv_right_add);
        tv_channel_highs = (TextView) findViewById(R.id.tv_channel_highs);
        tv_search_pattern = (TextView) findViewById(R.id.tv_search_pattern);
        relative_search_pattern = (RelativeLayout) findViewById(R.id.relative_search_pattern);
        search_progressbar = (ProgressBar) findViewById(R.id.search_dialog_progressbar);
        iv_search_btn_dialog = (ImageView) findViewById(R.id.iv_search_btn_dialog);
        // One listener serves both wheels, so scrolling either wheel sends the combined channel.
        highs.addScrollingListener(scrollListener);
        low.addScrollingListener(scrollListener);
    }

    private void setListener() {
        iv_left_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolling the wheel in code fires scrollListener the same way a drag does, so in
                // manual mode this click also sends the new channel.
                stepWheel(R.id.left_wheel_highs);
                search_progressbar.setVisibility(View.GONE);

            }
        });
        iv_right_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In manual mode this button steps the right wheel; in auto mode it starts a
                // search instead.
                if (Applications.isSearchPattern == 0) {
                    stepWheel(R.id.right_wheel_low);
                } else {
                    // hide the progress bar if the search has not finished after 15 s
                    handler.removeCallbacks(loadingFailRunnable);
                    handler.postDelayed(loadingFailRunnable, 1000 * 15);
                    //send_search_cmd
                    FpvSocket.Send_Cmd_byte1 = 2;
                    mSocket.sendMsg(0, true);
                }
            }
        });
        relative_search_pattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Applications.isSearchPattern == 0) {
                    Applications.isSearchPattern = 1;
                    tv_search_pattern.setText("自动搜索");
                    // In auto mode the left button is hidden, and the right button gets the search
                    // image and acts as the search trigger.
                    iv_left_add.setVisibility(View.INVISIBLE);
                    search_progressbar.setVisibility(View.GONE);
                    iv_right_add.setImageResource(R.drawable.search_state);
                } else {
                    Applications.isSearchPattern = 0;
                    tv_search_pattern.setText("手动模式");
                    iv_left_add.setVisibility(View.VISIBLE);
                    search_progressbar.setVisibility(View.GONE);
                    // Leaving auto mode cancels any pending search timeout so it cannot fire
                    // later.
                    handler.removeCallbacks(loadingFailRunnable);
                    iv_right_add.setImageResource(R.drawable.wheel_rightadd_btn_state);
                }
                // Saves the mode at once, so the next show() restores it through Read_rf_ch_type.
                Write_rf_ch_type(Applications.isSearchPattern);
            }
        });
    }

    private void stepWheel(int id) {
        WheelView wheel = getWheel(id);
        // Moves one item forward over 1000 ms; because the wheels are cyclic, the last item wraps
        // to the first.
        wheel.scroll(1, 1000);
    }

    private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }


    private static final Handler.Callback callback = null;
    /**
     * Built with no Looper argument, so it runs on the thread that creates the dialog. Each
     * message's obj is expected to be a two-digit channel string for Set_CurrentItem, and
     * returning true marks every message as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FpvSocket.RECV_CHANNEL:
                    // isChannel is true after the user scrolls in manual mode, so periodic
                    // RECV_CHANNEL reports do not move the wheels away from the user's pick until
                    // RECV_SET_SUCCESS, RECV_SEARCHING or RECV_SEARCH_SUCCESS clear it.
                    if (!isChannel) {
                        sChannel = msg.obj.toString();
                        Set_CurrentItem();
                        // A running search keeps the lock that RECV_SEARCHING set.
                        if (!isDialogCancel) {
                            setCanceledOnTouchOutside(true);
                        }
                    }
                    break;
                case FpvSocket.RECV_SET_SUCCESS:  //当前选中通道颜色改变
                    Applications.isSelectColor = true;
                    isChannel = false;
                    sChannel = msg.obj.toString();
                    Set_CurrentItem();

                    break;
                // A search is running: the mode toggle and outside-touch dismissal are locked, and
                // the progress bar is shown until RECV_SEARCH_SUCCESS arrives or the 15 s timeout
                // hides it.
                case FpvSocket.RECV_SEARCHING:
                    isDialogCancel = true;
                    relative_search_pattern.setEnabled(false);
                    if (isDialogCancel) {
                        setCanceledOnTouchOutside(false);
                    }
                    search_progressbar.setVisibility(View.VISIBLE);
                    iv_left_add.setVisibility(View.GONE);
                    isChannel = false;
                    sChannel = msg.obj.toString();
                    Set_CurrentItem();
                    break;
                // The search has finished: this undoes the locks set by RECV_SEARCHING and shows
                // the channel that was found.
                case FpvSocket.RECV_SEARCH_SUCCESS:
                    setCanceledOnTouchOutside(true);
                    relative_search_pattern.setEnabled(true);
                    isDialogCancel = false;
                    isChannel = false;
                    search_progressbar.setVisibility(View.GONE);
                    iv_left_add.setVisibility(View.INVISIBLE);
                    sChannel = msg.obj.toString();
                    Set_CurrentItem();

                    break;
            }
            return true;
        }
    });
    /**
     * In auto mode scrolling only updates the label; no command is sent.
     */
    private OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
            if (Applications.isSearchPattern == 0) {
                // Set when dragging starts, so a RECV_CHANNEL report that arrives mid-drag does
                // not snap the wheel back.
                isChannel = true;
            }
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Must run before ch_table is read below, because it works out ch_table from the
            // wheels' final positions.
            Set_Dialog_txt();
            if (Applications.isSearchPattern == 0) {
                // Command byte 1 together with the channel byte sets the channel; the static
                // fields must be filled in before sendMsg.
                FpvSocket.Send_Cmd_byte1 = 1;
                FpvSocket.Send_Channel_byte2 = ch_table;
                mSocket.sendMsg(0, true);
                isChannel = true;
            }
        }
    };

    private void Set_CurrentItem() {
        // sChannel must parse as an integer, or parseInt throws. A tens digit of 1–4 and a units
        // digit of 1–8 fall inside the wheel ranges; for example, "36" gives items 2 and 5.
        int i = Integer.parseInt(sChannel);
        highTen = i / 10;
        lowUnit = i % 10;
        leftWheelItem = highTen - 1;
        rightWheelItem = lowUnit - 1;
        highs.setCurrentItem(leftWheelItem);
        low.setCurrentItem(rightWheelItem);
        // Refreshes the label and ch_table so they match the position just set.
        Set_Dialog_txt();
    }

    @Override
    @SuppressLint("NewApi")
    public void show() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        super.show();
        // The window is sized to 60% of each screen dimension after super.show(); for example, a
        // 1920x1080 screen gives 1152x648.
        getWindow().setLayout((int) (size.x * 0.6), (int) (size.y * 0.6));
        LinearLayout.LayoutParams left_add = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Button sizes come from screen height. At 1080 px this gives 108 px squares, an 81 px top
        // margin and 32 px side margins. The WRAP_CONTENT values are overwritten.
        left_add.width = (int) (size.y * 0.1);
        left_add.height = (int) (size.y * 0.1);
        left_add.topMargin = (int) (size.y * 0.075);
        left_add.leftMargin = (int) (size.y * 0.03);
        left_add.rightMargin = (int) (size.y * 0.03);
        iv_left_add.setLayoutParams(left_add);

        LinearLayout.LayoutParams right_add = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        right_add.width = (int) (size.y * 0.1);
        right_add.height = (int) (size.y * 0.1);
        right_add.topMargin = (int) (size.y * 0.075);
        right_add.rightMargin = (int) (size.y * 0.03);
        right_add.leftMargin = (int) (size.y * 0.03);
        iv_right_add.setLayoutParams(right_add);

        LinearLayout.LayoutParams search_btn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        search_btn.width = (int) (size.y * 0.1);
        search_btn.height = (int) (size.y * 0.1);
        search_btn.topMargin = (int) (size.y * 0.075);
        search_btn.rightMargin = (int) (size.y * 0.03);
        search_btn.leftMargin = (int) (size.y * 0.03);
        iv_search_btn_dialog.setLayoutParams(search_btn);

        LinearLayout.LayoutParams progressbar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressbar.width = (int) (size.y * 0.1);
        progressbar.height = (int) (size.y * 0.1);
        progressbar.topMargin = (int) (size.y * 0.075);
        progressbar.leftMargin = (int) (size.y * 0.03);
        progressbar.rightMargin = (int) (size.y * 0.03);
        search_progressbar.setLayoutParams(progressbar);
        // The mode is read again on every show, and it defaults to 0 (manual) when nothing has
        // been stored.
        Applications.isSearchPattern = Read_rf_ch_type();
        if (Applications.isSearchPattern == 1) {
            tv_search_pattern.setText("自动搜索");
            iv_left_add.setVisibility(View.INVISIBLE);
            iv_right_add.setImageResource(R.drawable.search_state);
        } else {
            tv_search_pattern.setText("手动模式");
            iv_left_add.setVisibility(View.VISIBLE);
            search_progressbar.setVisibility(View.GONE);
            handler.removeCallbacks(loadingFailRunnable);
            iv_right_add.setImageResource(R.drawable.wheel_rightadd_btn_state);
        }

        // Works out ch_table and the label from the current wheel items, so both are valid before
        // any scroll happens.
        Set_Dialog_txt();
        Log.e("", "show  dialog");
    }

    private void Set_Dialog_txt() {
        // The band item modulo 4 times 10 plus the channel item; for example, items 2 and 5 give
        // 25.
        int data = highs.getCurrentItem() % 4 * 10 + low.getCurrentItem();
        // Turns the two digits into a table index: 25 becomes 2*8+5 = 21. The result ranges from 0
        // (items 0,0) to 31 (items 3,7).
        ch_table = (byte) (data / 10 * 8 + data % 10);
        // Shows the 1-based digits, so items 2 and 5 display as channel 36.
        tv_channel_highs.setText("频道：" + (highs.getCurrentItem() % 4 + 1) + (low.getCurrentItem() + 1)
                + "    频率值：" + Frequency_table[ch_table]);

    }

    @Override
    protected void onStop() {
        Log.e("", "stop  dialog");
        search_progressbar.setVisibility(View.GONE);
        // Resets the static command byte that FpvSocket reads to 0 when the dialog stops.
        FpvSocket.Send_Cmd_byte1 = 0;
        super.onStop();
    }


    /**
     * Returns null for a null or empty array; otherwise each byte becomes two lowercase hex digits
     * followed by a space, so {0x0A, 0xFF} gives "0a ff " with a trailing space.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte into 0–255, so -1 becomes "ff" rather than
            // "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    private Runnable loadingFailRunnable = new Runnable() {
        @Override
        public void run() {
            // Only hides the progress bar. isDialogCancel and the disabled mode toggle stay as
            // they are until RECV_SEARCH_SUCCESS.
            search_progressbar.setVisibility(View.GONE);
        }
    };
    private Context context;

    //sp保存rf_ch_type 模式参数
    public void Write_rf_ch_type(int value) {
        SharedPreferences user = context.getSharedPreferences(
                "rf_ch_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = user.edit();
        edit.putInt("rf_ch_type", value);
        // commit() writes to storage before it returns, so a later Read_rf_ch_type sees the new
        // value.
        edit.commit();
    }

    public int Read_rf_ch_type() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("rf_ch_type",
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt("rf_ch_type", 0);
    }

}
