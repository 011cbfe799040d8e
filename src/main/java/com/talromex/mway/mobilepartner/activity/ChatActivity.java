/*
 * Shows one conversation with a single remote number as a list of text and image messages, and
 * lets the user send text, a camera photo, a gallery image or a pasted image. Message data comes
 * from the MessageManager singleton: refreshMessage and loadMore fetch lists on worker threads and
 * hand back to the handler, which builds a new ChatAdapter on the UI thread. While resumed, the
 * activity stores its number in the static nowContact and listens for the REFRESH_MESSAGE_LIST
 * broadcast, so any such broadcast reloads the list; onPause clears both. Whenever hasMore is
 * true, a null at index 0 of messageList stands for the "load more" row, and the adapter, the row
 * click handler and the context menu builder all skip it.
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.manager.CallManager;
import com.talromex.mway.mobilepartner.manager.MessageManager;
import com.talromex.mway.mobilepartner.manager.PersonManager;
import com.talromex.mway.mobilepartner.manager.SecondNumberManager;
import com.talromex.mway.mobilepartner.media.MediaType;
import com.talromex.mway.mobilepartner.model.ChatMessage;
import com.talromex.mway.mobilepartner.services.ServiceManager;
import com.talromex.mway.mobilepartner.services.SipService;
import com.talromex.mway.mobilepartner.utils.CallReminderUtil;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.NetworkUtil;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatActivity extends Activity {
    /**
     * Codes for the handler's switch; SEND_IMG_SUCCESS and SEND_IMG_FAIL share one case, so both
     * results cause the same full reload.
     */
    private static final int LOAD_FINISH = 0;

    private static final int LOAD_MORE_FINISH = 1;

    private static final int SEND_IMG_SUCCESS = 2;

    private static final int SEND_IMG_FAIL = 3;

    private static final int DOWNLOAD_IMG_FINISHED = 4;

    /**
     * Folder for camera captures under external storage; doTakePhoto creates it on demand before
     * each capture.
     */
    private static final File PHOTO_DIR = new File(
            Environment.getExternalStorageDirectory()
                    + "/DCIM/Camera");

    /**
     * Set by doTakePhoto just before the camera starts and read back when request 0 returns, so a
     * capture and its result must pair up; a gallery result overwrites it with the picked file's
     * path.
     */
    private static String filePath = "";

    /**
     * Bounds used by getScaleImage; width is tested first, and height only when the width already
     * fits within 480.
     */
    private static final int MAX_WIDTH = 480;

    private static final int MAX_HEIGHT = 800;

    /**
     * Broadcast action this activity listens for only while resumed; a broadcast with it reloads
     * the whole list from MessageManager.
     */
    public static final String REFRESH_MESSAGE_LIST = "message_list_need_refresh";

    private String remoteContact;

    private String displayName;

    /**
     * Number of the conversation on screen, or empty when none is resumed; static, so it can be
     * read through getNowContact without an instance.
     */
    private static String nowContact = "";

    /**
     * Index of the oldest history page merged into messageList; refreshMessage resets it to 0, and
     * loadMore moves it forward only after its page has arrived.
     */
    private int page = 0;

    /**
     * True exactly while messageList holds the null "load more" placeholder at index 0.
     */
    private boolean hasMore = false;

    /**
     * Keeps a second tap on the "load more" row from starting a second fetch; it is cleared on the
     * UI thread once the page is merged.
     */
    private boolean loadingMore = false;

    private TextView textRemoteContact;

    private ImageButton btnBack;

    private ListView listView;

    private EditText editText;

    private Button btnSend;

    private ImageButton btnAdd;

    private Button btnChange;

    private ArrayList<ChatMessage> messageList;

    private LinearLayout layoutInput;

    /**
     * Read by getView: when true, image rows show the placeholder icon with no click handler
     * instead of looking up the bitmap.
     */
    private boolean bScrolling = false;

    /**
     * Display width in pixels, measured once in onCreate; text bubbles are capped at two thirds of
     * it.
     */
    private int screenWidth = 0;

    private int messageType = 0; // 默认IM

    /**
     * Finds the views, wires their listeners and reads number, name and optional draft text from
     * the launching intent. A missing or empty number shows a toast and finishes before any list
     * or send logic is wired. The messages themselves are loaded in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_view);
        textRemoteContact = (TextView) findViewById(R.id.chatRemoteContact);
        btnBack = (ImageButton) findViewById(R.id.chatBtnBack);
        listView = (ListView) findViewById(R.id.chatList);
        editText = (EditText) findViewById(R.id.chatInput);
        btnSend = (Button) findViewById(R.id.chatSend);
        btnAdd = (ImageButton) findViewById(R.id.chatAdd);
        btnChange = (Button) findViewById(R.id.chatChangeBtn);
        layoutInput = (LinearLayout) findViewById(R.id.layout_input);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the shared current contact at once rather than waiting for onPause to do
                // the same.
                nowContact = "";
                ChatActivity.this.finish();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPickPhotoAction();
            }
        });

        // 在IM(0)与SMS(1)之间切换
        btnChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (messageType == 0) {
                    messageType = 1;
                } else if (messageType == 1) {
                    messageType = 0;
                }
                updateChangeBtn();
            }
        });

        Intent intent = ChatActivity.this.getIntent();
        remoteContact = intent.getStringExtra("number");
        displayName = intent.getStringExtra("name");
        String content = intent.getStringExtra("content");

        if (remoteContact == null || remoteContact.equals("")) {
            Toast.makeText(this, R.string.remote_number_null, Toast.LENGTH_SHORT)
                    .show();
            this.finish();
            return;
        }

        // Call reminder numbers get a read-only view: the input row is hidden, and tapping a row
        // offers to call the number found in that message. This check runs on the number as
        // received, before the prefix below is added.
        if (CallReminderUtil.isCallReminderNumber(remoteContact)) {
            layoutInput.setVisibility(View.GONE);
            listView.setOnItemClickListener(itemListener);
        }

        // Every later lookup, send and notification call uses the prefixed form; for example 12345
        // becomes +8612345, while +8612345 is left as it is.
        if (!remoteContact.startsWith("+86")) {
            remoteContact = "+86" + remoteContact;
        }

        // Only pre-fills the input; the text is sent only when the user taps send.
        if (content != null && !content.equals("")) {
            editText.setText(content);
        }

        // 发送消息
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKB();
                String content = editText.getText().toString();

                // Checks run in this order: network, SIP registration, then empty text. Each
                // failure shows its own toast and returns with the typed text still in the box.
                if (!NetworkUtil.isNetworkAvailable()) {
                    Toast.makeText(ChatActivity.this, R.string.network_una,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                SipService sip = ServiceManager.getSipService();
                if (sip == null || !sip.isRegistered()) {
                    Toast
                            .makeText(ChatActivity.this, R.string.no_login,
                                    Toast.LENGTH_SHORT).show();
                    return;
                }

                if (content == null || content.equals("")) {
                    Toast.makeText(ChatActivity.this, R.string.no_content,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The box is cleared only after every check has passed, and the list is then
                // reloaded from MessageManager rather than appended to locally.
                editText.setText("");
                MessageManager.getInstance().sendMessage(remoteContact, content,
                        messageType);
                refreshMessage();
            }
        });

        // 滚动listView事件监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Rebinding rows once scrolling stops lets getView draw image rows with their real
                // state instead of the scrolling placeholder.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        updateList();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setOnItemClickListener(itemListener);

        registerForContextMenu(listView);

        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On touch-down, scrolls to the newest message after 400 ms, so the scroll happens
                // after the soft keyboard has had time to appear; returning false lets the
                // EditText still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (messageList != null && messageList.size() > 0) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                listView.smoothScrollToPosition(
                                        messageList.size() - 1);
                            }
                        }, 400);
                    }
                }

                return false;
            }
        });

        // The button label has to match messageType before first display, since the toggle
        // listener only updates it on a click.
        updateChangeBtn();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // The same width is handed to MessageManager as well as used locally for bubble sizing.
        MessageManager.getInstance().setScreenWidth(screenWidth);

        // for test
        if (LoginActivity.TEST) {
            editText.setText("i沟通可以免费打电话啦，大家一起来试试吧！");
        }
    }

    /**
     * Marks this number as the one on screen, starts listening for refresh broadcasts, reloads the
     * list, and removes unread records and the status-bar notification for this number. The header
     * shows "name(number)", e.g. "Ann(+8612345)", only when the looked-up name differs from the
     * number and the number is not a call reminder number; otherwise it shows the bare name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        nowContact = remoteContact;
        listenNotify();
        refreshMessage();
        MessageManager.getInstance().removeUnreadMessage(remoteContact);
        ServiceManager.cancelNewMessageNotif(this.remoteContact);// 取消通知栏通知
        displayName = PersonManager.getInstance().getPersonNameByNumber(
                remoteContact);
        if (!displayName.equals(remoteContact)
                && !CallReminderUtil.isCallReminderNumber(remoteContact)) {
            textRemoteContact.setText(displayName + "(" + remoteContact + ")");
        } else {
            textRemoteContact.setText(displayName);
        }
    }

    /**
     * Undoes what onResume set up. Registration and unregistration must stay paired through these
     * two callbacks, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        nowContact = "";
        stopNotify();
    }

    /**
     * Asks MessageManager to release its bitmaps before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        MessageManager.getInstance().releaseBitmap();
        super.onDestroy();
    }

    /*--------------------------------------- notify refresh ------------------------------------------*/
    @SuppressWarnings("static-access")
    private void listenNotify() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(REFRESH_MESSAGE_LIST);
        this.registerReceiver(receiver, filter);
    }

    /**
     * Reloads the whole list and jumps to the newest message on each refresh broadcast; the
     * broadcast's own contents are not read.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMessage();
        }
    };

    private void stopNotify() {
        this.unregisterReceiver(receiver);
    }

    /**
     * Returns the empty string when no chat is resumed.
     */
    public static String getNowContact() {
        return nowContact;
    }

    public static void setNowContact(String nowContact) {
        ChatActivity.nowContact = nowContact;
    }

    /**
     * Shows the channel that the next send will use; a value other than 0 or 1 leaves the label
     * unchanged.
     */
    private void updateChangeBtn() {
        if (messageType == 0) {
            btnChange.setText("IM");
        } else if (messageType == 1) {
            btnChange.setText("SMS");
        }
    }

    /**
     * Reloads page 0 on a worker thread. When at least 10 messages come back, a null is put at
     * index 0 for the "load more" row, so 10 messages become an 11-entry list; with 9 there is no
     * marker. The handler then builds a new adapter and selects the last entry.
     */
    private void refreshMessage() {
        new Thread() {
            public void run() {
                super.run();
                page = 0;
                messageList = MessageManager.getInstance().getMessages(
                        remoteContact);
                if (messageList.size() >= 10) {
                    hasMore = true;
                    messageList.add(0, null); // 加载更多
                } else {
                    hasMore = false;
                }
                handler.sendEmptyMessage(LOAD_FINISH);
            }
        }.start();
    }

    /**
     * Redraws rows from the current messageList without building a new adapter, so the row count
     * stays what it was when the adapter was made.
     */
    private void updateList() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Created as a field of the activity on the main thread, so every case here runs on the UI
     * thread, where the list views may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_FINISH:
                    listView.setAdapter(new ChatAdapter(ChatActivity.this));
                    listView.setSelection(messageList.size() - 1);
                    break;

                // Selecting size - 1 lands on the last message of the page just prepended. For
                // example, a 10-message page plus its marker gives size 11, so row 10 is selected;
                // a 4-message page without a marker selects row 3.
                case LOAD_MORE_FINISH:
                    Bundle b = msg.getData();
                    int size = b.getInt("size");
                    listView.setAdapter(new ChatAdapter(ChatActivity.this));
                    listView.setSelection(size - 1);
                    break;

                case SEND_IMG_SUCCESS:
                case SEND_IMG_FAIL:
                    refreshMessage();
                    break;

                // A finished download, success or failure, only rebinds the rows; the download
                // thread has already updated the message's state.
                case DOWNLOAD_IMG_FINISHED:
                    ((BaseAdapter) listView.getAdapter())
                            .notifyDataSetChanged();
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Fetches the next older page on a worker thread, then posts the merge to the handler so the
     * list and page change on the UI thread. The old marker is removed, a new one is added only if
     * this page has at least 10 messages, and the page goes to the front of messageList.
     */
    private void loadMore() {
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        // The next page is one past the current one, so the first "load more" asks for page 1;
        // page 0 is what refreshMessage loaded.
        final int nextPage = page + 1;
        new Thread() {
            public void run() {
                super.run();
                final ArrayList<ChatMessage> tmpList = MessageManager.getInstance()
                        .getMessageHistory(remoteContact, nextPage);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        page = nextPage;
                        // loadMore is only reached from a tap on row 0 while hasMore is true, so
                        // index 0 holds the old null marker at this point.
                        messageList.remove(0);
                        if (tmpList.size() >= 10) {
                            hasMore = true;
                            tmpList.add(0, null); // 加载更多
                        } else {
                            hasMore = false;
                        }
                        messageList.addAll(0, tmpList);
                        loadingMore = false;
                        // The page size sent here includes its marker, if any, and the handler
                        // uses it to place the selection.
                        Message msg = handler.obtainMessage();
                        msg.what = LOAD_MORE_FINISH;
                        Bundle b = new Bundle();
                        b.putInt("size", tmpList.size());
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                });
            }
        }.start();
    }

    /**
     * Hides the soft keyboard for the input box, but only when the input method manager reports an
     * active input.
     */
    private void closeKB() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Adapter over messageList that takes its row count when it is built. That is why every change
     * in list length is followed by a new adapter rather than a plain notify. Each call to getView
     * inflates a fresh row, and convertView is not reused.
     */
    class ChatAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private int size;

        public ChatAdapter(Context context) {
            this.mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            size = messageList.size();
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks one of three layouts: the "load more" row at position 0 when hasMore is true,
         * otherwise the send layout for sendType 0 and the receive layout for any other value.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            if (position == 0 && hasMore) {
                itemView = mInflater.inflate(R.layout.load_more_layout, null);
            } else {
                final ChatMessage msg = messageList.get(position);
                if (msg.getSendType() == 0) {
                    itemView = mInflater.inflate(R.layout.chat_item_send, null);
                } else {
                    itemView = mInflater.inflate(R.layout.chat_item_receive,
                            null);
                }
                final TextView date = (TextView) itemView
                        .findViewById(R.id.chatItemDate);
                TextView time = (TextView) itemView
                        .findViewById(R.id.chatItemTime);
                TextView content = (TextView) itemView
                        .findViewById(R.id.chatItemContent);
                ImageView msgTypeIcon = (ImageView) itemView
                        .findViewById(R.id.chatItemMsgType);
                RelativeLayout photoLayout = (RelativeLayout) itemView
                        .findViewById(R.id.photoLayout);

                if (screenWidth > 0) {
                    // For example, a 720 px wide screen caps bubbles at 480 px; if the width was
                    // never measured (0), the layout's own limit applies.
                    content.setMaxWidth(screenWidth * 2 / 3);
                }
                final String msgTime = msg.getTime();
                int contentType = msg.getContentType();
                // contentType 0 is text and 1 is an image; any other value leaves content and
                // photo visibility as the layout defines them.
                if (contentType == 0) {
                    content.setText(msg.getMessage());
                    content.setVisibility(View.VISIBLE);
                    photoLayout.setVisibility(View.GONE);
                } else if (contentType == 1) {
                    content.setVisibility(View.GONE);
                    photoLayout.setVisibility(View.VISIBLE);

                    ImageButton photo = (ImageButton) itemView
                            .findViewById(R.id.chatItemPhoto);
                    final TextView photoInfo = (TextView) itemView
                            .findViewById(R.id.chatItemPhotoInfo);

                    if (bScrolling) { // 正在滚动
                        photo.setBackgroundResource(R.drawable.chat_image_icon);
                        photoInfo.setVisibility(View.GONE);
                        photo.setOnClickListener(null);
                    } else {// 未滚动
                        // For image messages the message text is the image name, and it is the key
                        // for MessageManager's bitmap, path, upload and download lookups.
                        final String name = msg.getMessage();
                        Bitmap bitmap = MessageManager.getInstance().getImage(
                                name);
                        // With the bitmap available, the row shows it, notes an upload still in
                        // progress, and opens the stored file in an image viewer on tap.
                        if (bitmap != null) { // 已获得图片
                            if (MessageManager.getInstance().isUpLoading(name)) { // 正在上传
                                photoInfo.setVisibility(View.VISIBLE);
                                photoInfo.setText(R.string.uploading);
                            } else {
                                photoInfo.setVisibility(View.GONE);
                            }
                            photo.setBackgroundDrawable(new BitmapDrawable(
                                    bitmap));
                            String path = MessageManager.getInstance()
                                    .getImagePath(name);
                            ImageListener listener = new ImageListener(path);
                            photo.setOnClickListener(listener);
                        } else { // 未获得图片，提示
                            photo.setBackgroundResource(R.drawable.chat_image_icon);
                            photoInfo.setVisibility(View.VISIBLE);
                            if (MessageManager.getInstance().isDownLoading(
                                    name)) { // 正在下载
                                photoInfo.setText(R.string.downloading);
                                photo.setOnClickListener(null);
                            } else {
                                // A received value of 3 is set by the download thread below when a
                                // download fails, so the row shows a failure note but keeps the
                                // tap-to-retry listener.
                                if (msg.getReceived() == 3) {// 下载失败
                                    photoInfo.setText(R.string.download_fail);
                                } else {
                                    photoInfo
                                            .setText(R.string.click_to_download);
                                }
                                // Checks for an SD card, then downloads on a worker thread. On
                                // failure it records 3 both on the in-memory message and, keyed by
                                // the message time, through MessageManager. In both outcomes it
                                // posts DOWNLOAD_IMG_FINISHED so the rows are redrawn.
                                photo.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (!Utils.isSDCardExist()) {// 判断sd卡是否存在
                                            Toast
                                                    .makeText(
                                                            ChatActivity.this,
                                                            R.string.no_sd_card,
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            photoInfo
                                                    .setText(R.string.downloading);
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    super.run();
                                                    boolean result = MessageManager
                                                            .getInstance()
                                                            .downloadImage(name);
                                                    if (!result) { // 下载失败
                                                        msg
                                                                .setReceived(3);
                                                        MessageManager
                                                                .getInstance()
                                                                .updateMessageReport(
                                                                        msgTime,
                                                                        3);
                                                    }
                                                    handler
                                                            .sendEmptyMessage(DOWNLOAD_IMG_FINISHED);
                                                }
                                            }.start();
                                        }
                                    }
                                });
                            }
                        }

                    }
                }
                // The time is a millisecond timestamp kept as a string; a value that is not a
                // number makes Long.parseLong throw NumberFormatException here.
                String stringDate = msg.getTime();
                String showDate = getDate(Long.parseLong(stringDate));
                String showTime = getTime(Long.parseLong(stringDate));
                date.setText(showDate);
                time.setText(showTime);
                // The first real message (position 1 behind the marker, or 0 without one) always
                // shows a date header. Later rows show it only when their day differs from the row
                // before: a message at 00:01:00 after one at 23:59:00 on the previous day gets a
                // header, and one at 23:59:30 on the same day does not.
                if (hasMore && (position == 1) || (!hasMore && position == 0)) {
                    date.setVisibility(View.VISIBLE);
                } else {
                    String strPrevTime = messageList.get(position - 1).getTime();
                    String prevDate = getDate(Long.parseLong(strPrevTime));
                    if (showDate.equals(prevDate)) {
                        date.setVisibility(View.GONE);
                    } else {
                        date.setVisibility(View.VISIBLE);
                    }
                }

                // Delivery icons appear only on sent messages: received 1 shows the received icon
                // and 2 the failure icon. Any other value, including the 3 of a failed download,
                // hides the icon while keeping its space.
                if (msg.getSendType() == 0) {
                    int received = msg.getReceived();
                    if (received == 1) {
                        msgTypeIcon.setVisibility(View.VISIBLE);
                        msgTypeIcon.setImageResource(R.drawable.chat_icon_received);
                    } else if (received == 2) {
                        msgTypeIcon.setVisibility(View.VISIBLE);
                        msgTypeIcon.setImageResource(R.drawable.chat_icon_fail);
                    } else {
                        msgTypeIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    msgTypeIcon.setVisibility(View.INVISIBLE);
                }
            }
            return itemView;
        }

        /**
         * Day key used both for the header text and for comparing neighbouring rows, so this
         * pattern decides when a new header appears.
         */
        private String getDate(long time) {
            Date date = new Date(time);
            String format = "yyyy-MM-dd";
            return DateFormat.format(format, date).toString();
        }

        /**
         * 24-hour time in the device's default time zone, shown on every row.
         */
        private String getTime(long time) {
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            return sdf.format(date);
        }

        class ImageListener implements View.OnClickListener {
            String path;

            public ImageListener(String path) {
                this.path = path;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                String type = "image/*";
                intent.setDataAndType(Uri.fromFile(new File(path)), type);
                ChatActivity.this.startActivity(intent);
            }

        }
    }

    /**
     * A tap on row 0 while hasMore is true loads the older page. For call reminder numbers, a tap
     * on any other row opens the call choice for the number taken from that message's text; other
     * chats ignore row taps.
     */
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (hasMore == true && position == 0) {
                loadMore();
            } else {
                if (CallReminderUtil.isCallReminderNumber(remoteContact)) {
                    String message = messageList.get(position).getMessage();
                    String number = CallReminderUtil.getNumberFromMsg(message);
                    showSelectCallDlg(number);
                }
            }
        }
    };

    /**
     * Rebuilt each time the menu opens, so it shows "add" or "show" depending on whether the
     * number is a contact at that moment. Call reminder chats get an empty menu, and only ids 0 to
     * 3 are ever added.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (!CallReminderUtil.isCallReminderNumber(remoteContact)) {
            if (PersonManager.getInstance().getContactByNumber(remoteContact) == null) {
                menu.add(0, 0, 0, R.string.add_contact);
            } else {
                menu.add(0, 1, 1, R.string.show_contact);
            }
            menu.add(0, 2, 2, R.string.igt_call);
            menu.add(0, 3, 3, R.string.cs_call);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            // Offers either a new contact or adding the number to an existing contact; the second
            // choice returns through onActivityResult with request code 2.
            case 0: {
                String[] choice = new String[] {
                        getResources().getString(
                                R.string.add_contact),
                        getResources().getString(
                                R.string.append_contact) };
                new AlertDialog.Builder(this).setTitle(R.string.menu_title).setItems(choice,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = null;
                                if (which == 0) {
                                    i = new Intent(ChatActivity.this,
                                            AddContact.class);
                                    i.putExtra("number",
                                            remoteContact);
                                    startActivity(i);
                                } else if (which == 1) {
                                    i = new Intent(ChatActivity.this,
                                            ContactSingleSelectActivity.class);
                                    startActivityForResult(i,
                                            2);
                                }
                            }
                        }).show();
                break;
            }
            case 1: {
                // Only offered when getContactByNumber found a contact while the menu was being
                // prepared, and the same lookup supplies the id here.
                intent = new Intent(this, ContactDetails.class);
                String contactId = PersonManager.getInstance().getContactByNumber(
                        remoteContact).getId();
                intent.putExtra("contactId", contactId);
                startActivity(intent);
                break;
            }

            case 2: {
                CallManager.makeCall(ChatActivity.this, remoteContact, MediaType.Audio);
                break;
            }
            case 3: {
                CallManager.callPhone(ChatActivity.this, remoteContact);
                break;
            }
            case 4: {
                intent = new Intent(this, FileSendActivity.class);
                intent.putExtra("contact", remoteContact);
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Offers an app call (index 0) or a phone call (index 1) for a number taken from a reminder
     * message. For the app call, a number starting with "9" loses its first two characters and one
     * starting with "09" loses its first three, e.g. "9012345" becomes "12345". The phone call
     * goes through SecondNumberManager when it has an index for the number, and otherwise dials
     * without a selection step.
     */
    private void showSelectCallDlg(final String number) {
        String[] items = new String[] {
                getString(R.string.igt_call),
                getString(R.string.cs_call) };
        new AlertDialog.Builder(this).setTitle(R.string.choice).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            String call = number;
                            if (call.startsWith("9")) {
                                call = call.substring(2);
                            } else if (call.startsWith("09")) {
                                call = call.substring(3);
                            }
                            CallManager.makeCall(ChatActivity.this, call,
                                    MediaType.Audio);
                        } else if (which == 1) {
                            String FHMIndex = SecondNumberManager.getIndexByOriginNumber(number);
                            if (TextUtils.isEmpty(FHMIndex)) {
                                CallManager.callPhoneWithoutSelect(ChatActivity.this,
                                        number);
                            } else {
                                SecondNumberManager.getInstance()
                                        .makeCallByIndex(FHMIndex, number);
                            }
                        }
                    }
                }).show();
    }

    /**
     * Builds the long-press menu for a message row, and the marker row gets none. Resend appears
     * for sent messages not marked received (1), copy for text and image messages, and delete
     * always; the ids match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.clear();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        if (index == 0 && hasMore) // 加载更多
        {
            return;
        }
        ChatMessage chatMessage = messageList.get(index);
        menu.setHeaderTitle(R.string.menu_title);
        if (chatMessage.getSendType() == 0
                && chatMessage.getReceived() != 1) {
            menu.add(0, 0, 0, R.string.resend);
        }
        int contentType = chatMessage.getContentType();
        if (contentType == 0
                || contentType == 1) {
            menu.add(0, 1, 1, R.string.copy);
        }
        menu.add(0, 2, 2, R.string.delete);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Resend reuses the message's own msgType rather than the current IM/SMS toggle, and an image
     * is resent only if its bitmap is still available. Copy puts text on the clipboard but stores
     * an image's name in MessageManager, which later turns on the paste choice. Delete removes by
     * the message's time string and then reloads.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int index = info.position;
        ChatMessage msg = messageList.get(index);
        int id = item.getItemId();
        switch (id) {
            case 0: // 重发
            {
                int msgType = msg.getMsgType();
                int contentType = msg.getContentType();
                String content = msg.getMessage();
                if (contentType == 0) {
                    MessageManager.getInstance().sendMessage(remoteContact,
                            content,
                            msgType);
                    refreshMessage();
                } else if (contentType == 1) {
                    Bitmap bitmap = MessageManager.getInstance().getImage(content);
                    if (bitmap != null) {
                        sendImage(bitmap);
                    }
                }
                break;
            }
            case 1: // 拷贝
            {
                int contentType = msg.getContentType();
                String message = msg.getMessage();
                if (contentType == 0) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(message);
                } else if (contentType == 1) {
                    MessageManager.getInstance().copyImage(message);
                }
                break;
            }
            case 2: // 删除
            {
                String strTime = msg.getTime();
                MessageManager.getInstance().removeOneMessage(strTime);
                refreshMessage();
                break;
            }
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A third "paste" choice appears only when MessageManager holds a non-empty copied image name,
     * for example after copying an image message. Dialog indices 0, 1 and 2 map to camera, gallery
     * and paste, and the light theme wrapper styles both the list and the dialog.
     */
    private void doPickPhotoAction() {
        final String image = MessageManager.getInstance().getCopyImage();
        boolean bCopy = false;
        if (image != null && !image.equals("")) {
            bCopy = true;
        }
        Context dialogContext = new ContextThemeWrapper(ChatActivity.this,
                android.R.style.Theme_Light);

        int length = 2;
        if (bCopy) {
            length = 3;
        }

        String[] choices = new String[length];
        choices[0] = getString(R.string.take_photo);
        choices[1] = getString(R.string.pick_photo);
        if (bCopy) {
            choices[2] = getString(R.string.paste);
        }

        ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
                android.R.layout.simple_list_item_1,
                choices);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                dialogContext);
        builder.setTitle(R.string.menu_title);
        builder.setSingleChoiceItems(adapter, -1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: // 拍照
                                if (Utils.isSDCardExist()) {
                                    doTakePhoto();
                                } else {
                                    Toast.makeText(ChatActivity.this,
                                            R.string.no_sd_card, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 1: // 图库选择
                                doPickPhotoFromGallery();
                                break;
                            case 2: // 粘贴
                                Bitmap bitmap = MessageManager.getInstance().getImage(image);
                                if (bitmap != null) {
                                    sendImage(bitmap);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * The camera writes to a timestamped file under PHOTO_DIR; a capture at 14:05:09 gets a name
     * of the form IMG_<yyyyMMdd>_140509.jpg. filePath is set before launch because the result
     * handler reads the photo from that path and not from the returned intent. If no camera app
     * handles the intent, the exception is only printed.
     */
    protected void doTakePhoto() {
        try {
            // Launch camera to take photo for selected contact
            PHOTO_DIR.mkdirs(); // create folder if not exists

            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "'IMG'_yyyyMMdd_HHmmss");
            String fileName = dateFormat.format(date) + ".jpg";
            filePath = PHOTO_DIR + "/" + fileName;
            LogHelper.trace("fp=" + filePath);
            File mCurrentPhotoFile = new File(PHOTO_DIR, fileName);
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mCurrentPhotoFile));

            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void doPickPhotoFromGallery() {
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Only RESULT_OK results are handled. Request codes are 0 for the camera, 1 for the gallery
     * and 2 for the contact picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ChatActivity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case 1: {// 图库选择照片

                    // The returned content Uri is resolved to a file path through the MediaStore
                    // DATA column, because getScaleImage decodes from a file path.
                    Uri uri = data.getData();

                    String[] proj = {
                            MediaStore.Images.Media.DATA
                    };

                    Cursor actualimagecursor = managedQuery(uri, proj, null,
                            null, null);

                    int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                    actualimagecursor.moveToFirst();

                    filePath = actualimagecursor
                            .getString(actual_image_column_index);

                    try {
                        // If the file cannot be decoded, getScaleImage returns null and the trace
                        // line throws; the catch turns that into the error toast and nothing is
                        // sent.
                        bitmap = getScaleImage(filePath);
                        LogHelper.trace("on result bitmap w=" + bitmap.getWidth() + ",h="
                            + bitmap.getHeight());
                    } catch (Exception e1) {
                        Toast.makeText(ChatActivity.this, R.string.get_photo_error,
                                Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        sendImage(bitmap);
                    }
                    break;
                }

                case 0: {// 拍摄照片
                    try {
                        // Uses the path stored by doTakePhoto; it is only valid if that capture is
                        // the one returning here.
                        bitmap = getScaleImage(filePath);
                        LogHelper.trace("on result bitmap w=" + bitmap.getWidth() + ",h="
                            + bitmap.getHeight());
                    } catch (Exception e1) {
                        Toast.makeText(ChatActivity.this, R.string.get_photo_error,
                                Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        sendImage(bitmap);
                    }
                    break;
                }
                case 2:// 单选联系人返回联系人信息
                {
                    // Adds this chat's number to the picked contact, asks the main tab to reload,
                    // and refreshes the header by the name(number) rule, here without the call
                    // reminder check that onResume applies.
                    Bundle b = data.getExtras();
                    if (b != null) { // 联系人id
                        String contactId = b
                                .getString("id");
                        PersonManager.getInstance().addNewPhoneToContact(
                                contactId,
                                remoteContact);
                        Toast.makeText(ChatActivity.this, R.string.save_ok,
                                Toast.LENGTH_SHORT).show();
                        TabMainActivity.setReloadType(3);
                        displayName = PersonManager.getInstance().getPersonNameByNumber(
                                remoteContact);
                        if (displayName.equals(remoteContact)) {
                            textRemoteContact.setText(displayName);
                        } else {
                            textRemoteContact.setText(displayName + "(" + remoteContact
                                    + ")");

                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Reads only the dimensions first, then decodes with a whole-number sample size. Width takes
     * priority: a 1920x2560 photo gives 1920 / 480 = 4 and decodes at about 480x640. Height is
     * used only when the width is at most 480, e.g. 400x1700 gives 2.125, which truncates to 2. An
     * image within both bounds decodes at full size.
     */
    private Bitmap getScaleImage(String fileName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, opts);
        opts.inJustDecodeBounds = false;
        int be = 1;
        if (opts.outWidth > MAX_WIDTH) {
            be = (int) (opts.outWidth / (float) MAX_WIDTH);
            if (be <= 0) {
                be = 1;
            }
        } else if (opts.outHeight > MAX_HEIGHT) {
            be = (int) (opts.outHeight / (float) MAX_HEIGHT);
            if (be <= 0) {
                be = 1;
            }
        }
        opts.inSampleSize = be;
        return BitmapFactory.decodeFile(fileName, opts);
    }

    // 发送图片
    private void sendImage(final Bitmap bitmap) {
        new Thread() {
            public void run() {
                super.run();
                boolean result = MessageManager.getInstance().sendImage(remoteContact, bitmap);
                bitmap.recycle();
                if (result) {
                    handler.sendEmptyMessage(SEND_IMG_SUCCESS);
                } else {
                    handler.sendEmptyMessage(SEND_IMG_FAIL);
                }
            }
        }.start();

    }
}
