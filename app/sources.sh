#!/usr/bin/env bash
# Copies the sources in $1 to $2, less the files that $3 names (one path a line, relative to $1; '#' starts a comment).
set -euo pipefail
src=$1; dest=$2; list=$3
rm -rf "$dest"; mkdir -p "$dest"
cp -r "$src"/. "$dest"/
while IFS= read -r line; do
  line=${line%%#*}; line=${line%"${line##*[![:space:]]}"}
  [ -n "$line" ] && rm -f "$dest/$line"
done < "$list"
exit 0
