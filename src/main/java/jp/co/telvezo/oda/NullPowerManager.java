package jp.co.telvezo.oda;

/**
 * <p>
 * 何もしないIPowerManager実装。
 * </p>
 */
public class NullPowerManager implements IPowerManager {
}
