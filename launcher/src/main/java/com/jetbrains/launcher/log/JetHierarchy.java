package com.jetbrains.launcher.log;

import org.apache.log4j.Category;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class JetHierarchy extends Hierarchy {
  private boolean myNoAppenderWarningShown = false;

  public JetHierarchy(@NotNull Logger root) {
    super(root);
  }

  @Override
  public void emitNoAppenderWarning(Category cat) {
    super.emitNoAppenderWarning(cat);
    if (!myNoAppenderWarningShown) {
      /*
       * the stack trace shows where logging was used before any appender was set up
       */
      ConsoleLogger.error(new Exception());
      // Set after the first trace so later warnings add no further stack traces.
      myNoAppenderWarningShown = true;
    }
  }
}
