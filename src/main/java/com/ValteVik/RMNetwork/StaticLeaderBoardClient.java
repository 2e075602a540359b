/*
 * Static front for one LeaderBoardClient that may be called from any thread. loadClient creates
 * the client and records its caller's thread as the main thread. Calls from that thread go
 * straight to the client; calls from other threads are posted as messages to handler, which makes
 * the same call on its looper thread. Calls that return a request id wait in sendForRequestId
 * until handleMessage has stored the id in requestId and notified on handler. loadClient must run
 * before any other method, since each one uses client.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class StaticLeaderBoardClient {
    static LeaderBoardClient client;
    static long mainThreadId;
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that first
     * initializes this class, and handleMessage runs there.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_MY_SCORE:
                    // Calls that return a request id store it in requestId for the off-thread
                    // caller that waits for it.
                    requestId = client.sendMyScore((String) msg.obj, msg.arg1);
                    break;
                case MSG_SHOW_BOARD_LIST:
                    client.showBoardList(false);
                    break;
                case MSG_SHOW_MULTI_BOARD_LIST:
                    client.showBoardList(true);
                    break;
                case MSG_CANCEL_SEND_MY_SCORE:
                    client.cancelRequest(msg.arg1);
                    break;
                case MSG_SHOW_REGISTER_DIALOG:
                    client.showRegisterDialog();
                    break;
                case MSG_SHOW_LOGIN_DIALOG:
                    client.showLoginDialog();
                    break;
                case MSG_REQUEST_MY_PROFILE:
                    requestId = client.requestMyProfile();
                    break;
                case MSG_LOGOUT:
                    client.logout();
                    break;
                case MSG_DOWNLOAD_IMAGE:
                    requestId = client.requestDownloadImage((String) msg.obj);
                    break;
                case MSG_REQUEST_FREE_CHARGE:
                    requestId = client.requestFreeCharge();
                    break;
                case MSG_SHOW_REGISTER_EMAIL_DIALOG:
                    client.showRegisterEmailDialog();
                    break;
                case MSG_SHOW_NOTICE_DIALOG:
                    client.showNoticeDialog();
                    break;
                case MSG_SEND_ERROR_LOG:
                    client.sendErrorLog((String) msg.obj);
                    break;
                case MSG_REQUEST_GIFT_RUNE:
                    // Three strings do not fit the obj and arg fields of a Message, so
                    // requestGiftRune packs them into a Bundle under these keys.
                    Bundle b = msg.getData();
                    String giftType = b.getString("giftType");
                    String giftId = b.getString("giftId");
                    String giftCnt = b.getString("giftCnt");
                    client.requestSyncGiftInfo(giftType, giftId, giftCnt);
                    break;
            }
            // Every message wakes the waiters, not only the id-returning ones; sendForRequestId
            // rechecks requestId in its loop, so wakeups from other messages do not end its wait.
            synchronized (this) {
                notifyAll();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Written only on the main thread; -1 while an off-thread caller waits for its request's id.
     */
    static int requestId;

    /**
     * Sends msg to the main thread and waits until handleMessage has made the request, so that
     * the caller gets its own request's id; one such caller at a time.
     */
    static synchronized int sendForRequestId(Message msg) {
        // The outer class lock lets one caller at a time reset requestId; handler.wait releases
        // the handler monitor so that handleMessage can take it to notify.
        synchronized (handler) {
            // -1 marks the id as not yet made; the loop ends once handleMessage stores the
            // client's id.
            requestId = -1;
            handler.sendMessage(msg);
            while (requestId == -1) {
                try {
                    handler.wait();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and 0 is returned in place of an id.
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            return requestId;
        }
    }
    /**
     * Message codes for handleMessage's switch; each value is distinct, and the switch cases use
     * them to choose the client call.
     */
    static final int MSG_SEND_MY_SCORE = 3;
    static final int MSG_SHOW_BOARD_LIST = 2;
    static final int MSG_SHOW_MULTI_BOARD_LIST = 9;
    static final int MSG_CANCEL_SEND_MY_SCORE = 4;
    static final int MSG_SHOW_REGISTER_DIALOG = 5;
    static final int MSG_SHOW_LOGIN_DIALOG = 6;
    static final int MSG_REQUEST_MY_PROFILE = 7;
    static final int MSG_DOWNLOAD_IMAGE = 8;
    static final int MSG_REQUEST_FREE_CHARGE = 10;
    static final int MSG_SHOW_REGISTER_EMAIL_DIALOG = 11;
    static final int MSG_SHOW_NOTICE_DIALOG = 12;
    static final int MSG_SEND_ERROR_LOG = 13;
    static final int MSG_REQUEST_GIFT_RUNE = 14;
    static final int MSG_LOGOUT = 1;

    public static LeaderBoardClient loadClient(Activity activity, LeaderBoardClient.OnLeaderBoardClientEventListener listener,
                                               String gameCenterName, String gameCenterUserId) {
        // Replaces any earlier client; this thread's id becomes the one the other methods compare
        // against.
        client = new LeaderBoardClient(activity, listener, gameCenterName, gameCenterUserId);
        mainThreadId = Thread.currentThread().getId();
        return client;
    }

    /**
     * From another thread the call waits until the main thread has made the request.
     */
    public static int requestDownloadImage(String url) {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId) {
            return client.requestDownloadImage(url);
        } else
        {
            // The URL travels in obj; the id comes back through sendForRequestId.
            Message msg = handler.obtainMessage(MSG_DOWNLOAD_IMAGE, url);
            return sendForRequestId(msg);
        }
    }

    public static void logout() {
        long currentThreadId = Thread.currentThread().getId();
        // Calls that return nothing are only posted and do not wait for the main thread to run
        // them.
        if (currentThreadId == mainThreadId)
            client.logout();
        else
            handler.sendMessage(handler.obtainMessage(MSG_LOGOUT));
    }

    public static void showBoardList() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.showBoardList(false);
        else
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_BOARD_LIST));
    }

    public static void showMultiBoardList() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.showBoardList(true);
        else
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_MULTI_BOARD_LIST));
    }

    public static int sendMyScore(String boardCode, int score) {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId) {
            return client.sendMyScore(boardCode, score);
        } else
        {
            // boardCode goes in obj and the score in arg1, matching how MSG_SEND_MY_SCORE is
            // unpacked.
            Message msg = handler.obtainMessage(MSG_SEND_MY_SCORE, boardCode);
            msg.arg1 = score;
            return sendForRequestId(msg);
        }
    }

    public static void sendErrorLog(String log) {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.sendErrorLog(log);
        else {
            Message msg = handler.obtainMessage(MSG_SEND_ERROR_LOG, log);
            handler.sendMessage(msg);
        }
    }

    public static void cancelRequest(int requestId) {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.cancelRequest(requestId);
        else
            handler.sendMessage(handler.obtainMessage(MSG_CANCEL_SEND_MY_SCORE, requestId, 0));
    }

    public static void showRegisterDialog() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.showRegisterDialog();
        else
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_REGISTER_DIALOG));
    }

    public static void showLoginDialog() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.showLoginDialog();
        else
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_LOGIN_DIALOG));
    }

    public static int requestMyProfile() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId) {
            return client.requestMyProfile();
        } else
        {
            // Waits for the main thread to make the request, so the id returned is this call's
            // own.
            return sendForRequestId(handler.obtainMessage(MSG_REQUEST_MY_PROFILE));
        }
    }

    public static int requestFreeCharge() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId) {
            return client.requestFreeCharge();
        } else
        {
            return sendForRequestId(handler.obtainMessage(MSG_REQUEST_FREE_CHARGE));
        }
    }

    public static void showRegisterEmailDialog() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.showRegisterEmailDialog();
        else
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_REGISTER_EMAIL_DIALOG));
    }

    public static void showNoticeDialog() {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.showNoticeDialog();
        else
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_NOTICE_DIALOG));
    }

    public static void requestGiftRune(String giftType, String giftId, String giftCnt) {
        long currentThreadId = Thread.currentThread().getId();
        if (currentThreadId == mainThreadId)
            client.requestSyncGiftInfo(giftType, giftId, giftCnt);
        else {
            // Sent without waiting; the three values reach requestSyncGiftInfo through the Bundle.
            Message msg = handler.obtainMessage(MSG_REQUEST_GIFT_RUNE);
            Bundle b = new Bundle();
            b.putString("giftType", giftType);
            b.putString("giftId", giftId);
            b.putString("giftCnt", giftCnt);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
