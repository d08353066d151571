package jp.co.telvezo.oda;

import jp.co.telvezo.android.userinput.IUserInput;

/**
 * <p>
 * 何もしないIUserInput実装。
 * </p>
 */
public class NullUserInput implements IUserInput {
}
