#!/bin/sh
# Stand-in (see README): status command of the command-line application in launcher.cmd.config.
# Prints the status the launcher parses: STARTING until the start command has recorded the pid,
# then RUNNING while that process lives, else ERROR with the reason.
PID_FILE="$JL_LAUNCHER_LOGS_DIR/$JL_APP_FILE_NAME.pid"
if [ ! -f "$PID_FILE" ]; then
  echo STARTING
elif kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  echo RUNNING
else
  echo "ERROR:process $(cat "$PID_FILE") has ended"
fi
