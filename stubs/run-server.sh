#!/usr/bin/env bash
# Starts the stand-in Paper server (stubs/paper) in ./server, or in $SERVER_DIR, with the built
# PyRunner jar copied into its plugins/ folder. Arguments go to java, e.g.
# -Dpyrunner.releases-api=http://127.0.0.1:8081/releases. Type commands on its console; "stop" ends it.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
dir=${SERVER_DIR:-server}
mkdir -p "$dir/plugins"
cp "$root"/target/PyRunner-*.jar "$dir/plugins/"
cd "$dir"
exec java "$@" -jar "$root"/stubs/paper/target/paper-*.jar
