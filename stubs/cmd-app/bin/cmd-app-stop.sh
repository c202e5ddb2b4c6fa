#!/bin/sh
# Stand-in (see README): stop command of the command-line application in launcher.cmd.config. It
# ends the process that the start command recorded; the start command then returns.
PID_FILE="$JL_LAUNCHER_LOGS_DIR/$JL_APP_FILE_NAME.pid"
[ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")"
