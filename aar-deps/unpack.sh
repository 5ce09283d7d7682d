#!/usr/bin/env bash
# Unpacks the AARs in $1: their classes.jar files merged into the jar $2, each one's res/ into $3/<name>/res,
# and the package of each AAR that has resources listed in $3/packages.txt (for aapt's --extra-packages).
set -euo pipefail
aars=$1; jar=$2; res=$3
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
rm -rf "$res"; mkdir -p "$res" "$work/classes" "$(dirname "$jar")"
: > "$res/packages.txt"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  (cd "$work/$name" && unzip -q -o "$aar")
  if [ -f "$work/$name/classes.jar" ]; then
    (cd "$work/classes" && unzip -q -o "$work/$name/classes.jar")
  fi
  if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
    mkdir -p "$res/$name" && cp -r "$work/$name/res" "$res/$name/"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1 | sed "s|^|$name |" >> "$res/packages.txt"
  fi
done
rm -rf "$work/classes/META-INF" "$jar"
(cd "$work/classes" && jar cf "$jar" .)
