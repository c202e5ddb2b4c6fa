#!/bin/sh
# Stand-in (see README): start command of the command-line application in launcher.cmd.config. It
# starts the application's process in the background (it runs until it gets SIGTERM, then exits
# with 0), records its pid in the file the launcher's "pid" and "kill" read, and waits for it: the
# launcher reads this script's exit code as the application's (0 exit, 3 restart, 4 restart after
# an error).
echo "Command-line application started with arguments: $*"
(trap 'exit 0' TERM; while :; do sleep 1; done) &
echo $! > "$JL_LAUNCHER_LOGS_DIR/$JL_APP_FILE_NAME.pid"
wait $!
