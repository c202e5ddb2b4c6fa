/*
 * Checks that an app home path in user messages becomes a placeholder built from the app name, and
 * that similar paths stay unchanged.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.AppNameImpl;
import com.jetbrains.launcher.Initializer;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.UserMessageTransformer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RuntimeUtilTest {
  @Test
  public void messagesShowTheHomeAsPlaceholderButNotItsSiblings() {
    Initializer.runWithContext(() -> {
      RuntimeUtil.addRuntimeReplacements("/opt/my.app", new AppNameImpl("my server"));
      // "my server" becomes "<My Server Home>", both as a path prefix and as a whole quoted path.
      assertEquals("see <My Server Home>/logs and \"<My Server Home>\"",
                   UserMessageTransformer.transform("see /opt/my.app/logs and \"/opt/my.app\""));
      // "my.app2" and "myXapp" are left as they are, so only the exact home path matches and the
      // dot is taken literally.
      assertEquals("/opt/my.app2/logs and /opt/myXapp", UserMessageTransformer.transform("/opt/my.app2/logs and /opt/myXapp"));
      return LauncherExitCode.OK;
    });
  }
}
