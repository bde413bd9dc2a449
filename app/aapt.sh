#!/usr/bin/env bash
# Links the app's resources with the AARs' ones: R.java for the app and each AAR package, and the resource apk
# Robolectric loads. Args: manifest, app res dir, dir of unpacked AARs, R output dir, resource apk.
set -eu
manifest=$1 res=$2 aars=$3 gen=$4 apk=$5
args=() pkgs=()
[ -d "$res" ] && args+=(-S "$res")
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$p" in ""|androidx.cardview|ru.brinetia.bewardmediaplayer) ;; *) pkgs+=("$p") ;; esac
done
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "$extra"
