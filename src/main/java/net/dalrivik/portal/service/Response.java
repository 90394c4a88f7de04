package net.dalrivik.portal.service;

/**
 * サーバーAPIの結果を表すIResponseインターフェースの実装クラス。<br>
 * <br>
 * <dl>
 * <dt>mStatus</dt>
 * 		<dd>通信処理の結果を表します。<br>
 * 			STATUS_OK: 正常終了(0)、STATUS_DISCONNECT: ネットワーク未接続(1)、<br>
 * 			STATUS_NG: 通信失敗(2)、STATUS_INVALID_MESSAGE_FORMAT: メッセージ形式不正(3)、<br>
 * 			STATUS_MAINTENANCE: メンテナンス中(7)</dd>
 * <br>
 * <dt>mData</dt>
 * 		<dd>サーバーAPIから受け取ったbyte列を保持します。</dd>
 * </dl>
 *
 */
public class Response extends IResponse.Stub {

	/** 正常終了. */
	public static final int STATUS_OK = 0;
	
	/** ネットワーク未接続. */
	public static final int STATUS_DISCONNECT = 1;
	
	/** 通信に失敗したとき. */
	public static final int STATUS_NG = 2;
	
	/** メッセージ形式が不正なとき*/
	public static final int STATUS_INVALID_MESSAGE_FORMAT = 3;
	
	/** メンテナンス中*/
	public static final int STATUS_MAINTENANCE = 7;
	
	/** 通信処理の結果を表します。 */
    private int mStatus;

    /** サーバーAPIから受け取ったbyte列を保持します。 */
	private byte[] mData;
	
	/**
	 * コンストラクタ。
	 * @param status 通信処理の結果のステータスを代入します。<br>
	 * 
	 * @param data サーバーAPIから結果が帰ってきた時のbyte列を渡します。
	 * 結果がないときはnullが渡されます。
	 */
	protected Response(int status, byte[] data) {
		// PortalService passes data only with STATUS_OK. Every other status carries null.
		mStatus = status;
		mData = data;
	}

		
	/** {@inheritDoc} 
	 * <br>
	 * サーバーAPIから受け取ったbyte列を返します。
	 */
	@Override
	public byte[] getData() {
		return mData;
	}

	/** {@inheritDoc} 
	 * <br>
	 * 通信処理の結果のステータスを返します。
	 **/
	@Override
	public int getStatus() {
		return mStatus;
	}
}
