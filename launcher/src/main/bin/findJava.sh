#!/bin/sh
# Prints the Java executable to run the launcher with: the one recorded in the hint file given as
# the argument ("java set" writes it), else the one of JAVA_HOME, else java on the PATH.
HINT_FILE="$1"
if [ -n "$HINT_FILE" ] && [ -f "$HINT_FILE" ]; then
  JAVA=$(cat "$HINT_FILE")
  if [ -x "$JAVA" ]; then echo "$JAVA"; exit 0; fi
  echo "The Java in $HINT_FILE is not executable: $JAVA" >&2
fi
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ]; then echo "$JAVA_HOME/bin/java"; exit 0; fi
JAVA=$(command -v java) && { echo "$JAVA"; exit 0; }
echo "Java is not found: set JAVA_HOME or put java on the PATH" >&2
exit 1
