#!/bin/sh
# Stand-in (see README): configure command of the command-line application in launcher.cmd.config.
# Stores each --<key>=<value> argument as key=value in cmd-app.properties of the application's
# configuration folder, replacing a key given before; an argument of another form is refused.
FILE="$JL_APP_CONF_DIR/cmd-app.properties"
for arg in "$@"; do
  case "$arg" in
    --?*=*) ;;
    *) echo "Not a --<key>=<value> argument: $arg" >&2; exit 2 ;;
  esac
done
touch "$FILE" || exit 1
for arg in "$@"; do
  arg="${arg#--}"
  key="${arg%%=*}"
  awk -v key="$key=" 'index($0, key) != 1' "$FILE" > "$FILE.tmp"
  echo "$arg" >> "$FILE.tmp" && mv "$FILE.tmp" "$FILE" || exit 1
done
echo "Configured: $*"
