package jp.co.telvezo.android.userinput;

/**
 * <p>
 * ユーザー入力。
 * </p>
 */
public interface IUserInput {
}
