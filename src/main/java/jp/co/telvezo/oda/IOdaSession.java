/*
 * A session created by an IOdaContext hands out its frame buffer, user input and power manager,
 * and close() ends the session.
 */
package jp.co.telvezo.oda;

import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.userinput.IUserInput;

/**
 * <p>
 * ODAのセッション。FrameBuffer・UserInput・PowerManagerを提供する。
 * </p>
 */
public interface IOdaSession {
    IFrameBuffer getFrameBuffer();

    IUserInput getUserInput();

    IPowerManager getPowerManager();

    void close();
}
