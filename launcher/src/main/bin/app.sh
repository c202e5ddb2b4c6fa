#!/bin/sh
# Runs the launcher of this application home: bin/app.sh <command> (bin/app.sh help lists them).
BIN_DIR=$(cd "$(dirname "$0")" && pwd)
APP_HOME=$(dirname "$BIN_DIR")
JAVA=$(/bin/sh "$APP_HOME/launcher/bin/findJava.sh" "$APP_HOME/conf/$(basename "$0" .sh).java.hint") || exit 1
exec "$JAVA" -jar "$APP_HOME/launcher/lib/launcher.jar" "$@"
