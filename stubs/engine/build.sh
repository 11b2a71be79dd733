#!/bin/bash
# Stand-in for the device's native PTT engine: builds libNDMAPP.so (engine.c), libNDMAudio.so
# (audio.c) and the empty libACEAPP.so and libUFMIAPP.so into the given directory.
# usage: bash stubs/engine/build.sh OUTDIR
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(dirname "$0")
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
cc="gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
mkdir -p "$out"
$cc -o "$out/libNDMAPP.so" "$src/engine.c" -lpthread
$cc -o "$out/libNDMAudio.so" "$src/audio.c"
$cc -o "$out/libACEAPP.so" -x c /dev/null
$cc -o "$out/libUFMIAPP.so" -x c /dev/null
