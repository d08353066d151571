package jp.co.telvezo.oda;

/**
 * <p>
 * ODAのコンテキスト。セッションを作成する。
 * </p>
 */
public interface IOdaContext {
    IOdaSession create();

    boolean isAvailable();
}
