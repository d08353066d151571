package jp.co.telvezo.oru.webapi;

/**
 * オペレータ接続用 Endpoint.
 */
public class OperatorEndPoint {
    private final String mAddress;
    private final int mPortNumber;
    private final boolean mUsesRelay;
    private final String mSessionId;

    /**
     * コンストラクタ.
     *
     * @param address 接続先アドレス.
     * @param portNumber 接続先ポート番号.
     * @param usesRelay リレー経由なら true.
     * @param sessionId セッション ID.
     */
    public OperatorEndPoint(String address, int portNumber, boolean usesRelay, String sessionId) {
        mAddress = address;
        mPortNumber = portNumber;
        mUsesRelay = usesRelay;
        mSessionId = sessionId;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPortNumber() {
        return mPortNumber;
    }

    public boolean getUsesRelay() {
        return mUsesRelay;
    }

    public String getSessionId() {
        return mSessionId;
    }
}
