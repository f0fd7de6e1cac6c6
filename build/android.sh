#!/usr/bin/env bash
# Run by Maven in target/ (generate-sources): unpacks the AARs that copy-dependencies left in aars/,
# puts their classes into classes/, has aapt make R and the resource apk, and writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
# Arguments: the project's folder and framework-res.apk.
set -e
base=$1
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$2" -J generated-sources/r -F resources.ap_ \
  --extra-packages com.example.hp.mediaplayertest:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.music.player.aj\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
