#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path (target/classes) and runs Debian's aapt over
# their res/ and the app's, writing R.java for the app, alerte.pollen.data and each library package.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
res_args=() pkgs=alerte.pollen.data
for file in "$target"/aars/*.aar; do
  aar=$target/aars/$(basename "$file" .aar)
  [ -d "$aar" ] && [ "$aar" -nt "$file" ] || { rm -rf "$aar"; mkdir -p "$aar"; unzip -qo "$file" -d "$aar"; }
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs=$pkgs:$pkg
  fi
done
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" --auto-add-overlay --non-constant-id --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.apk"
