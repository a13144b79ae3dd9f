#!/usr/bin/env bash
# Explodes the AAR libraries into the class folders and runs Debian's aapt over the app's
# and the libraries' resources: R.java for each package and the binary resources APK.
# Usage: android-prepare.sh TARGET MANIFEST RES ASSETS
set -euo pipefail
target=$1; manifest=$2; res=$3; assets=$4
framework=/usr/share/android-framework-res/framework-res.apk

explode() { # explode AAR_DIR CLASSES_DIR
  local aar dir
  for aar in "$1"/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    if [ -d "$dir/libs" ]; then
      for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
    fi
  done
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
explode "$target/aar" "$target/classes"
explode "$target/aar-test" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

args=(-S "$res"); packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
if [ -d "$assets" ]; then args+=(-A "$assets"); fi
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
