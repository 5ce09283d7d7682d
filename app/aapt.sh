#!/usr/bin/env bash
# Runs Debian's aapt over the app's manifest, res/ and assets/ and the AARs' res/: writes R.java for the app
# and for every package whose code reads its own R, and the resources file (.ap_) Robolectric reads.
# androidx.core.R is left out: a copy with fixed numbers is in the source tree.
# Usage: aapt.sh <src/main dir> <aar-res dir> <R.java dir> <.ap_ file>
set -euo pipefail
main=$1; aarres=$2; rdir=$3; apk=$4
packages="ch.yuu.tv:com.norvavo.android"
args=()
while read -r name pkg; do
  args+=(-S "$aarres/$name/res")
  [ "$pkg" = androidx.core ] || packages="$packages:$pkg"
done < "$aarres/packages.txt"
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
mkdir -p "$rdir" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$packages" \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$apk"
