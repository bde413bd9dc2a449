#!/usr/bin/env bash
# Unzips each AAR of $1 into $2/<name>/ (res/, AndroidManifest.xml) and its classes.jar into $3 (the module's classes).
set -eu
src=$1 out=$2 classes=$3
mkdir -p "$out" "$classes"
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$out/$name"; mkdir -p "$out/$name"
  (cd "$out/$name" && jar xf "$aar")
  [ -f "$out/$name/classes.jar" ] && (cd "$classes" && jar xf "$out/$name/classes.jar")
  for j in "$out/$name"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && jar xf "$j"); done
  # framework-res.apk (API 29) lacks android:lStar
  [ -f "$out/$name/res/values/values.xml" ] && sed -i '/android:lStar/d' "$out/$name/res/values/values.xml"
done
rm -rf "$classes/META-INF"
exit 0
