/*
 * Holds the result of one request: a status code from the constants below and the received body,
 * which PortalService fills only for STATUS_OK and leaves null otherwise. It extends the IResponse
 * stub so it can be returned across the binder.
 */
package net.dalrivik.gp.portal.service;

/**
 * @brief 通信結果のステータスと受信データを保持するレスポンス
 */
public class Response extends IResponse.Stub {
    public static final int STATUS_OK = 0;
    public static final int STATUS_DISCONNECT = 1;
    public static final int STATUS_NG = 2;
    public static final int STATUS_INVALID_MESSAGE_FORMAT = 3;
    public static final int STATUS_MAINTENANCE = 7;

    private int status;
    private byte[] data;

    /**
     * Package-private, so only classes in this package create responses.
     */
    Response(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getStatus() {
        return this.status;
    }
}
