package jp.co.telvezo.oda;

/**
 * <p>
 * ODAの電源管理。
 * </p>
 */
public interface IPowerManager {
}
