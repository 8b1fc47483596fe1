#!/usr/bin/env bash
# Builds the stand-in for the native library "art" (stubs/native/art.c) into target/native/libart.so,
# the directory tests and the start put on java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libart.so stubs/native/art.c
