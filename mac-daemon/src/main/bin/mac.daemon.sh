#!/bin/sh
# Manages the application's launchd daemon for the "daemon" commands (run as root):
#   mac.daemon.sh exists <label>
#   mac.daemon.sh install <label> <logs dir> <conf dir>   links <conf dir>/launcher.daemon.plist into
#                                                         the launchd daemons folder
#   mac.daemon.sh load|unload|uninstall <label> <logs dir>
# LAUNCH_DAEMONS_DIR names another daemons folder than /Library/LaunchDaemons.
COMMAND=$1
LABEL=$2
LOGS_DIR=$3
PLIST="${LAUNCH_DAEMONS_DIR:-/Library/LaunchDaemons}/$LABEL.plist"

loaded() {
  launchctl list | awk -v label="$LABEL" '$3 == label { found = 1 } END { exit !found }'
}

case "$COMMAND" in
  exists)
    [ -e "$PLIST" ] ;;
  install)
    mkdir -p "$(dirname "$PLIST")" && ln -sf "$4/launcher.daemon.plist" "$PLIST" ;;
  load)
    # launchd does not create the folder of the daemon's output file
    mkdir -p "$LOGS_DIR" && launchctl load -w "$PLIST" ;;
  unload)
    launchctl unload -w "$PLIST" ;;
  uninstall)
    if loaded; then launchctl unload -w "$PLIST" || exit 2; fi
    rm -f "$PLIST" ;;
  *)
    echo "Unknown command: $COMMAND" >&2
    exit 2 ;;
esac
