/*
 * Holds one immutable send request whose order and origin are fixed at construction. The
 * constructor rejects null or empty data, takes the next number from a process-wide AtomicLong,
 * and records the calling thread. Concurrent constructors therefore never receive the same seqId.
 */
package net.dalrivik.gp.portal.service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * PortalService の送信キューに積まれる1件の送信要求。
 * seqId は生成順に一意に増え、キューはその順に送信します。
 */
public class Message {

    /** 次に払い出すシーケンスID。 */
    private static final AtomicLong sNextSeqId = new AtomicLong();

    private final byte[] mData;
    private final String mSendTo;
    private final ICallbackClient mClient;
    private final boolean mSync;
    private final long mSeqId;
    private final Thread mCreateThread;

    /**
     * @param data 送信するbyte列。nullや空なら不正です。
     * @param sendTo 送信先URL。
     * @param client 非同期時に結果を返すコールバック。同期ならnull。
     * @param sync 同期メッセージならtrue。
     * @throws InvalidMessageFormatException dataがnullまたは空のとき。
     */
    public Message(byte[] data, String sendTo, ICallbackClient client, boolean sync) throws InvalidMessageFormatException {
        if (data == null || data.length == 0) {
            throw new InvalidMessageFormatException("message data is empty");
        }
        // The array is kept by reference, not copied, so later changes the caller makes to it show
        // through getData.
        mData = data;
        mSendTo = sendTo;
        mClient = client;
        mSync = sync;
        // getAndIncrement returns the value before incrementing, so the first Message gets 0, the
        // second 1, and so on.
        mSeqId = sNextSeqId.getAndIncrement();
        mCreateThread = Thread.currentThread();
    }

    public byte[] getData() {
        return mData;
    }

    public String getSendTo() {
        return mSendTo;
    }

    public ICallbackClient getClient() {
        return mClient;
    }

    public boolean isSync() {
        return mSync;
    }

    public long getSeqId() {
        return mSeqId;
    }

    /** このメッセージを生成したスレッド。同期メッセージはこのスレッドだけが送信します。 */
    public Thread getCreateThread() {
        return mCreateThread;
    }
}
