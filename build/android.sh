#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that Maven copied to target/aars (and the test-only
# ones in target/test-aars), compiles the resources with Debian's aapt into R classes and
# target/resources.ap_, puts the AARs' classes on the class paths, and builds the native-lib stand-in.
# Arguments: framework-res.apk, the JDK's home.
set -euo pipefail
FRAMEWORK=$1; JDK=$2
T=target
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/classes $T/test-classes $T/native

unpack() { # aar, folder
  rm -rf "$2"; mkdir -p "$2"; unzip -qo "$1" -d "$2"
}

RES=(); PKGS=()
for aar in $T/aars/*.aar; do
  d=${aar%.aar}; unpack "$aar" "$d"
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  done
done
for aar in $T/test-aars/*.aar; do
  d=${aar%.aar}; unpack "$aar" "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" -J $T/generated-sources/r \
  --custom-package ru.gardaro.ravelauncher --extra-packages "$EXTRA" -F $T/resources.ap_

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native-lib.c -o $T/native/libnative-lib.so
